package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A smart-shelves grid cell. With fixed width on (a grid without images), cells keep the width
 * their column gives them and take their content's height; otherwise they are square.
 */
public class SmartShelvesGridItemLayout extends FrameLayout {

    private static boolean sFixedWidthEnabled;

    public static void setFixedWidthEnabled(boolean fixedWidthEnabled) {
        sFixedWidthEnabled = fixedWidthEnabled;
    }

    public SmartShelvesGridItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (sFixedWidthEnabled) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
