// Stand-in for PAX's comm helper library: the factory of its channels.
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;

public class PaxGLComm {
    private static PaxGLComm instance;

    private final Context context;

    private PaxGLComm(Context context) {
        this.context = context;
    }

    /**
     * Only the first Context is kept.
     */
    public static synchronized PaxGLComm getInstance(Context context) {
        if (instance == null) {
            instance = new PaxGLComm(context);
        }
        return instance;
    }

    public IComm createTcpClient(String host, int port) {
        return new TcpComm(host, port);
    }

    /**
     * @param address the peer's Bluetooth MAC address, checked when connecting
     */
    public IComm createBt(String address) {
        return new BtComm(address);
    }

    public ICommUsbHost createUsbHost() {
        return new UsbHostComm(context);
    }
}
