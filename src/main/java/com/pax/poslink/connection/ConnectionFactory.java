package com.pax.poslink.connection;

import android.content.Context;

import com.pax.poslink.usb.PaxUsbConnection;

public class ConnectionFactory {

    public static INormalConnection createInternalConnection(Context context) {
        return createInternalConnection(context, null);
    }

    /**
     * @param usbDeviceName name of the USB device to open; empty or null takes the first PAX device
     */
    public static INormalConnection createInternalConnection(Context context, String usbDeviceName) {
        PaxUsbConnection connection = PaxUsbConnection.getInstance(context);
        connection.setUsbDeviceName(usbDeviceName);
        return connection;
    }
}
