/*
 * A dialog fragment that closes on an outside touch, can drop its title bar, and in onStart sizes
 * its window to 60% by 80% of the display unless setSpecificSize already sized it. Subclasses tune
 * it by overriding hasTitle, the two percentages or setSpecificSize. An optional dismiss listener
 * is called after the base onDismiss.
 */
package com.velmeren.UI.Shared.Components;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.ICDialogFragment;

/**
 * A dialog fragment sized as a share of the display unless a subclass sizes its window itself.
 */
public class PopupFragment extends ICDialogFragment {

    public static void show(FragmentManager fragmentManager, PopupFragment popupFragment) {
        // The tag is the runtime class name, so each subclass is added under its own tag.
        popupFragment.show(fragmentManager, popupFragment.getClass().getName());
    }

    private DialogInterface.OnDismissListener mDismissListener;

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        mDismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }

    protected float getDisplayWidthPercent() {
        return 0.6f;
    }

    protected float getDisplayHeightPercent() {
        return 0.8f;
    }

    /**
     * Returns true when it has sized the window itself.
     */
    protected boolean setSpecificSize(Window window) {
        return false;
    }

    /** A Close button that dismisses the popup, for a navigation bar's left side. */
    protected Button createCloseButton() {
        // The button's look comes from the theme attribute passed as its default style.
        Button closeButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        closeButton.setText(R.string.app_general_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return closeButton;
    }

    /**
     * Returns false for a dialog shown without a title bar.
     */
    protected boolean hasTitle() {
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // An outside touch dismisses the dialog and so goes through onDismiss and the dismiss
        // listener.
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (!hasTitle() && window != null) {
            // Window features must be requested before content is added, which is why this happens
            // at dialog creation rather than in onStart.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        // Stops when there is no dialog window or a subclass has already sized it.
        if (window == null || setSpecificSize(window)) {
            return;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // On a 1920 by 1080 display, the defaults give a window of 1152 by 864 pixels.
        window.setLayout((int) (metrics.widthPixels * getDisplayWidthPercent()),
                (int) (metrics.heightPixels * getDisplayHeightPercent()));
    }
}
