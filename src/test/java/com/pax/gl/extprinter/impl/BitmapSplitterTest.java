/*
 * Checks where BitmapSplitter.splitBitmap cuts a tall image. It compares the heights of the
 * returned slices with expected lists, using narrow white bitmaps that have a black vertical line
 * across chosen rows.
 */
package com.pax.gl.extprinter.impl;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BitmapSplitterTest {

    @Test
    public void slicesEndOnWhiteRows() {
        // rows 195..205 black: the first slice grows past 200 to the white row 206
        assertEquals(list(206, 200, 44), heights(bitmap(450, 195, 206)));
        assertEquals(list(150), heights(bitmap(150, 0, 0)));
    }

    @Test
    public void sliceWithoutWhiteRowStopsAtItsLimit() {
        // An all-black image of 5100 rows has no white row to end on, so it is expected to split
        // into 4800 rows and the remaining 300.
        assertEquals(list(4800, 300), heights(bitmap(5100, 0, 5100)));
    }

    /**
     * Rows from blackFrom up to but not including blackTo get one black pixel in column 3; equal
     * bounds leave the image all white.
     */
    private static Bitmap bitmap(int height, int blackFrom, int blackTo) {
        Bitmap bitmap = Bitmap.createBitmap(8, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = blackFrom; y < blackTo; y++) {
            bitmap.setPixel(3, y, Color.BLACK);
        }
        return bitmap;
    }

    private static List<Integer> heights(Bitmap source) {
        List<Integer> heights = new ArrayList<Integer>();
        for (Bitmap slice : BitmapSplitter.splitBitmap(source)) {
            heights.add(slice.getHeight());
        }
        return heights;
    }

    private static List<Integer> list(Integer... values) {
        List<Integer> list = new ArrayList<Integer>();
        for (Integer v : values) {
            list.add(v);
        }
        return list;
    }
}
