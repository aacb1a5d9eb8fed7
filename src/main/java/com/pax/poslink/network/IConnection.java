package com.pax.poslink.network;

import java.io.IOException;
import java.util.Arrays;

public abstract class IConnection {

    public abstract int connect();

    public abstract void reset();

    public abstract void send(String message) throws IOException;

    /**
     * Clears the part of the buffer a read fills, so that bytes of an earlier read are not taken
     * for new data. Subclasses read after calling it and return the count they read.
     */
    public int receive(byte[] bytes, int offset, int length) {
        Arrays.fill(bytes, offset, Math.min(bytes.length, offset + length), (byte) 0);
        return 0;
    }

    public abstract boolean ready();

    public abstract void close() throws IOException;
}
