/*
 * Adapts an INormalConnection to the proxy's POS connection. Each write is preceded by a reset and
 * returns 0 or the error code. Reads go through RecvHandler.doRecv, with syncRead as the byte
 * source.
 */
package com.pax.poslink.usb;

import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * Carries POS request and response text over a USB connection for the proxy layer.
 */
public class UsbPosConnection implements ProxyPosConnection {
    private final INormalConnection connection;

    public UsbPosConnection(INormalConnection connection) {
        this.connection = connection;
    }

    @Override
    public int open() {
        return connection.open();
    }

    @Override
    public int exchange(String request, StringBuffer resBuf) {
        // The write and the read each get a 15000 timeout; a failed write returns its code without
        // reading.
        int ret = writeData(request, 15 * 1000);
        if (ret < 0) {
            LogStaticWrapper.getLog().v("Send data to pos error when exchanging message.");
            return ret;
        }

        ret = recvData(resBuf, 15 * 1000);
        if (ret < 0) {
            LogStaticWrapper.getLog().v("receive data from pos error ret: " + ret);
        }
        return ret;
    }

    @Override
    public int writeData(String pData, int timeout) {
        connection.reset();
        int ret = connection.syncWrite(pData, timeout);
        // Callers see 0 for any successful write, not the count returned by syncWrite.
        return ret < 0 ? ret : 0;
    }

    @Override
    public int recvData(StringBuffer pResponse, int timeout) {
        // doRecv fills pResponse; this executor only supplies raw reads from the connection.
        return ProxyPosConnection.RecvHandler.doRecv(pResponse, timeout, new RecvHandlerExecutor() {
            @Override
            public int onDoRecv(byte[] buf, int expectedRecvBytes, int timeout) {
                return connection.syncRead(buf, expectedRecvBytes, timeout);
            }
        });
    }

    @Override
    public void close() {
        connection.close();
    }
}
