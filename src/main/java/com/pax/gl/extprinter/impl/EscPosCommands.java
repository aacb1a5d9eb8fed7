/*
 * Holds ESC/POS command bytes and small builders that add parameter bytes to a command prefix.
 * Two-byte prefixes are completed through concat, which cuts each int parameter to one byte, while
 * three-byte constants are complete commands sent as they are. bitmapToRaster converts an Android
 * Bitmap into packed 1-bit rows, marking a pixel black by its weighted luminance. The arrays are
 * shared static objects sent directly by callers, so writing into one would change every later
 * use.
 */
package com.pax.gl.extprinter.impl;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A set of global visible constructors to make the construction a escpos
 * command be simple.
 * 
 * 
 */
class EscPosCommands {

    // no parameters, 1 byte
    public static final byte[] LF = { 0x0A };
    /**
     * Single-byte commands take no parameter and are sent unchanged.
     */
    public static final byte[] HT = { 0x09 };

    // with parameters, 2 bytes
    public static final byte[] PRINT_MODE = { 0x1B, 0x21 };
    /**
     * Prefixes declared with two bytes need their parameters appended, for example through concat.
     */
    public static final byte[] CHAR_SPACING_PREFIX = { 0x1B, 0x20 };

    /**
     * The same two bytes that setGrayLevel writes before the level.
     */
    public static final byte[] GRAY_PREFIX = {0x1B,0x1B};

    public static final byte[] USER_CHARSET_SELECT = { 0x1B, 0x25 };
    public static final byte[] USER_CHARS_DEFINE = { 0x1B, 0x26 };
    public static final byte[] BIT_IMAGE = { 0x1B, 0x2A };
    /**
     * Sent by EscPosPrinter.reset through init().
     */
    public static final byte[] INIT = { 0x1B, 0x40 };

    public static final byte[] ABS_POSITION_PREFIX = { 0x1B, 0x24 };

    public static final byte[] UNDERLINE = { 0x1B, 0x2D };
    public static final byte[] UNDERLINE_ON = { 0x1B, 0x2D, 1 };
    public static final byte[] UNDERLINE_OFF = { 0x1B, 0x2D, 0 };
    public static final byte[] LINE_SPACING_DEFAULT = { 0x1B, 0x32 };
    public static final byte[] LINE_SPACING_PREFIX = { 0x1B, 0x33 };
    public static final byte[] USER_CHARS_DELETE = { 0x1B, 0x3F };
    public static final byte[] TAB_POSITIONS = { 0x1B, 0x44 };
    public static final byte[] BOLD = { 0x1B, 0x45 };
    public static final byte[] BOLD_OFF = { 0x1B, 0x45, 0 };
    public static final byte[] BOLD_ON = { 0x1B, 0x45, 1 };
    public static final byte[] DOUBLE_STRIKE = { 0x1B, 0x47 };
    public static final byte[] FEED_DOTS_PREFIX = { 0x1B, 0x4A };
    public static final byte[] FONT_SELECT = { 0x1B, 0x4D };

    /**
     * The third byte picks the font: 0 and 1 for ASCII normal and small, 0x10 and 0x11 for Chinese
     * normal and small.
     */
    public static final byte[] ASCII_FONT_NORMAL = { 0x1B, 0x4D, 0 };
    public static final byte[] ASCII_FONT_SMALL = { 0x1B, 0x4D, 1 };
    public static final byte[] CHINESE_FONT_NORMAL = { 0x1B, 0x4D, 0x10 };
    public static final byte[] CHINESE_FONT_SMALL = { 0x1B, 0x4D, 0x11 };

    public static final byte[] ROTATE = { 0x1B, 0x56 };
    public static final byte[] RELATIVE_POSITION = { 0x1B, 0x5C };
    public static final byte[] ALIGN = { 0x1B, 0x61 };
    public static final byte[] ALIGN_LEFT = { 0x1B, 0x61, 0 };
    public static final byte[] ALIGN_CENTER = { 0x1B, 0x61, 1 };
    public static final byte[] ALIGN_RIGHT = { 0x1B, 0x61, 2 };
    public static final byte[] FEED_LINES = { 0x1B, 0x64 };
    public static final byte[] STATUS_REQUEST = { 0x1B, 0x76 };
    public static final byte[] REVERSE = { 0x1B, 0x7B };
    public static final byte[] REVERSE_ON = { 0x1B, 0x7B, 1 };
    public static final byte[] REVERSE_OFF = { 0x1B, 0x7B, 0 };

    /**
     * Followed by one byte with height minus 1 in the low nibble and width minus 1 in the high
     * nibble, as built by TextLinePrinter.
     */
    public static final byte[] CHAR_SIZE = { 0x1D, 0x21 };
    public static final byte[] CHAR_SIZE_NORMAL = { 0x1D, 0x21, 0 };
    public static final byte[] WHITE_BLACK_REVERSE = { 0x1D, 0x42 };
    public static final byte[] WHITE_BLACK_ON = { 0x1D, 0x42, 1 };
    public static final byte[] WHITE_BLACK_OFF = { 0x1D, 0x42, 0 };
    public static final byte[] LEFT_MARGIN = { 0x1D, 0x48 };
    public static final byte[] MOTION_UNITS = { 0x1D, 0x4c };
    public static final byte[] CUT_PAPER = { 0x1D, 0x50 };
    public static final byte[] PRINT_AREA_WIDTH = { 0x1D, 0x56 };
    public static final byte[] SMOOTHING = { 0x1D, 0x57 };
    public static final byte[] HRI_FONT = { 0x1D, 0x62 };
    public static final byte[] BARCODE_HEIGHT = { 0x1D, 0x66 };
    public static final byte[] BARCODE_PRINT = { 0x1D, 0x68 };
    public static final byte[] RASTER_PREFIX = { 0x1D, 0x6B };
    public static final byte[] BARCODE_WIDTH = { 0x1D, 0x76, 0x30 };
    public static final byte[] CHARSET_WIDTH = { 0x1D, 0x77 };

    public static byte[] barcodeWidth(int it) {
        return concat(EscPosCommands.CHARSET_WIDTH, it);
    }

    public static byte[] barcodeHeight(int it) {
        return concat(EscPosCommands.BARCODE_PRINT, it & 0xFF);
    }

    public static byte[] cutPaper(int mode) {
        return concat(EscPosCommands.PRINT_AREA_WIDTH, mode);
    }

    /**
     * Only one parameter byte is added, so callers keep dots within 0..255;
     * EscPosPrinter.feedPaper splits larger feeds.
     */
    public static byte[] feedDots(int dots) {
        return concat(EscPosCommands.FEED_DOTS_PREFIX, dots);
    }

    public static byte[] init() {
        return EscPosCommands.INIT;
    }

    /**
     * The cast in concat keeps only the low byte, so TextLinePrinter limits n to 0..255
     * beforehand.
     */
    public static byte[] lineSpacing(int n) {
        return concat(EscPosCommands.LINE_SPACING_PREFIX, n);
    }

    /**
     * Position is two bytes, low byte first, for example 288 dots become 0x20 0x01.
     */
    public static byte[] absolutePosition(int width) {
        return concat(EscPosCommands.ABS_POSITION_PREFIX, width & 0xFF,
                width >> 8 & 0xFF);
    }

    public static byte[] charSpacing(int n) {
        return concat(EscPosCommands.CHAR_SPACING_PREFIX, n);
    }

    /**
     * Sends one size byte; see CHAR_SIZE for its layout.
     */
    public static byte[] charSize(int n) {
        return concat(EscPosCommands.CHAR_SIZE, n);
    }

    /**
     * The four size arguments are written as separate bytes through write(int), which keeps only
     * the low 8 bits of each.
     */
    public static byte[] rasterImage(byte[] image, int mode,
            int xlow, int xhigh, int ylow, int yhigh) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // reset the byte array output stream
        os.reset();

        // add prefix 3 bytes
        try {
            // Output order is the 3-byte prefix, then mode, xlow, xhigh, ylow, yhigh, then the
            // image bytes as given.
            os.write(BARCODE_WIDTH);
            os.write(mode);
            os.write(xlow);
            os.write(xhigh);
            os.write(ylow);
            os.write(yhigh);

            // write the image data
            os.write(image);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // return the result byte array
        return os.toByteArray();
    }

    /**
     * Concat the given n bytes into given byte array.
     * 
     * @param pre
     *            byte array prefix
     * @param parameters
     *            3rd, 4th...
     * @return escpos command
     */
    public static byte[] concat(final byte[] pre, int... parameters) {
        // Result length is the prefix length plus one byte per parameter, for example feedDots(90)
        // gives 0x1B 0x4A 0x5A.
        byte[] concatedBytes = new byte[pre.length + parameters.length];
        System.arraycopy(pre, 0, concatedBytes, 0, pre.length);
        int i = 0;
        for (int elem : parameters) {
            // The narrowing cast keeps the low 8 bits, so 300 would become 44.
            concatedBytes[pre.length + i] = (byte) elem;
            i++;
        }
        return concatedBytes;
    }

    /**
     * Convert a bitmap into raster array bytes.
     * 
     * @param bitmap  bitmap to be converted.
     * @param bytesPerLine  bytes per line to be used during the convertion.
     * @return  the result of convertion (may be empty if meet error).
     */
    public static byte[] bitmapToRaster(Bitmap bitmap, int bytesPerLine) {
        // Counts bits per row: each raster row takes bytesPerLine bytes, so the bit offset grows
        // by bytesPerLine * 8 per row.
        int imageHeightInPaxPrinter = bytesPerLine * 8;
        int width, height;
        height = bitmap.getHeight();
        width = bitmap.getWidth();

        int widthBytes = bytesPerLine;
        // Rows are packed end to end with no header, and the new array starts all white (zero
        // bits).
        byte[] data = new byte[widthBytes * height];
        int offset = 0;
        int[] argbBitmap = new int[width];
        try {
            if (null == bitmap || width == 0 || height == 0)
                return new byte[0];

            for (int i = 0; i < height; i++) {
                bitmap.getPixels(argbBitmap, 0, width, 0, i, width, 1);
                for (int j = 0; j < width; j++) {
                    int grey = argbBitmap[j];

                    int red = Color.red(grey);
                    int green = Color.green(grey);
                    int blue = Color.blue(grey);

                    // Weighted luminance of the pixel, for example pure red (255, 0, 0) gives
                    // about 76.
                    double gray = (red * 0.299 + green * 0.587 + blue * 0.114);

                    // Below 128 is printed black, so the red pixel above is black and mid grey at
                    // 128 is white.
                    boolean isBlack = (gray < 128 ? true : false);

                    if (isBlack) {
                        // Pixel (row i, column j) goes to byte i * bytesPerLine + j / 8, with
                        // column 0 in the highest bit; for example j = 10 sets mask 0x20 in the
                        // row's second byte.
                        int pos = (offset + j)/8;
                        byte tmp = data[pos];
                        data[pos] = (byte) (tmp | ((byte) (1 << (7 - (offset + j) % 8))));
                    }
                }

                // move to the next raster line
                offset = offset + imageHeightInPaxPrinter;
            }

        } catch (Exception e) {
            e.printStackTrace();

            // Any failure during conversion discards partial work and returns an empty array.
            data = new byte[0];
        }

        return data;
    }
}
