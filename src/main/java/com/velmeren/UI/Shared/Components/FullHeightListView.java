package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list laid out inside a scrolling page or a printed form: asked for its height with no bound, it takes the height
 * of all its rows, where a plain ListView takes one row's.
 */
public class FullHeightListView extends ListView {

    public FullHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
