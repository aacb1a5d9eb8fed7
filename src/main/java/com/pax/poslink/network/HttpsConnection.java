/*
 * Uses the same scheme as the TCP variant but over the inherited TLS socket: the Base64 of the
 * UTF-8 message becomes the query of an https URL string that the parent writes.
 */
package com.pax.poslink.network;

import com.pax.poslink.BASE64Encoder;
import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.UnsupportedEncodingException;

public class HttpsConnection extends SSLConnection {
    public HttpsConnection(String ip, int port, int timeOut) {
        super(ip, port, timeOut);
    }

    @Override
    public void send(String message) {
        String s = null;
        try {
            s = BASE64Encoder.encode(message.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            Log.exceptionLog(e);
        }
        String url = "https://" + ip + ":" + port + "?" + s;
        // Logged here, since SSLConnection.send skips logging for this subclass.
        LogStaticWrapper.getLog().v(Log.convert2Hex(message, 0));
        super.send(url);
    }
}
