/*
 * Cuts an image into horizontal strips: each strip starts at a default height and grows one row at
 * a time until the row just below it is light or a cap is hit, so cuts tend to fall on blank rows.
 * The last strip takes whatever rows remain.
 */
package com.pax.gl.extprinter.impl;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Splits a bitmap into horizontal slices, extending each slice until a white line is found.
 */
class BitmapSplitter {

    public static int defaultSliceHeight = 200;
    private static int maxSliceHeight = 4800;

    public static ArrayList<Bitmap> splitBitmap(Bitmap source) {
        int sliceHeight = defaultSliceHeight;
        int height = source.getHeight();
        int width = source.getWidth();
        ArrayList<Bitmap> imageList = new ArrayList<Bitmap>();

        boolean whiteLine = false;
        int[] colors = new int[width];
        Bitmap imageItem = null;
        // i is the strip's top row and height the rows left; 500 rows with light rows at 200 and
        // 400 give strips of 200, 200 and 100.
        for (int i = 0; height > 0; i += sliceHeight, height -= sliceHeight, sliceHeight = defaultSliceHeight) {
            if (height > sliceHeight) {
                whiteLine = false;

                while (!whiteLine) {
                    int y = i + sliceHeight;
                    if (y + 1 > source.getHeight()) {
                        sliceHeight = source.getHeight() - i;
                        whiteLine = true;
                        break;
                    }
                    source.getPixels(colors, 0, source.getWidth(), 0, y, source.getWidth(), 1);

                    int j;
                    for (j = 0; j < colors.length; ++j) {
                        int R = (colors[j] & 0xFF0000) >> 16;
                        int G = (colors[j] & 0xFF00) >> 8;
                        int B = colors[j] & 0xFF;
                        // Standard luminance, alpha ignored: pure red gives 76, dark; yellow gives
                        // 225, light.
                        int Y = (int) (R * 0.299D + G * 0.587D + B * 0.114D);
                        if (Y < 128) {
                            whiteLine = false;
                            break;
                        }

                        whiteLine = true;
                    }

                    // Growth stops at 4800 rows even if no light row is found.
                    if (!whiteLine && y < source.getHeight() && sliceHeight < maxSliceHeight) {
                        ++sliceHeight;
                    } else {
                        break;
                    }
                }

                imageItem = Bitmap.createBitmap(source, 0, i, source.getWidth(), sliceHeight);
                imageList.add(imageItem);
            } else {
                Bitmap imageItem1 = Bitmap.createBitmap(source, 0, i, source.getWidth(), height);
                imageList.add(imageItem1);
            }
        }

        // Only an image with no rows leaves the list empty; the source itself is returned then.
        if (imageList.size() == 0) {
            imageList.add(source);
        }

        return imageList;
    }
}
