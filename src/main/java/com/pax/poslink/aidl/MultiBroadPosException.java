/*
 * Checked exception with a fixed message; the constructor takes no arguments.
 */
package com.pax.poslink.aidl;

public class MultiBroadPosException extends Exception {
    public MultiBroadPosException() {
        super("MULTIPLE BROADPOS NOT ALLOWED");
    }
}
