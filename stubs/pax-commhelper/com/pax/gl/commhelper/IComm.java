// Stand-in for PAX's comm helper library: a byte channel to a peer (TCP, Bluetooth or USB host).
package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

public interface IComm {

    enum EConnectStatus {
        DISCONNECTED,
        CONNECTED,
    }

    void setConnectTimeout(int timeoutMs);

    void setSendTimeout(int timeoutMs);

    void setRecvTimeout(int timeoutMs);

    void connect() throws CommException;

    void disconnect() throws CommException;

    EConnectStatus getConnectStatus();

    void send(byte[] data) throws CommException;

    /**
     * Waits up to the receive timeout for len bytes; returns those that arrived (empty if none).
     */
    byte[] recv(int len) throws CommException;

    /**
     * Returns at once with whatever has arrived (empty if nothing).
     */
    byte[] recvNonBlocking() throws CommException;

    /**
     * Makes a waiting recv return with what it has.
     */
    void cancelRecv();

    /**
     * Drops the bytes received and not read yet.
     */
    void reset();
}
