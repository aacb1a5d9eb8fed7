/*
 * Checked exception with a caller-given message; connect, send and recv declare it.
 */
package com.pax.poslink.bluetooth;

public class BluetoothException extends Exception {

    public BluetoothException(String message) {
        super(message);
    }
}
