/*
 * Converts density-independent pixels to physical pixels, rounded to the nearest whole pixel.
 */
package com.velmeren.isskit.Helpers;

import android.content.Context;
import android.util.TypedValue;

public final class GraphicsHelper {
    private GraphicsHelper() { }

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
