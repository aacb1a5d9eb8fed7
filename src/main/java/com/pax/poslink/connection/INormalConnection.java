/*
 * Connection contract: open, close and reset, plus timed synchronous reads of bytes and writes of
 * strings.
 */
package com.pax.poslink.connection;

public interface INormalConnection {

    int open();

    void close();

    void reset();

    int syncRead(byte[] buffer, int len, int timeout);

    int syncWrite(String data, int timeout);
}
