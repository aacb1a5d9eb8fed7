package com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid layout manager without predictive animations (they fail when the data changes between
 * layout passes), whose span count follows the width: as many columns of the given width as fit,
 * or the given number of columns when that is above zero.
 */
public class NpaGridLayoutManager extends GridLayoutManager {
    private final int mColumnWidth;
    private final int mNumberOfColumns;

    public NpaGridLayoutManager(Context context, int columnWidth, int numberOfColumns) {
        super(context, Math.max(1, numberOfColumns));
        mColumnWidth = columnWidth;
        mNumberOfColumns = numberOfColumns;
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (mNumberOfColumns <= 0 && mColumnWidth > 0 && getWidth() > 0) {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            setSpanCount(Math.max(1, width / mColumnWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
