/*
 * Runs a listening socket and a daemon accept thread. Each accepted socket becomes a
 * SocketConnection that shares the server's protocol and is added to the live list before its
 * reader starts. Each connection reports back through onDisconnected, which removes it from the
 * list. Subclasses give the port and may react to new clients. start and stop are synchronized and
 * may be repeated; start does nothing while the server is running. The live list is copy-on-write,
 * so broadcasting, listing devices and stopping all iterate a snapshot while reader threads remove
 * closed links.
 */
package com.velmeren.Helpers.Sockets;

import android.text.TextUtils;

import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.ICCommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts the links of other devices on a port. It listens on all interfaces, or on the address that
 * the setting SOCKET_SERVERS_BIND_ADDRESS names (127.0.0.1 in runs and tests on one machine).
 */
public abstract class SocketServer implements SocketConnection.Listener {
    /**
     * When this setting is empty or missing, the server binds to every interface.
     */
    private static final String BIND_ADDRESS_KEY = "SOCKET_SERVERS_BIND_ADDRESS";

    private final ICCommunicationProtocol mProtocol;
    /**
     * Written by the accept thread and by disconnects on reader or writer threads; read by callers
     * on any thread.
     */
    private final List<SocketConnection> mConnections = new CopyOnWriteArrayList<>();
    /**
     * Null when stopped; isRunning also treats a closed socket as stopped.
     */
    private volatile ServerSocket mServerSocket;

    protected SocketServer(ICCommunicationProtocol protocol) {
        mProtocol = protocol;
    }

    /**
     * Called at bind time and again in the log messages.
     */
    protected abstract int getPort();

    /** The port it listens on, as its port setting gives it. */
    public int getListeningPort() {
        return getPort();
    }

    /**
     * Runs on the accept thread after the connection's reader has started, so messages may already
     * be arriving.
     */
    protected void onClientConnected(SocketConnection connection) { }

    public synchronized boolean isRunning() {
        return mServerSocket != null && !mServerSocket.isClosed();
    }

    public synchronized void start() {
        if (isRunning()) {
            return;
        }
        try {
            String bindAddress = Settings.getString(BIND_ADDRESS_KEY);
            ServerSocket serverSocket = new ServerSocket();
            try {
                // Set before bind so the port can be bound again soon after a stop, while old
                // connections linger in TIME_WAIT.
                serverSocket.setReuseAddress(true);
                serverSocket.bind(TextUtils.isEmpty(bindAddress)
                        ? new InetSocketAddress(getPort())
                        : new InetSocketAddress(InetAddress.getByName(bindAddress), getPort()));
            } catch (IOException e) {
                try {
                    // Closes the unbound socket so the failed attempt doesn't hold a descriptor,
                    // then rethrows to the outer handler, which logs.
                    serverSocket.close();
                } catch (IOException ignored) {
                    // Already closed
                }
                throw e;
            }
            // Stored only after a successful bind, so a failed start leaves the server stopped and
            // start can be tried again.
            mServerSocket = serverSocket;
        } catch (IOException e) {
            LogManager.log(e, getClass().getSimpleName() + " could not start on port " + getPort());
            return;
        }
        // The thread gets this socket rather than the field, because stop sets the field to null
        // and a later start may store a new one. Each accept loop ends with its own socket.
        final ServerSocket serverSocket = mServerSocket;
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptConnections(serverSocket);
            }
        }, getClass().getSimpleName());
        acceptThread.setDaemon(true);
        acceptThread.start();
        LogManager.log("%s started on port %d", getClass().getSimpleName(), getPort());
    }

    private void acceptConnections(ServerSocket serverSocket) {
        // Ends when stop closes this socket: accept then throws, and the closed check keeps that
        // from being logged.
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                SocketConnection connection = new SocketConnection(socket, mProtocol, this);
                // Added before the reader starts, so a link that drops at once is already listed
                // when onDisconnected removes it.
                mConnections.add(connection);
                connection.start();
                LogManager.log("%s: %s connected", getClass().getSimpleName(), connection.getRemoteAddress());
                onClientConnected(connection);
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    // Other accept failures are logged, and the loop keeps accepting.
                    LogManager.log(e);
                }
            }
        }
    }

    public synchronized void stop() {
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                // Already closed
            }
            mServerSocket = null;
        }
        // Each close calls back onDisconnected, which removes that link; iterating the snapshot
        // keeps this loop unaffected.
        for (SocketConnection connection : mConnections) {
            connection.close();
        }
    }

    public List<SocketConnection> getConnections() {
        // Returns a copy, so callers may keep or change it.
        return new ArrayList<>(mConnections);
    }

    /** The names (else the addresses) of the devices linked now. */
    public List<String> getConnectedDevices() {
        List<String> devices = new ArrayList<>();
        for (SocketConnection connection : mConnections) {
            String name = connection.getRemoteDeviceName();
            devices.add(name != null ? name : connection.getRemoteAddress());
        }
        return devices;
    }

    /** Sends the message to every linked device but the one given (null: to all). */
    public void sendToAll(ICProtocolMessage message, SocketConnection except) {
        if (mConnections.isEmpty()) {
            return;
        }
        String encoded;
        try {
            // Encoded once, and the same text is queued on each link.
            encoded = mProtocol.encodeMessage(message);
        } catch (Exception e) {
            LogManager.log(e, "Message could not be encoded");
            return;
        }
        for (SocketConnection connection : mConnections) {
            // Compared by identity; a null except matches no link.
            if (connection != except) {
                connection.sendEncoded(encoded);
            }
        }
    }

    @Override
    public void onDisconnected(SocketConnection connection) {
        mConnections.remove(connection);
        LogManager.log("%s: %s disconnected", getClass().getSimpleName(), connection.getRemoteAddress());
    }
}
