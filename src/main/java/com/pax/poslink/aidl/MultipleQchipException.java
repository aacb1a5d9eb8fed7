/*
 * Checked exception with a fixed message; the constructor takes no arguments.
 */
package com.pax.poslink.aidl;

public class MultipleQchipException extends Exception {
    public MultipleQchipException() {
        super("MULTIPLE QCHIP APPS NOT ALLOWED");
    }
}
