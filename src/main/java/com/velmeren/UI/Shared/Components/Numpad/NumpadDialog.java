/*
 * Hosts a NumpadFragment as a child fragment inside a titleless popup of 300 by 400 dp, placed
 * beside the rect passed to showFromRect. PopupFragment.onStart calls setSpecificSize, which
 * returns true here so the default percentage sizing is skipped.
 */
package com.velmeren.UI.Shared.Components.Numpad;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.GraphicsHelper;

/**
 * A numpad in a small dialog placed beside the rect it edits.
 */
public class NumpadDialog extends PopupFragment {
    private static final int WIDTH_DP = 300;
    private static final int HEIGHT_DP = 400;

    /**
     * Created along with the dialog, so callers can configure it through getNumpadFragment before
     * showing. It is attached in onCreateView.
     */
    private NumpadFragment mNumpadFragment = new NumpadFragment();
    private Rect mAnchorRect;

    public NumpadFragment getNumpadFragment() {
        return mNumpadFragment;
    }

    public void showFromRect(Rect anchorRect, FragmentManager fragmentManager, Activity activity) {
        // The anchor must be stored before show, because setSpecificSize reads it when the dialog
        // starts.
        mAnchorRect = anchorRect;
        show(fragmentManager, NumpadDialog.class.getName());
    }

    @Override
    protected boolean hasTitle() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_numpad, container, false);
        getChildFragmentManager().beginTransaction().replace(R.id.numpad_container, mNumpadFragment).commit();
        return view;
    }

    @Override
    protected boolean setSpecificSize(Window window) {
        int width = GraphicsHelper.dpToPx(getActivity(), WIDTH_DP);
        int height = GraphicsHelper.dpToPx(getActivity(), HEIGHT_DP);
        window.setLayout(width, height);

        // For example, on a 1280 px wide screen with a 600 px dialog and an anchor whose right
        // edge is at 800, 800 + 600 exceeds 1280, so x becomes max(0, left − 600). A top of 700 on
        // an 800 px screen with an 800 px dialog clamps y to 0.
        if (mAnchorRect != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager.LayoutParams attributes = window.getAttributes();
            // TOP | LEFT gravity makes x and y offsets from the screen's top-left corner.
            window.setGravity(Gravity.TOP | Gravity.LEFT);
            // Right of the anchor when it fits, else left of it; vertically kept on screen
            attributes.x = mAnchorRect.right + width <= metrics.widthPixels
                    ? mAnchorRect.right
                    : Math.max(0, mAnchorRect.left - width);
            attributes.y = Math.max(0, Math.min(mAnchorRect.top, metrics.heightPixels - height));
            window.setAttributes(attributes);
        }
        // Returns true even without an anchor, so the window keeps its fixed size in its default
        // position.
        return true;
    }
}
