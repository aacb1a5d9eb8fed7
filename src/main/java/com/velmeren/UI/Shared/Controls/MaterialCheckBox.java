/*
 * Check box made of a material glyph text view that is its own click listener. A click on an
 * enabled box flips the state through setChecked, which redraws the glyph and tells the listener
 * only when the value really changes.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A check box drawn with material glyphs; a tap toggles it.
 */
public class MaterialCheckBox extends MaterialGlyphView implements View.OnClickListener {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(MaterialCheckBox checkBox, boolean isChecked);
    }

    private boolean mChecked;
    private OnCheckedChangeListener mListener;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        // Sets the unchecked glyph at once, since mChecked starts false.
        invalidateGlyph();
    }

    public void setChecked(boolean checked) {
        if (mChecked == checked) return;
        mChecked = checked;
        invalidateGlyph();
        if (mListener != null) {
            // The listener also fires for changes made in code, not only for taps.
            mListener.onCheckedChanged(this, checked);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    private void invalidateGlyph() {
        setText(mChecked ? "{md-check-box}" : "{md-check-box-outline-blank}");
    }

    @Override
    public void onClick(View view) {
        if (isEnabled()) {
            setChecked(!mChecked);
        }
    }
}
