package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's text button (Roboto Medium, may hold icon tokens).
 */
public class ICButton extends FontRobotoMediumGlyphButton {

    public ICButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
