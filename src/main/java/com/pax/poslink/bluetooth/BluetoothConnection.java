/*
 * Adapts an IBluetoothConnection to INormalConnection with integer status codes. open connects to
 * the fixed address with the constructor timeout. syncRead and syncWrite set the per-call timeout
 * before each transfer. BluetoothException becomes a return value instead of propagating.
 */
package com.pax.poslink.bluetooth;

import com.pax.poslink.connection.INormalConnection;

import java.io.UnsupportedEncodingException;

public class BluetoothConnection implements INormalConnection {
    private IBluetoothConnection connection;
    private String address;
    private int connectTimeout;

    public BluetoothConnection(IBluetoothConnection connection, String address, int connectTimeout) {
        this.connection = connection;
        this.address = address;
        this.connectTimeout = connectTimeout;
    }

    @Override
    public int open() {
        try {
            connection.checkIsConnect();
            connection.connect(connectTimeout, address);
            return 0;
        } catch (BluetoothException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void close() {

    }

    /**
     * Returns the bytes copied, capped at bytesWanted, or 0 on error, so an error reads as zero
     * bytes; if recv yields 7 bytes for bytesWanted 5, only 5 are copied.
     */
    @Override
    public int syncRead(byte[] data, int bytesWanted, int connectTimeout) {
        try {
            connection.setRecvTimeout(connectTimeout);
            byte[] readData = connection.recv(bytesWanted);
            int len = readData.length > bytesWanted ? bytesWanted : readData.length;
            System.arraycopy(readData, 0, data, 0, len);
            return len;
        } catch (BluetoothException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns 0 on success, -12 when the send fails, and -11 when UTF-8 encoding is unavailable.
     */
    @Override
    public int syncWrite(String dataStr, int connectTimeout) {
        try {
            connection.setSendTimeout(connectTimeout);
            connection.send(dataStr.getBytes("utf-8"));
            return 0;
        } catch (BluetoothException e) {
            e.printStackTrace();
            return -12;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return -11;
    }

    @Override
    public void reset() {
        connection.reset();
    }
}
