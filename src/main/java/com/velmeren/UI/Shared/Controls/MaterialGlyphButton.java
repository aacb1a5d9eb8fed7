/*
 * Icon-library button that keeps both XML constructors and adds setIcon, which sets the button's
 * whole text from a string resource, replacing any label.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

import com.joanzapata.iconify.widget.IconButton;

/**
 * A button whose text may hold "{md-...}" icon tokens.
 */
public class MaterialGlyphButton extends IconButton {

    public MaterialGlyphButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialGlyphButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIcon(int iconStringResId) {
        setText(iconStringResId);
    }
}
