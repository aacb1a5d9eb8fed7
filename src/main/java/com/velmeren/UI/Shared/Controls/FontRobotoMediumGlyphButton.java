/*
 * Glyph button that sets its text typeface to the system's medium sans-serif family in both
 * constructors, after the super constructor, so any typeface from XML is replaced.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * A glyph button whose text is set in Roboto Medium.
 */
public class FontRobotoMediumGlyphButton extends MaterialGlyphButton {

    public FontRobotoMediumGlyphButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    public FontRobotoMediumGlyphButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }
}
