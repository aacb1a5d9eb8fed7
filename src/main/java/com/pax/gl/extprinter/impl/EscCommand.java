package com.pax.gl.extprinter.impl;

/**
 * The commands of the barcode and bitmap helpers: the shared ones of EscPosCommands, and those
 * only these helpers send.
 */
class EscCommand extends EscPosCommands {
    // GS k, followed by the barcode type, its length and its data
    public static final byte[] BARCODE_PREFIX = { 0x1D, 0x6B };
    // GS f 0: font A for the human readable characters (EscPosCommands.HRI_FONT is only a prefix)
    public static final byte[] HRI_FONT = { 0x1D, 0x66, 0x00 };
    // DLE EOT 1: real-time printer status, bit 3 set when the printer is offline
    public static final byte[] STATUS_QUERY = { 0x10, 0x04, 0x01 };
}
