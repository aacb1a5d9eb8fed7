/*
 * Holds at most one live connection to a server and runs every connection attempt on one
 * background thread. connect queues connectNow, which may first scan the local network, then opens
 * the socket, starts the connection, calls onConnected and flushes the messages that send queued
 * while no link was open. onDisconnected clears the link when the current connection reports it
 * closed, so the next send reconnects. Subclasses supply the address and port, and may turn on the
 * network search and keep what it finds.
 */
package com.velmeren.Helpers.Sockets;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.ICCommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Links to a server device; messages sent while the link is down wait and go out once it is up. A client that
 * searches for its server, with no address kept, looks on the local network and keeps the address that answers.
 */
public abstract class SocketClient implements SocketConnection.Listener {
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    private static final int SEARCH_TIMEOUT_MILLIS = 300;
    /**
     * A search probes 254 hosts, 64 at a time, each waiting at most 300 ms, so a scan with no host
     * answering takes about four rounds, roughly 1.2 s.
     */
    private static final int SEARCH_THREADS = 64;

    private final ICCommunicationProtocol mProtocol;
    /**
     * One thread, so attempts run one after another and two connects never open two sockets at
     * once.
     */
    private final ExecutorService mConnectExecutor = Executors.newSingleThreadExecutor();
    /**
     * Guarded by its own monitor: send adds to it and sendPending empties it.
     */
    private final List<ICProtocolMessage> mPendingMessages = new ArrayList<>();
    /**
     * volatile because send, isConnected and the connect thread read it without a lock.
     */
    private volatile SocketConnection mConnection;

    protected SocketClient(ICCommunicationProtocol protocol) {
        mProtocol = protocol;
    }

    protected abstract String getServerAddress();

    protected abstract int getServerPort();

    /** Whether the client looks for its server on the local network while no address is kept. */
    protected boolean searchesForServer() {
        return false;
    }

    /** Keeps the address of the server that the local search found. */
    protected void setServerAddress(String address) { }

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
        // Searches only while unlinked and with no address kept.
        if (searchesForServer() && !isConnected() && getServerAddress() == null) {
            List<String> found = searchLocalNetwork(getServerPort());
            if (!found.isEmpty()) {
                // The lowest answering host wins, since results come back in probe order.
                setServerAddress(found.get(0));
            }
        }
        SocketConnection current = mConnection;
        // Already linked: a later connect only flushes the queue, so connects scheduled by send
        // don't open a second socket.
        if (current != null && !current.isClosed()) {
            sendPending(current);
            return;
        }
        // No address, because the search is off or found nothing: pending messages stay queued.
        if (getServerAddress() == null) {
            return;
        }
        try {
            Socket socket = new Socket();
            // Blocks the connect thread for up to five seconds.
            socket.connect(new InetSocketAddress(getServerAddress(), getServerPort()), CONNECT_TIMEOUT_MILLIS);
            SocketConnection connection = new SocketConnection(socket, mProtocol, this);
            // Set before start, so a connection that closes at once still matches in
            // onDisconnected.
            mConnection = connection;
            connection.start();
            LogManager.log("%s connected to %s:%d", getClass().getSimpleName(), getServerAddress(), getServerPort());
            onConnected(connection);
            sendPending(connection);
        } catch (IOException e) {
            // On failure, messages stay queued until another send or connect tries again.
            LogManager.log(e, getClass().getSimpleName() + " could not connect to " + getServerAddress());
        }
    }

    private void sendPending(SocketConnection connection) {
        List<ICProtocolMessage> pending;
        synchronized (mPendingMessages) {
            // Copied and cleared under the lock, then sent outside it, so send can keep queuing
            // meanwhile.
            pending = new ArrayList<>(mPendingMessages);
            mPendingMessages.clear();
        }
        for (ICProtocolMessage message : pending) {
            connection.send(message);
        }
    }

    /** The addresses on this device's local network (the /24 of its Wi-Fi address) that take a link on the port. */
    public static List<String> searchLocalNetwork(final int port) {
        List<String> found = new ArrayList<>();
        WifiManager wifi = (WifiManager) ActivityManagerBase.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // 0 when there is no Wi-Fi service, no connection info or no address.
        int ip = wifi == null || wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            LogManager.log("Local search: no Wi-Fi address");
            return found;
        }
        // The first octet is in the lowest byte, so the three masks take the first three octets: a
        // device at a.b.c.d gives the prefix "a.b.c.".
        String network = String.format(Locale.US, "%d.%d.%d.", ip & 0xFF, ip >> 8 & 0xFF, ip >> 16 & 0xFF);
        LogManager.log("Local search: %s1-254 on port %d", network, port);
        ExecutorService executor = Executors.newFixedThreadPool(SEARCH_THREADS);
        List<Future<String>> probes = new ArrayList<>();
        // Hosts 1 to 254 leave out the .0 network and .255 broadcast addresses.
        for (int host = 1; host < 255; host++) {
            final String address = network + host;
            probes.add(executor.submit(new Callable<String>() {
                @Override
                public String call() {
                    // try-with-resources closes each probe socket right after it connects, so a
                    // probe only tests that the port takes a link.
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(address, port), SEARCH_TIMEOUT_MILLIS);
                        return address;
                    } catch (IOException e) {
                        return null;
                    }
                }
            }));
        }
        // Waits for each probe in turn, so found keeps host order; a probe that throws is logged
        // and skipped.
        for (Future<String> probe : probes) {
            try {
                if (probe.get() != null) {
                    found.add(probe.get());
                }
            } catch (Exception e) {
                LogManager.log(e);
            }
        }
        executor.shutdown();
        return found;
    }

    public void send(ICProtocolMessage message) {
        SocketConnection connection = mConnection;
        // An open link sends at once; otherwise the message is queued and a connect attempt is
        // scheduled.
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
            // Queued messages are kept and go out on the next successful connect.
            connection.close();
        }
    }

    @Override
    public void onDisconnected(SocketConnection connection) {
        // Only the current connection clears the field, so a late callback from an old one can't
        // drop a newer link.
        if (mConnection == connection) {
            mConnection = null;
        }
    }
}
