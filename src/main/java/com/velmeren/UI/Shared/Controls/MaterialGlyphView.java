package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

import com.joanzapata.iconify.widget.IconTextView;

/**
 * Text that shows "{md-...}" icon tokens as material glyphs.
 */
public class MaterialGlyphView extends IconTextView {

    public MaterialGlyphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIcon(int iconStringResId) {
        setText(iconStringResId);
    }
}
