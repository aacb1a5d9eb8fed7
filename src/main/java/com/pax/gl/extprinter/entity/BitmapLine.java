/*
 * Holds a bitmap to print as one line, together with its alignment, which defaults to CENTER and
 * is replaced only by a non-null value; setters return this for chaining.
 */
package com.pax.gl.extprinter.entity;

import android.graphics.Bitmap;

import com.pax.gl.extprinter.inf.ILine;

public class BitmapLine implements ILine {
    private Bitmap bitmap;
    private EAlign align;

    public BitmapLine(Bitmap bitmap) {
        initDefaults();
        setBitmap(bitmap);
    }

    public BitmapLine(Bitmap bitmap, EAlign align) {
        initDefaults();
        setBitmap(bitmap);
        setAlign(align);
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * Stores null as given, unlike setAlign.
     */
    public BitmapLine setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    public EAlign getAlign() {
        return this.align;
    }

    public BitmapLine setAlign(EAlign align) {
        if(align != null)
            this.align = align;
        return this;
    }

    private void initDefaults() {
        this.align = EAlign.CENTER;
        this.bitmap = null;
    }
}
