// Stand-in for PAX's comm helper library: a channel over a TCP socket.
package com.pax.gl.commhelper.impl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

class TcpComm extends CommBase {
    private final String host;
    private final int port;

    TcpComm(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    void open(int timeoutMs) throws IOException {
        Socket s = new Socket();
        try {
            s.setTcpNoDelay(true);
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            attach(s, s.getInputStream(), s.getOutputStream());
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }
}
