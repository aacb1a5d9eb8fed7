/*
 * Sends each message over the inherited TCP socket as a URL string whose query is the Base64 of
 * the message's UTF-8 bytes.
 */
package com.pax.poslink.network;

import com.pax.poslink.BASE64Encoder;
import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

public class HttpConnection extends TcpConnection{

    public HttpConnection(String ip, int port, int timeOut) {
        super(ip, port, timeOut);
    }

    @Override
    public void send(String message) throws IOException {
        String s = BASE64Encoder.encode(message.getBytes("utf-8"));
        String url = "http://" + ip + ":" + port + "?" + s;
        // Logs the raw message here because TcpConnection.send skips its own log for this
        // subclass.
        LogStaticWrapper.getLog().v(Log.convert2Hex(message, 0));
        super.send(url);
    }
}
