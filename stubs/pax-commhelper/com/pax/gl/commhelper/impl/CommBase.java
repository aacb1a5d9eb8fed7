// Stand-in for PAX's comm helper library: the channel logic shared by TCP, Bluetooth and USB.
package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A reader thread moves what the link delivers into a buffer, from which recv takes it.
 */
abstract class CommBase implements IComm {
    private static final String TAG = "GLComm";

    private int connectTimeout = 20000;
    private int sendTimeout = 20000;
    private int recvTimeout = 20000;

    private volatile EConnectStatus status = EConnectStatus.DISCONNECTED;
    private volatile Thread reader;

    private final Object lock = new Object();
    private byte[] buffer = new byte[1024];
    private int count;
    private boolean cancelled;

    // set by links that are streams (sockets); others override read, write and close
    private volatile Closeable link;
    private InputStream in;
    private OutputStream out;

    /** Opens the link, within timeoutMs where the link allows it. */
    abstract void open(int timeoutMs) throws IOException;

    void attach(Closeable link, InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
        this.link = link;
    }

    /** Blocks until the link delivers bytes; 0 when nothing came in a while, -1 at its end. */
    int read(byte[] chunk) throws IOException {
        return in.read(chunk);
    }

    void write(byte[] data, int timeoutMs) throws IOException {
        out.write(data);
        out.flush();
    }

    void close() {
        Closeable l = link;
        if (l != null) {
            try {
                l.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void setConnectTimeout(int timeoutMs) {
        connectTimeout = timeoutMs;
    }

    @Override
    public void setSendTimeout(int timeoutMs) {
        sendTimeout = timeoutMs;
    }

    @Override
    public void setRecvTimeout(int timeoutMs) {
        recvTimeout = timeoutMs;
    }

    @Override
    public synchronized void connect() throws CommException {
        if (status == EConnectStatus.CONNECTED) {
            return;
        }
        try {
            open(connectTimeout);
        } catch (IOException | SecurityException e) {
            close();
            GLCommDebug.log(TAG, "connect failed: " + e);
            throw new CommException("connect error", e);
        }
        reset();
        status = EConnectStatus.CONNECTED;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                pump();
            }
        }, "GLCommRecv");
        reader.setDaemon(true);
        reader.start();
        GLCommDebug.log(TAG, "connected");
    }

    private void pump() {
        byte[] chunk = new byte[4096];
        try {
            while (status == EConnectStatus.CONNECTED && reader == Thread.currentThread()) {
                int n = read(chunk);
                if (n < 0) {
                    break;
                }
                synchronized (lock) {
                    if (count + n > buffer.length) {
                        buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, count + n));
                    }
                    System.arraycopy(chunk, 0, buffer, count, n);
                    count += n;
                    lock.notifyAll();
                }
            }
        } catch (IOException e) {
            GLCommDebug.log(TAG, "recv stopped: " + e);
        }
        synchronized (lock) {
            if (reader == Thread.currentThread()) {
                status = EConnectStatus.DISCONNECTED;
            }
            lock.notifyAll();
        }
    }

    @Override
    public synchronized void disconnect() {
        reader = null;
        status = EConnectStatus.DISCONNECTED;
        close();
        synchronized (lock) {
            lock.notifyAll();
        }
        GLCommDebug.log(TAG, "disconnected");
    }

    @Override
    public EConnectStatus getConnectStatus() {
        return status;
    }

    @Override
    public void send(byte[] data) throws CommException {
        if (status != EConnectStatus.CONNECTED) {
            throw new CommException("send error: not connected");
        }
        try {
            write(data, sendTimeout);
        } catch (IOException e) {
            disconnect();
            throw new CommException("send error", e);
        }
    }

    @Override
    public byte[] recv(int len) throws CommException {
        long deadline = System.currentTimeMillis() + recvTimeout;
        synchronized (lock) {
            cancelled = false;
            try {
                long left;
                while (count < len && status == EConnectStatus.CONNECTED && !cancelled
                        && (left = deadline - System.currentTimeMillis()) > 0) {
                    lock.wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return take(len);
        }
    }

    @Override
    public byte[] recvNonBlocking() throws CommException {
        synchronized (lock) {
            return take(count);
        }
    }

    /** Takes up to len bytes from the buffer; fails when it is empty and the link is down. */
    private byte[] take(int len) throws CommException {
        if (count == 0 && status != EConnectStatus.CONNECTED) {
            throw new CommException("recv error: not connected");
        }
        int n = Math.max(0, Math.min(len, count));
        byte[] data = Arrays.copyOf(buffer, n);
        System.arraycopy(buffer, n, buffer, 0, count - n);
        count -= n;
        return data;
    }

    @Override
    public void cancelRecv() {
        synchronized (lock) {
            cancelled = true;
            lock.notifyAll();
        }
    }

    @Override
    public void reset() {
        synchronized (lock) {
            count = 0;
        }
    }
}
