// Stands in for the PAX terminal's platform API: the serial channels (COM1 0, COM2 1, PINPAD 3, USBDEV 11), each wired to a far end a test drives.
package com.pax.api;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class PortManager {
    private static final PortManager INSTANCE = new PortManager();
    private static final String ATTRIBUTES = "\\d+,[78],[neo],[12]";

    private final Map<Byte, Channel> channels = new HashMap<>();

    private PortManager() {
        for (byte port : new byte[]{0, 1, 3, 11}) {
            channels.put(port, new Channel());
        }
    }

    public static PortManager getInstance() {
        return INSTANCE;
    }

    /** attributes is "baud,data bits,parity n/e/o,stop bits", for example "9600,8,n,1". */
    public synchronized void portOpen(byte port, String attributes) {
        Channel channel = channel(port);
        if (channel.attributes != null) {
            throw new PortException(-16, "channel occupied");
        }
        if (attributes == null || !attributes.matches(ATTRIBUTES)) {
            throw new PortException(98, "bad attributes " + attributes);
        }
        channel.attributes = attributes;
    }

    public synchronized void portClose(byte port) {
        Channel channel = channel(port);
        channel.attributes = null;
        channel.incoming.clear();
    }

    public synchronized void portReset(byte port) {
        open(port).incoming.clear();
    }

    public synchronized void portSends(byte port, byte[] data) {
        open(port).sent.write(data, 0, data.length);
    }

    /** Waits up to timeoutMs for maxLength bytes and returns what came; nothing at all is a timeout. */
    public synchronized byte[] portRecvs(byte port, int maxLength, int timeoutMs) throws InterruptedException {
        Channel channel = open(port);
        long end = System.currentTimeMillis() + timeoutMs;
        long left;
        while (channel.incoming.size() < maxLength && (left = end - System.currentTimeMillis()) > 0) {
            wait(left);
        }
        if (channel.incoming.isEmpty()) {
            throw new PortException(-255, "timeout");
        }
        byte[] data = new byte[Math.min(maxLength, channel.incoming.size())];
        for (int i = 0; i < data.length; i++) {
            data[i] = channel.incoming.poll();
        }
        return data;
    }

    /** The far end sends bytes down the line. */
    public synchronized void feed(byte port, byte[] data) {
        for (byte b : data) {
            channel(port).incoming.add(b);
        }
        notifyAll();
    }

    /** The far end takes what the terminal has sent so far. */
    public synchronized byte[] takeSent(byte port) {
        byte[] data = channel(port).sent.toByteArray();
        channel(port).sent.reset();
        return data;
    }

    public synchronized String getAttributes(byte port) {
        return channel(port).attributes;
    }

    private Channel channel(byte port) {
        Channel channel = channels.get(port);
        if (channel == null) {
            throw new PortException(2, "invalid channel " + port);
        }
        return channel;
    }

    private Channel open(byte port) {
        Channel channel = channel(port);
        if (channel.attributes == null) {
            throw new PortException(3, "channel not open");
        }
        return channel;
    }

    private static class Channel {
        String attributes;
        final Deque<Byte> incoming = new ArrayDeque<>();
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    }
}
