/*
 * Encodes bytes to standard Base64 text and decodes such text back into a String. The decoder also
 * accepts the URL-safe '-' and '_' and stops at the first '='.
 */
package com.pax.poslink.ssl;

import java.io.ByteArrayOutputStream;

/**
 * Base64 text of the POSLink packets. Flag 2 (no wrap) writes one line; otherwise lines break
 * every 76 characters and the text ends with a line break. Decoding skips line breaks.
 */
public class Base64 {
    private static final int NO_WRAP = 2;
    private static final int LINE_LENGTH = 76;
    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encodeToString(byte[] input, int flags) {
        boolean wrap = (flags & NO_WRAP) == 0;
        // Initial capacity only: four characters for each started group of three bytes, plus a
        // little room; the builder grows if wrapping adds more.
        StringBuilder sb = new StringBuilder((input.length + 2) / 3 * 4 + 2);
        int lineLength = 0;
        for (int i = 0; i < input.length; i += 3) {
            int b0 = input[i] & 0xff;
            int b1 = i + 1 < input.length ? input[i + 1] & 0xff : 0;
            int b2 = i + 2 < input.length ? input[i + 2] & 0xff : 0;
            // Each three-byte group becomes four 6-bit indexes. A missing second or third byte is
            // read as 0 and its character becomes '='; so the single byte 0x4D gives indexes 19
            // and 16, that is "TQ==".
            sb.append(ALPHABET[b0 >> 2]);
            sb.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
            sb.append(i + 1 < input.length ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
            sb.append(i + 2 < input.length ? ALPHABET[b2 & 0x3f] : '=');
            lineLength += 4;
            // Nineteen groups of four fill one 76-character line.
            if (wrap && lineLength >= LINE_LENGTH) {
                sb.append('\n');
                lineLength = 0;
            }
        }
        if (wrap && lineLength > 0) {
            sb.append('\n');
        }
        return sb.toString();
    }

    public static String decodeToString(String input, int flags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(input.length() * 3 / 4);
        int bits = 0;
        int bitCount = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '=') {
                break;
            }
            int value = valueOf(c);
            // Line breaks and any other character outside the alphabet are skipped.
            if (value < 0) {
                continue;
            }
            // Six bits are added per character. Whenever eight are ready, the top byte is written
            // and only the leftover bits are kept, so four characters give three bytes. For "TW",
            // 19 then 22 gives 1238 in 12 bits; the code writes 1238 >> 4 = 77 and keeps 6 in 4
            // bits.
            bits = (bits << 6) | value;
            bitCount += 6;
            if (bitCount >= 8) {
                bitCount -= 8;
                out.write((bits >> bitCount) & 0xff);
                bits &= (1 << bitCount) - 1;
            }
        }
        return new String(out.toByteArray());
    }

    private static int valueOf(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        }
        if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        }
        if (c == '+' || c == '-') {
            return 62;
        }
        if (c == '/' || c == '_') {
            return 63;
        }
        return -1;
    }
}
