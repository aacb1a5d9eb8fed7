/*
 * Pairs a key with a value, both set once in the constructor and read only through getters.
 */
package com.velmeren.UI.Shared.Components;

public class KeyValueHolder<K, V> {
    private final K mKey;
    private final V mValue;

    public KeyValueHolder(K key, V value) {
        mKey = key;
        mValue = value;
    }

    public K getKey() {
        return mKey;
    }

    public V getValue() {
        return mValue;
    }
}
