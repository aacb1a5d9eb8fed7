/*
 * Wraps one socket: start() runs a daemon reader thread that splits the input into UTF-8 lines,
 * decodes each through the protocol and hands it to the listener. Sends go to a single-thread
 * executor, which writes each encoded message followed by a newline. The volatile closed flag is
 * shared by both sides. close() sets it once under a lock, shuts the executor, closes the socket
 * and reports onDisconnected exactly once, whether the close came from the reader ending, a failed
 * write or an outside call. The device name is taken from the latest received message that carries
 * one.
 */
package com.velmeren.Helpers.Sockets;

import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.ICCommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/** One TCP link that carries the messages of a protocol, one JSON text a line. */
public class SocketConnection {
    /**
     * Messages are delivered on the reader thread. onDisconnected runs on whichever thread closed
     * the connection first.
     */
    public interface Listener {
        void onMessageReceived(SocketConnection connection, ICProtocolMessage message);

        void onDisconnected(SocketConnection connection);
    }

    private final Socket mSocket;
    private final ICCommunicationProtocol mProtocol;
    private final Listener mListener;
    /**
     * A single worker writes queued messages in the order they were sent, so two messages never
     * interleave on the stream.
     */
    private final ExecutorService mSendExecutor = Executors.newSingleThreadExecutor();
    private volatile boolean mIsClosed;
    /**
     * Stays null until a message with a deviceName arrives; later messages without one keep the
     * last name.
     */
    private volatile String mRemoteDeviceName;

    public SocketConnection(Socket socket, ICCommunicationProtocol protocol, Listener listener) {
        mSocket = socket;
        mProtocol = protocol;
        mListener = listener;
    }

    /**
     * Call once after construction; reading happens only on the thread started here.
     */
    public void start() {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readMessages();
            }
        }, "SocketConnection-" + mSocket.getRemoteSocketAddress());
        // A daemon thread, so an open link does not keep the process alive.
        reader.setDaemon(true);
        reader.start();
    }

    private void readMessages() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while (!mIsClosed && (line = reader.readLine()) != null) {
                // Blank lines, such as extra newlines between messages, carry no message and are
                // skipped.
                if (line.isEmpty()) {
                    continue;
                }
                // A line that fails to decode, or whose handling throws, is logged and dropped;
                // the loop goes on with the next line.
                try {
                    ICProtocolMessage message = mProtocol.decodeMessage(line);
                    mRemoteDeviceName = message.optString("deviceName", mRemoteDeviceName);
                    mListener.onMessageReceived(this, message);
                } catch (Exception e) {
                    LogManager.log(e, "Message from " + getRemoteAddress() + " could not be handled");
                }
            }
        } catch (IOException e) {
            // When close() ran first, closing the socket makes readLine throw; that expected case
            // is not logged.
            if (!mIsClosed) {
                LogManager.log(e, "Connection to " + getRemoteAddress() + " lost");
            }
        } finally {
            // Reached on end of stream, on error, or once the flag is set, so the link is torn
            // down and the listener told in every case.
            close();
        }
    }

    public void send(ICProtocolMessage message) {
        try {
            sendEncoded(mProtocol.encodeMessage(message));
        } catch (Exception e) {
            LogManager.log(e, "Message could not be encoded");
        }
    }

    public void sendEncoded(final String encodedMessage) {
        // Messages sent after close are dropped silently.
        if (mIsClosed) {
            return;
        }
        try {
            mSendExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        OutputStream outputStream = mSocket.getOutputStream();
                        // The newline frames the message for the peer's line reader.
                        outputStream.write((encodedMessage + "\n").getBytes(StandardCharsets.UTF_8));
                        outputStream.flush();
                    } catch (IOException e) {
                        LogManager.log(e, "Message to " + getRemoteAddress() + " not sent");
                        // A failed write ends the whole link; closing the socket also makes the
                        // reader's readLine fail, so that thread exits.
                        close();
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // Connection was closed meanwhile
        }
    }

    public String getRemoteAddress() {
        // Null while the socket is not connected.
        return mSocket.getInetAddress() == null ? null : mSocket.getInetAddress().getHostAddress();
    }

    public String getRemoteDeviceName() {
        return mRemoteDeviceName;
    }

    public boolean isClosed() {
        return mIsClosed;
    }

    public void close() {
        // Only the first caller gets past this block. The check and set happen under one lock, so
        // the listener hears a single disconnect even when the reader and the writer fail
        // together.
        synchronized (this) {
            if (mIsClosed) {
                return;
            }
            mIsClosed = true;
        }
        // After shutdown, any later sendEncoded call lands in the RejectedExecutionException path.
        mSendExecutor.shutdown();
        try {
            mSocket.close();
        } catch (IOException e) {
            // Already closed
        }
        mListener.onDisconnected(this);
    }
}
