package com.pax.gl.extprinter.impl;

import java.nio.charset.Charset;

/**
 * Tells which characters the printer prints in the Chinese (double width) font.
 */
class CharWidthUtil {
    private static final Charset GBK = Charset.forName("GBK");

    /**
     * Text is sent in GBK, and the printer prints every two-byte GBK character in the Chinese font.
     */
    static boolean isWide(char c) {
        return c > 0x7F && String.valueOf(c).getBytes(GBK).length > 1;
    }
}
