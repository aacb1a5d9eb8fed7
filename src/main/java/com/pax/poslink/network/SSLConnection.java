/*
 * Runs a TLS 1.2 socket connection through SSLSocketClient with the constructor's address and
 * timeout. connect must succeed before send, receive, ready or reset, which use the socket it
 * creates; close drops it. receive polls ready and reads one byte at a time until data arrives or
 * timeOut milliseconds pass, then copies what it got into the caller's array.
 */
package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.ssl.NullX509TrustManager;
import com.pax.poslink.ssl.SSLSocketClient;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SSLConnection extends IConnection {
    private SSLSocketClient socket = null;
    protected final String ip;
    protected final int port;
    protected final int timeOut;

    public SSLConnection(String ip, int port, int timeOut) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
    }


    @Override
    public int connect() {
        // Results: 0 when connected, -3 for an unresolvable host, -1 for any other exception.
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            TrustManager[] tmTrustAllManager = new TrustManager[]{new NullX509TrustManager()};
            sslContext.init(null, tmTrustAllManager, new SecureRandom());

            socket = new SSLSocketClient(sslContext);
            socket.connect(ip, port, timeOut);
            LogStaticWrapper.getLog().v("ip:" + ip + " port:" + port);
            return 0;
        } catch (UnknownHostException e) {
            LogStaticWrapper.getLog().e("Unknown Host=" + ip);
            return -3;
        } catch (IOException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return -1;
    }

    @Override
    public void reset() {
        socket.reset();
    }

    @Override
    public void send(String s) {
        // HttpsConnection logs the original message itself, so the URL string is not logged twice.
        if (!(this instanceof HttpsConnection)) {
            LogStaticWrapper.getLog().v(Log.convert2Hex(s,0));
        }

        try {
            byte[] b = s.getBytes("utf-8");
            socket.write(b);
        } catch (IOException e) {
            Log.exceptionLog(e);
        }
    }

    @Override
    public int receive(byte[] bytes, int i, int i1) {
        super.receive(bytes, i, i1);

        List<Byte> readBytes = new ArrayList<Byte>(4096);
        // readBytes returns the byte count, -1 on a read error or -2 if nothing arrived within
        // timeOut; negatives pass straight back to the caller.
        int r = readBytes(i1, timeOut, readBytes);

        if (r < 0) {
            return r;
        }

        // The caller's array must have room for up to i1 bytes from offset i.
        for (int index = 0; index < readBytes.size(); index++) {
            bytes[i + index] = readBytes.get(index);
        }
        return r;
    }

    @Override
    public boolean ready() {
        return socket.available();
    }

    private int readBytes(int rcvTotalCount, int timeOut, List<Byte> rcvBuff) {
        // A request for zero bytes returns 0 at once without touching the socket.
        if (rcvTotalCount == 0) {
            return rcvTotalCount;
        }

        long t1 = System.currentTimeMillis();

        while (!isTimedOut(t1, timeOut)) {
            try {
                // Drains what is available now, at most rcvTotalCount bytes; once any byte is held
                // it returns, so the result can be fewer than asked. With none yet it keeps
                // polling in a busy loop until the timeout.
                while (ready() && rcvBuff.size() < rcvTotalCount) {
                    byte[] readBuff = socket.read(1);
                    ArrayUtil.addByteArray(rcvBuff, readBuff);
                }
            } catch (Exception e) {
                LogStaticWrapper.getLog().exceptionLog(e);
                e.printStackTrace();
                return -1;
            }
            if (rcvBuff.size() != 0) {
                return rcvBuff.size();
            }

        }
        return -2;
    }

    private static boolean isTimedOut(long t1, int timeout) {
        // True once strictly more than timeout milliseconds have passed since t1.
        return timeout < System.currentTimeMillis() - t1;
    }

    @Override
    public void close() throws IOException {
        // The null check lets close be called twice, or before connect, without error.
        if(socket!= null){
            socket.close();
            socket = null;
        }
    }
}
