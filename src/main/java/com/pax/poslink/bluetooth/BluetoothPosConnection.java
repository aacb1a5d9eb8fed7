/*
 * Carries POS request and response text over Bluetooth for the proxy layer. open connects with a
 * 30 second timeout, and writeData resets the link and then sends UTF-8 bytes. recvData leaves
 * framing to ProxyPosConnection.RecvHandler.doRecv and feeds it raw chunks from the link. exchange
 * chains one write and one read with 15 second timeouts and returns the read result.
 */
package com.pax.poslink.bluetooth;

import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.UnsupportedEncodingException;

public class BluetoothPosConnection implements ProxyPosConnection {
    private final IBluetoothConnection connection;
    private final String address;

    public BluetoothPosConnection(IBluetoothConnection connection, String address) {
        this.connection = connection;
        this.address = address;
    }

    @Override
    public int open() {
        try {
            connection.connect(30 * 1000, address);
            return 0;
        } catch (BluetoothException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int writeData(String dataStr, int sendTimeout) {
        // The reset runs before every send, including each send from exchange.
        connection.reset();
        try {
            connection.send(dataStr.getBytes("utf-8"));
            return 0;
        } catch (BluetoothException e) {
            LogStaticWrapper.getLog().debugExceptionPrint(e);
            return -1;
        } catch (UnsupportedEncodingException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return -1;
    }

    @Override
    public void close() {
        connection.disconnect();
    }

    @Override
    public int exchange(String dataStr, StringBuffer recvDataBuf) {
        // A negative write result ends the exchange before any read, so recvDataBuf is left
        // untouched.
        int ret = writeData(dataStr, 15 * 1000);
        if (ret < 0) {
            LogStaticWrapper.getLog().v("Send data to pos error when exchanging message.");
            return ret;
        }

        ret = recvData(recvDataBuf, 15 * 1000);
        if (ret < 0) {
            String msg = "receive data from pos error ret: " + ret;
            LogStaticWrapper.getLog().v(msg);
        }
        return ret;
    }

    @Override
    public int recvData(StringBuffer recvDataBuf, int timeout) {
        // doRecv decides how many bytes to request; the executor returns the count it read, or -1
        // on a Bluetooth error.
        return ProxyPosConnection.RecvHandler.doRecv(recvDataBuf, timeout, new RecvHandlerExecutor() {
            @Override
            public int onDoRecv(byte[] recvData, int recvLen, int offset) {

                try {
                    byte[] data = connection.recv(recvLen);
                    // Copies to the start of recvData, so recvData must hold at least data.length
                    // bytes.
                    System.arraycopy(data, 0, recvData, 0, data.length);
                    return data.length;
                } catch (BluetoothException e) {
                    LogStaticWrapper.getLog().debugExceptionPrint(e);
                    return -1;
                }
            }
        });
    }
}
