/*
 * convertToPicture runs the whole conversion in order: it checks the format, reads the file as
 * text, parses the text into points, sizes a white pixel array from the largest coordinates, draws
 * every stroke into it, and then passes the pixels to the BMP writer or to Android's Bitmap
 * compressor. The pixel array is row-major, with index y * width + x, and drawLine and writeBmp
 * both work on it. Every method is static, and nothing is kept between calls.
 */
package com.pax.poslink;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Draws a signature saved by the terminal into a picture. The signature text is a list of
 * "x,y" points separated by '^' and ended by '~'; the point "0,65535" lifts the pen, and
 * consecutive points between lifts are joined by lines. The picture is black on white, sized to
 * the points plus a margin, and written as "bmp" (24 bit), "png" or "jpg".
 */
class SignatureConverter {
    /**
     * A point whose y equals this is a pen lift. Only y is checked, so any x paired with this y
     * lifts the pen.
     */
    private static final int PEN_UP = 65535;
    /**
     * Every point is shifted right and down by this many pixels, so the width and the height each
     * grow by twice this value.
     */
    private static final int MARGIN = 10;
    /**
     * Both colours are opaque ARGB values, as Bitmap.Config.ARGB_8888 expects; writeBmp keeps only
     * their low three bytes.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    /**
     * Returns 0 once the picture is written, -1 when the file holds no point and -2 for an
     * unknown format.
     */
    public static int convertToPicture(String src, String dest, String imageFormat) throws IOException {
        // A null format becomes "" and so returns -2. Case and surrounding spaces are ignored, so
        // " PNG " is accepted.
        String format = imageFormat == null ? "" : imageFormat.trim().toLowerCase();
        if (!format.equals("bmp") && !format.equals("png") && !format.equals("jpg") && !format.equals("jpeg")) {
            return -2;
        }
        // The format is checked before the file is read, so an unknown format returns -2 even when
        // src is missing.
        int[][] points = parse(readFile(src));
        // The size is the largest x plus one by the largest y plus one. For example, points 5,3
        // and 20,7 give 21 by 8, which becomes 41 by 28 after the margin.
        int width = 1;
        int height = 1;
        int count = 0;
        for (int[] p : points) {
            if (p[1] != PEN_UP) {
                width = Math.max(width, p[0] + 1);
                height = Math.max(height, p[1] + 1);
                count++;
            }
        }
        // A file that holds only pen lifts, or no parsable point at all, returns -1 before dest is
        // created.
        if (count == 0) {
            return -1;
        }
        width += MARGIN * 2;
        height += MARGIN * 2;
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, WHITE);
        // last is null at the start and after each lift, so a stroke's first point is drawn as a
        // single dot and is not joined to the previous stroke.
        int[] last = null;
        for (int[] p : points) {
            if (p[1] == PEN_UP) {
                last = null;
                continue;
            }
            int[] current = {p[0] + MARGIN, p[1] + MARGIN};
            drawLine(pixels, width, last == null ? current : last, current);
            last = current;
        }

        // dest is opened only after drawing. The finally block closes it even when a writer
        // throws.
        OutputStream out = new FileOutputStream(dest);
        try {
            if (format.equals("bmp")) {
                writeBmp(out, pixels, width, height);
            } else {
                Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                // A format of "jpeg" reaches this branch and is written as JPEG. Android ignores
                // the quality value for lossless PNG.
                bitmap.compress(format.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
            }
        } finally {
            out.close();
        }
        return 0;
    }

    /**
     * The whole file is read into memory and decoded with the library's byte-to-string charset. A
     * missing file throws from the FileInputStream constructor before the try is entered.
     */
    private static String readFile(String path) throws IOException {
        InputStream in = new FileInputStream(new File(path));
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toString(POSLinkCommon.BYTE_TO_STRING_CHARSET);
        } finally {
            in.close();
        }
    }

    /**
     * Text after the first '~' is dropped. Tokens without exactly two comma parts are skipped
     * silently, and tokens that are not integers are logged and skipped. For example,
     * "10,20^abc^0,65535^5,x~" gives (10,20) and (0,65535).
     */
    private static int[][] parse(String text) {
        int end = text.indexOf('~');
        String body = end >= 0 ? text.substring(0, end) : text;
        List<int[]> points = new ArrayList<int[]>();
        for (String token : body.split("\\^")) {
            String[] xy = token.trim().split(",");
            if (xy.length != 2) {
                continue;
            }
            try {
                points.add(new int[]{Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())});
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
            }
        }
        return points.toArray(new int[0][]);
    }

    /**
     * The line takes steps + 1 samples, where steps is the larger of the x and y distances, and
     * integer division truncates each sample. Each sample paints a 2x2 block. For example, (0,0)
     * to (4,2) gives steps 4 and y values 0, 0, 1, 1, 2.
     */
    private static void drawLine(int[] pixels, int width, int[] from, int[] to) {
        int steps = Math.max(Math.abs(to[0] - from[0]), Math.abs(to[1] - from[1]));
        for (int i = 0; i <= steps; i++) {
            // When from equals to, steps is 0, and this test avoids a division by zero; the result
            // is one dot.
            int x = steps == 0 ? from[0] : from[0] + (to[0] - from[0]) * i / steps;
            int y = steps == 0 ? from[1] : from[1] + (to[1] - from[1]) * i / steps;
            for (int dx = 0; dx < 2; dx++) {
                for (int dy = 0; dy < 2; dy++) {
                    int px = x + dx;
                    int py = y + dy;
                    // Pixels outside the picture are skipped. The px < width test stops a pixel
                    // past the right edge from wrapping into the next row.
                    if (px >= 0 && py >= 0 && px < width && py * width + px < pixels.length) {
                        pixels[py * width + px] = BLACK;
                    }
                }
            }
        }
    }

    /**
     * Writes an uncompressed 24-bit BMP: a 14-byte file header, a 40-byte info header, then the
     * rows from bottom to top. Each row holds blue, green and red bytes, padded to a multiple of
     * 4; for example, width 41 gives 123 bytes, which rounds up to 124.
     */
    private static void writeBmp(OutputStream out, int[] pixels, int width, int height) throws IOException {
        int rowSize = (width * 3 + 3) / 4 * 4;
        int imageSize = rowSize * height;
        byte[] header = new byte[54];
        header[0] = 'B';
        header[1] = 'M';
        // Offset 2 holds the total file size and offset 10 holds the start of the pixel data,
        // right after the 54 header bytes.
        putInt(header, 2, 54 + imageSize);
        putInt(header, 10, 54);
        putInt(header, 14, 40);
        putInt(header, 18, width);
        // A positive height marks the rows as stored bottom-up, which is why the loop below starts
        // at height - 1.
        putInt(header, 22, height);
        header[26] = 1;
        // One plane and 24 bits per pixel. The compression field at offset 30 stays zero, which
        // means uncompressed.
        header[28] = 24;
        putInt(header, 34, imageSize);
        out.write(header);
        // The padding bytes stay zero because only bytes 0 to width*3-1 are written, and the same
        // buffer is reused for every row.
        byte[] row = new byte[rowSize];
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                int color = pixels[y * width + x];
                row[x * 3] = (byte) color;
                row[x * 3 + 1] = (byte) (color >> 8);
                row[x * 3 + 2] = (byte) (color >> 16);
            }
            out.write(row);
        }
    }

    /**
     * Writes the value little-endian, the byte order BMP headers use.
     */
    private static void putInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
        buffer[offset + 3] = (byte) (value >> 24);
    }
}
