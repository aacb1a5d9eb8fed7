/*
 * Plain TCP connection built on java.net.Socket. connect opens the socket and keeps its streams in
 * protected fields that send, receive, ready and reset use, so it must return 0 before them;
 * HttpConnection reuses them through send.
 */
package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class TcpConnection extends IConnection {

    protected final String  ip;
    protected final int     port;
    protected final int     timeOut;

    protected Socket mSocket = null;
    protected OutputStream wStream = null;
    protected InputStream rStream = null;

    public TcpConnection(String ip, int port, int timeOut) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
    }

    @Override
    public int connect() {
        // timeOut serves both as the connect limit and as the read timeout for later reads.
        // Returns 0, -1 for I/O errors, or -3 when InetSocketAddress rejects the port as outside 0
        // to 65535.
        mSocket = new Socket();
        try {
            SocketAddress socketAddress = new InetSocketAddress(ip, port);
            LogStaticWrapper.getLog().v("ip:" + ip + " port:" + port);
            mSocket.connect(socketAddress, timeOut);
            //可在该Socket上阻塞的最大时间.
            mSocket.setSoTimeout(timeOut);
            wStream = mSocket.getOutputStream();
            rStream = mSocket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } catch (IllegalArgumentException e) {
            return -3;
        }
        return 0;
    }

    @Override
    public void reset() {
        try {
            // Any IOException from reset, for example when no mark is set, is logged rather than
            // thrown.
            rStream.reset();
        } catch (IOException e) {
            Log.exceptionLog(e);
        }
    }

    @Override
    public void send(String message) throws IOException {
        wStream.write(message.getBytes("utf-8"));
        wStream.flush();
        if (!(this instanceof HttpConnection)) {
            LogStaticWrapper.getLog().v(Log.convert2Hex(message, 0));
        }
    }

    @Override
    public int receive(byte[] bytes, int offset, int length) {
        super.receive(bytes, offset, length);
        try {
            // Returns the byte count from read, or -1 at end of stream; a read timeout or other
            // I/O error is logged and returns 0.
            return rStream.read(bytes, offset, length);
        } catch (IOException e) {
            Log.exceptionLog(e);
            return 0;
        }
    }

    @Override
    public boolean ready() {
        try {
            return rStream.available() > 0;
        } catch (IOException e) {
            Log.exceptionLog(e);
            return false;
        }
    }

    @Override
    public void close() throws IOException {
        // The streams are dropped without closing them first; closing the socket closes them.
        rStream = null;
        wStream = null;
        if (mSocket != null) {
            mSocket.close();
        }
    }
}
