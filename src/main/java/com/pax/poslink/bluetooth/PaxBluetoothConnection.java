/*
 * Process-wide Bluetooth link built on the PAX GL comm helper. getInstance keeps one instance.
 * connect reuses the open channel when asked for the address already connected; otherwise it
 * creates a new Bt channel and connects it. connected and connectedAddress track that reuse, and
 * disconnect, a failed connect, a failed send or a failed checkIsConnect clear them. The timeout,
 * send, recv and reset methods need connect to have set comm first.
 */
package com.pax.poslink.bluetooth;

import android.content.Context;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

public class PaxBluetoothConnection implements IBluetoothConnection {

    private IComm comm = null;
    private Context context;
    private boolean connected;
    private String connectedAddress = "";

    private static volatile PaxBluetoothConnection instance;

    /**
     * Only the first Context is kept; later calls return the same instance whatever context they
     * pass.
     */
    public static synchronized PaxBluetoothConnection getInstance(Context context) {
        if (instance == null) {
            instance = new PaxBluetoothConnection(context);
        }

        return instance;
    }

    private PaxBluetoothConnection(Context context) {
        this.context = context;
    }

    @Override
    public void setRecvTimeout(int timeOut) {
        comm.setRecvTimeout(timeOut);
    }

    @Override
    public void setSendTimeout(int timeOut) {
        comm.setSendTimeout(timeOut);

    }

    @Override
    public void connect(int timeout, String address) throws BluetoothException {
        // Same address while marked connected only resets the channel, so calling connect(t, addr)
        // twice opens one link.
        if (connected && this.connectedAddress.equals(address)) {
            comm.reset();
            return;
        }

        if (connected) {
            disconnect();
        }

        comm = PaxGLComm.getInstance(context).createBt(address);
        comm.setConnectTimeout(timeout);
        try {
            comm.connect();
            this.connectedAddress = address;
            connected = true;
        } catch (CommException e) {
            e.printStackTrace();
            // A failure clears the cached state, so the next connect builds a fresh channel.
            connected = false;
            this.connectedAddress = "";
            throw new BluetoothException("connect error");
        }
    }

    @Override
    public void send(byte[] data) throws BluetoothException {
        try {
            comm.send(data);
        } catch (Exception e) {
            // A send failure closes the link and clears the connected state, whereas a recv
            // failure leaves the link as it is.
            disconnect();
            e.printStackTrace();
            throw new BluetoothException("send error");
        }

    }

    @Override
    public byte[] recv(int datalen) throws BluetoothException {
        try {
            return comm.recv(datalen);
        } catch (Exception e) {
            e.printStackTrace();
            throw new BluetoothException("recv error");
        }

    }

    @Override
    public void disconnect() {
        LogStaticWrapper.getLog().d("PAX BT close start");
        try {
            if (comm != null) {
                comm.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.exceptionLog(e);
        } finally {
            connected = false;
            connectedAddress = "";
            LogStaticWrapper.getLog().d("PAX BT close finish");
        }
    }

    @Override
    public void reset() {
        try {
            comm.reset();
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
    }

    @Override
    public void checkIsConnect() {
        try {
            // Probes a CONNECTED channel with a 10 ms one-byte read; a CommException from the
            // probe, a null comm or a non-connected status clears connected so the next connect
            // rebuilds the channel.
            if (comm != null && comm.getConnectStatus().equals(IComm.EConnectStatus.CONNECTED)) {
                comm.setRecvTimeout(10);
                comm.recv(1);
            } else {
                connected = false;
            }
        } catch (CommException e) {
            connected = false;
            Log.exceptionLog(e);
            return;
        }

    }
}
