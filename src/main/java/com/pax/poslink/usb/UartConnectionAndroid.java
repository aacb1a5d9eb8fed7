package com.pax.poslink.usb;

import android.content.Context;

import com.pax.poslink.uart.UartConnection;

/**
 * UART connection through the device's own serial port driver.
 */
public class UartConnectionAndroid extends UartConnection {

    public UartConnectionAndroid(String portName, String baudRate, Context context) {
        super(portName, baudRate);
        m_uart = new serialPort_Android(context);
    }
}
