package com.pax.poslink.proxy;

import com.pax.poslink.ProcessTransResult;

import java.io.IOException;

/**
 * The link from this device to the host the terminal asks for in its P commands.
 */
public interface ProxyHostConnection {
    ProcessTransResult connect(String url, int port, int timeout) throws IOException;

    ProcessTransResult reconnect(int timeout) throws IOException;

    /**
     * @return the count of bytes sent, negative on error
     */
    int send(String sendData, int timeout);

    int resend(int timeout);

    /**
     * Appends up to expectedRecvBytes received bytes to resData.
     *
     * @return the length of resData, negative on error or timeout
     */
    int recv(int expectedRecvBytes, int timeout, StringBuffer resData);

    int disconnect();

    boolean isNetworkAvailable();
}
