/*
 * Callback that takes a name, its string values and a target, and returns an int.
 */
package com.pax.poslink.internal;

public interface ArgsWriter<T> {
    int write(String name, String[] values, T param);
}
