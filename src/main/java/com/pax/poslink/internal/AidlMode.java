/*
 * Keeps one process-wide switch; volatile, so a write is seen by every thread.
 */
package com.pax.poslink.internal;

public class AidlMode {
    private static volatile boolean enabled;

    public static void setEnabled(boolean enabled) {
        AidlMode.enabled = enabled;
    }
}
