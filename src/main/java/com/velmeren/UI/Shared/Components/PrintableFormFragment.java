package com.velmeren.UI.Shared.Components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.velmeren.UI.Shared.Forms.FormFragment;

/**
 * A form that can be printed: in print mode it lays out its printable view at the printer's width
 * and draws it into a bitmap.
 */
public abstract class PrintableFormFragment extends FormFragment {

    private boolean mPrintMode;

    protected abstract View getPrintableView();

    public boolean isPrintMode() {
        return mPrintMode;
    }

    void setPrintMode(boolean printMode) {
        mPrintMode = printMode;
    }

    /**
     * The printable view drawn at the given width and its own height; null before it exists.
     */
    Bitmap renderBitmap(int width) {
        View view = getPrintableView();
        if (view == null || width <= 0) return null;

        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = view.getMeasuredHeight();
        if (height <= 0) return null;
        view.layout(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }
}
