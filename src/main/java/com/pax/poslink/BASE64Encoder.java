package com.pax.poslink;

public class BASE64Encoder {
    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encode(byte[] data) {
        return encode(data, 0, data.length);
    }

    /**
     * Encodes length bytes from offset on, with '=' padding and no line breaks; a length of zero
     * or less, as a read at the end of a stream returns, gives an empty string.
     */
    public static String encode(byte[] data, int offset, int length) {
        if (length <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder((length + 2) / 3 * 4);
        int end = offset + length;
        for (int i = offset; i < end; i += 3) {
            int b0 = data[i] & 0xff;
            int b1 = i + 1 < end ? data[i + 1] & 0xff : 0;
            int b2 = i + 2 < end ? data[i + 2] & 0xff : 0;
            sb.append(ALPHABET[b0 >> 2]);
            sb.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
            sb.append(i + 1 < end ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
            sb.append(i + 2 < end ? ALPHABET[b2 & 0x3f] : '=');
        }
        return sb.toString();
    }
}
