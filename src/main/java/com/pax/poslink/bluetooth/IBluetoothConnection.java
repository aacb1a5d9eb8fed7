/*
 * Bluetooth link contract: timeouts are set apart from connect. Only connect, send and recv can
 * throw BluetoothException; disconnect, reset and checkIsConnect declare no exception.
 */
package com.pax.poslink.bluetooth;

public interface IBluetoothConnection {

    void setRecvTimeout(int timeOut);

    void setSendTimeout(int timeOut);

    void connect(int timeout, String address) throws BluetoothException;

    void send(byte[] data) throws BluetoothException;

    byte[] recv(int datalen) throws BluetoothException;

    void disconnect();

    void reset();

    void checkIsConnect();
}
