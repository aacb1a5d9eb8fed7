/*
 * Adapts a raw USB transport to INormalConnection. Subclasses supply realSend and realRead; this
 * class encodes written strings as UTF-8 and passes reads straight through. Concrete subclasses
 * must still provide open, close and reset.
 */
package com.pax.poslink.connection;

import com.pax.poslink.Log;

import java.io.UnsupportedEncodingException;

public abstract class AbstractUsbConnection implements INormalConnection {

    protected abstract int realSend(byte[] sendData, int timeoutMs);

    protected abstract int realRead(byte[] buffer, int len, int timeoutInMillis);

    @Override
    public int syncWrite(String data, int timeout) {
        try {
            return realSend(data.getBytes("utf-8"), timeout);
        } catch (UnsupportedEncodingException e) {
            Log.exceptionLog(e);
            return -1;
        }
    }

    @Override
    public int syncRead(byte[] buffer, int len, int timeout) {
        return realRead(buffer, len, timeout);
    }
}
