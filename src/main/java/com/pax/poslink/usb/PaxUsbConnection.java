/*
 * Keeps a single process-wide USB link to a PAX device through the PaxGLComm USB host, and
 * supplies the open, send, read and close operations of the base connection class. open finds a
 * device through UsbUtil, by name if one was set or else the first PAX peer, then binds the host
 * to it and connects. realSend probes the link first and, if it has dropped, reopens it and
 * discards buffered input. realRead polls non-blocking receives into recvBuffer and hands bytes
 * out across calls, so bytes left over from one receive are returned by the next read. A
 * ReentrantLock guards open, close and each buffer refill, and the connected flag ends read loops
 * once close or a failed probe clears it.
 */
package com.pax.poslink.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.GLCommDebug;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poslink.Log;
import com.pax.poslink.connection.AbstractUsbConnection;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * USB connection to a PAX device.
 */
public class PaxUsbConnection extends AbstractUsbConnection {
    private Context context;
    private IComm usbHost;
    private boolean connected;
    /**
     * Bytes from the last non-blocking receive that have not yet reached a caller; recvOffset
     * indexes the next unread byte, so one receive can feed several realRead calls.
     */
    private byte[] recvBuffer;
    private int recvOffset;
    private Lock lock = new ReentrantLock();
    private String usbDeviceName;

    /**
     * Later calls ignore their context argument and return the first instance, which holds the
     * application context.
     */
    private static volatile PaxUsbConnection instance;

    private PaxUsbConnection(Context context) {
        this.context = context;
    }

    public static synchronized PaxUsbConnection getInstance(Context context) {
        if (instance == null) {
            instance = new PaxUsbConnection(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Read by the next open(); null or empty selects the first PAX device found.
     */
    public void setUsbDeviceName(String usbDeviceName) {
        this.usbDeviceName = usbDeviceName;
    }

    @Override
    public int open(){
        try {
            lock.lock();
            // A new host is created on every open and replaces the previous one; the comm
            // library's debug output is then turned off.
            ICommUsbHost host = PaxGLComm.getInstance(context).createUsbHost();

            GLCommDebug.setDebugLevel(GLCommDebug.EDebugLevel.DEBUG_LEVEL_NONE);
            usbHost = host;
            UsbDevice usbDevice;

            if(!TextUtils.isEmpty(usbDeviceName)) {
                usbDevice = UsbUtil.getDevice(context, usbDeviceName);
            } else {
                usbDevice = UsbUtil.getDevice(context);
            }

            // With no matching device this returns -1 before connecting, and finally still
            // releases the lock.
            if (usbDevice == null) {
                return -1;
            }
            host.setUsbDevice(usbDevice, null, 0);
            usbHost.connect();
            connected = true;
        } catch (CommException e) {
            e.printStackTrace();
            connected = false;
            return -1;
        } finally {
            lock.unlock();
        }
        return 0;
    }

    /**
     * Repeats open's lookup and connect for the given name, but leaves the connected flag and
     * debug level unchanged, swallows the exception, and still replaces usbHost.
     */
    public int testOpen(String usbDeviceName) {
        try {
            lock.lock();
            ICommUsbHost host = PaxGLComm.getInstance(context).createUsbHost();
            usbHost = host;
            UsbDevice usbDevice;

            if(!TextUtils.isEmpty(usbDeviceName)) {
                usbDevice = UsbUtil.getDevice(context, usbDeviceName);
            } else {
                usbDevice = UsbUtil.getDevice(context);
            }

            if (usbDevice == null) {
                return -1;
            }
            host.setUsbDevice(usbDevice, null, 0);
            usbHost.connect();
        } catch (CommException e) {
            return -1;
        } finally {
            lock.unlock();
        }
        return 0;
    }

    @Override
    public void reset() {
        // Drops any buffered bytes so data from an earlier exchange cannot be returned by the next
        // realRead.
        usbHost.reset();
        recvBuffer = null;
        recvOffset = 0;
    }

    @Override
    protected int realSend(byte[] sendData, int timeoutMs) {
        try {
            // If the probe fails, the code reopens and then resets, which discards bytes buffered
            // before the drop.
            if (!isConnectionAlive()) {
                LogStaticWrapper.getLog().v("Usb lose connect， Try to reconnect.");
                if (open() != 0) {
                    LogStaticWrapper.getLog().v("USB CONNECT ERROR.");
                    return -1;
                } else {
                    reset();
                    LogStaticWrapper.getLog().v("Reconnect success");
                }
            }
            usbHost.setSendTimeout(timeoutMs);
            usbHost.send(sendData);
            // Success reports the whole array length; any CommException is mapped to -1.
            return sendData.length;
        } catch (CommException e) {
            Log.exceptionLog(e);
            return -1;
        }

    }

    @Override
    protected int realRead(byte[] buffer, int len, int timeoutInMillis) {
        final int oneWaitInMillis = 1;
        int bytesRead = 0;
        long startTime = System.currentTimeMillis();

        try {
            // Stops when len bytes are gathered, the timeout passes, or connected is cleared. For
            // example, with len 10 and receives of 6 and then 8 bytes, it copies 6 and then 4,
            // leaving recvOffset at 4 of 8 for the next call.
            while (connected && bytesRead < len && System.currentTimeMillis() - startTime < timeoutInMillis) {
                try {
                    lock.lock();
                    // Refills only when the buffer is used up, and does so under the lock so close
                    // cannot interleave; the link is checked after each receive.
                    if ((recvBuffer == null) || (recvOffset >= recvBuffer.length)) {
                        recvBuffer = usbHost.recvNonBlocking();
                        recvOffset = 0;

                        if (!isConnectionAlive()) {
                            return -1;
                        }
                    }
                } finally {
                    lock.unlock();
                }

                // An empty receive sleeps 15 ms for an unbounded read (Integer.MAX_VALUE) and 1 ms
                // otherwise.
                if (recvBuffer == null || recvBuffer.length == 0) {
                    recvBuffer = null;
                    if (timeoutInMillis == Integer.MAX_VALUE) {
                        // Read with no timeout, use bigger wait time to save cpu
                        SystemClock.sleep(15);
                    } else {
                        SystemClock.sleep(oneWaitInMillis);
                    }
                } else {
                    // The copy size is bounded by the unread bytes in recvBuffer, the room left in
                    // buffer, and what remains of len.
                    int lessLen = Math.min(recvBuffer.length - recvOffset, buffer.length - bytesRead);
                    lessLen = Math.min(lessLen, len - bytesRead);
                    System.arraycopy(recvBuffer, recvOffset, buffer, bytesRead, lessLen);
                    recvOffset += lessLen;
                    bytesRead += lessLen;
                }
            }

            // Returns -1 when disconnected even if bytes were copied, the byte count if any
            // arrived, or -2 on a timeout with nothing read.
            if (!connected) {
                return -1;
            } else if (bytesRead > 0) {
                return bytesRead;
            } else {
                return -2; // timeout
            }
        } catch (CommException e) {
            LogStaticWrapper.getLog().d("PaxUsbConnection real Read error");
            return -1;
        }
    }

    @Override
    public void close() {
        LogStaticWrapper.getLog().d("PAX USB close");
        try {
            lock.lock();
            LogStaticWrapper.getLog().d("PAX USB cancel Recv");
            // Pending receives are cancelled before disconnecting; finally clears connected even
            // if either call throws.
            usbHost.cancelRecv();
            usbHost.disconnect();
            LogStaticWrapper.getLog().d("PAX USB disconnect succ");
        } catch (CommException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
            connected = false;
            LogStaticWrapper.getLog().d("PAX USB close finished");
        }
    }

    /**
     * Sends an empty array as a probe and then checks the status; a disconnect or an exception
     * clears connected, which also stops realRead's loop.
     */
    private boolean isConnectionAlive() {
        try {
            usbHost.send(new byte[0]);
            if (usbHost.getConnectStatus().equals(IComm.EConnectStatus.DISCONNECTED)) {
                connected = false;
                return false;
            }
            return true;
        } catch (CommException e) {
            e.printStackTrace();
            connected = false;
            return false;
        }
    }
}
