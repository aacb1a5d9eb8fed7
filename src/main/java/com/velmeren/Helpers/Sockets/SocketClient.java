package com.velmeren.Helpers.Sockets;

import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.ICCommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Links to a server device; messages sent while the link is down wait and go out once it is up. */
public abstract class SocketClient implements SocketConnection.Listener {
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;

    private final ICCommunicationProtocol mProtocol;
    private final ExecutorService mConnectExecutor = Executors.newSingleThreadExecutor();
    private final List<ICProtocolMessage> mPendingMessages = new ArrayList<>();
    private volatile SocketConnection mConnection;

    protected SocketClient(ICCommunicationProtocol protocol) {
        mProtocol = protocol;
    }

    protected abstract String getServerAddress();

    protected abstract int getServerPort();

    protected void onConnected(SocketConnection connection) { }

    public boolean isConnected() {
        SocketConnection connection = mConnection;
        return connection != null && !connection.isClosed();
    }

    /** Opens the link on a background thread if it isn't open. */
    public void connect() {
        mConnectExecutor.execute(new Runnable() {
            @Override
            public void run() {
                connectNow();
            }
        });
    }

    private void connectNow() {
        if (isConnected() || getServerAddress() == null) {
            return;
        }
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(getServerAddress(), getServerPort()), CONNECT_TIMEOUT_MILLIS);
            SocketConnection connection = new SocketConnection(socket, mProtocol, this);
            mConnection = connection;
            connection.start();
            LogManager.log("%s connected to %s:%d", getClass().getSimpleName(), getServerAddress(), getServerPort());
            onConnected(connection);
            List<ICProtocolMessage> pending;
            synchronized (mPendingMessages) {
                pending = new ArrayList<>(mPendingMessages);
                mPendingMessages.clear();
            }
            for (ICProtocolMessage message : pending) {
                connection.send(message);
            }
        } catch (IOException e) {
            LogManager.log(e, getClass().getSimpleName() + " could not connect to " + getServerAddress());
        }
    }

    public void send(ICProtocolMessage message) {
        SocketConnection connection = mConnection;
        if (connection != null && !connection.isClosed()) {
            connection.send(message);
            return;
        }
        synchronized (mPendingMessages) {
            mPendingMessages.add(message);
        }
        connect();
    }

    public void disconnect() {
        SocketConnection connection = mConnection;
        if (connection != null) {
            connection.close();
        }
    }

    @Override
    public void onDisconnected(SocketConnection connection) {
        if (mConnection == connection) {
            mConnection = null;
        }
    }
}
