/*
 * Bitmap helpers for receipt images: drawing a Code 128 barcode from text, and turning one exact
 * color transparent. Each builds an int pixel array and creates a new ARGB_8888 bitmap from it.
 */
package com.velmeren.Devices;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.velmeren.isskit.Helpers.LogManager;

public class ReceiptPrinting {

    // a Code 128 barcode of the text, black on white
    public static Bitmap createBarcodeImage(String text, int width, int height) {
        try {
            BitMatrix matrix = new Code128Writer().encode(text, BarcodeFormat.CODE_128, width, height);
            // Sized from the matrix's dimensions rather than from the width and height passed in.
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            // Any encoding failure is logged and yields null, so callers must check for null.
            LogManager.log(e, "Failed to create barcode for " + text);
            return null;
        }
    }

    // a copy of the bitmap with the pixels of that color made transparent
    public static Bitmap eraseColor(Bitmap bitmap, int color) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Only exact ARGB matches are cleared; close colors stay as they are.
            if (pixels[i] == color) {
                pixels[i] = Color.TRANSPARENT;
            }
        }
        // A new bitmap is returned, and the input is left unchanged.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
