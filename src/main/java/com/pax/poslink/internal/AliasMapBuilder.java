/*
 * Fluent wrapper that fills a map through chained put calls. build returns the same map instance,
 * not a copy, so later puts still change it, and a repeated key keeps the last value.
 */
package com.pax.poslink.internal;

import java.util.HashMap;
import java.util.Map;

public class AliasMapBuilder<K, V> {
    private final Map<K, V> map;

    public AliasMapBuilder(HashMap<K, V> map) {
        this.map = map;
    }

    public static <Key, Value> AliasMapBuilder<Key, Value> newBuilder() {
        return new AliasMapBuilder<>(new HashMap<Key, Value>());
    }

    public static <Key, Value> AliasMapBuilder<Key, Value> create() {
        return newBuilder();
    }

    public AliasMapBuilder<K, V> put(K key, V value) {
        map.put(key, value);
        return this;
    }

    public Map<K, V> build() {
        return map;
    }
}
