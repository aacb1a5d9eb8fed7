package com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * An item animator that shows changes at once, without the change cross-fade that flickers on rebinds.
 */
public class AnimationlessAnimator extends DefaultItemAnimator {
    public AnimationlessAnimator() {
        setSupportsChangeAnimations(false);
        setAddDuration(0);
        setRemoveDuration(0);
        setMoveDuration(0);
        setChangeDuration(0);
    }
}
