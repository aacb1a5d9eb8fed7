package com.pax.gl.extprinter.inf;

import com.pax.gl.extprinter.exception.CommException;

/**
 * The channel to the printer, supplied by the caller.
 */
public interface ICommListener {
    /**
     * Send data to the printer.
     */
    void onSend(byte[] data) throws CommException;

    /**
     * Receive up to len bytes from the printer; null or empty when nothing arrived.
     */
    byte[] onRecv(int len) throws CommException;

    /**
     * Drop whatever was received and not read yet.
     */
    void onReset();
}
