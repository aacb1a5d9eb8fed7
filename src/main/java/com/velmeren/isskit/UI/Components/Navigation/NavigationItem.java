/*
 * Holds the title, left and right buttons, padding dimension resource ids and a visibility flag
 * for one navigation bar. Setting a title or a button calls the package-level listener with the
 * item, while the visibility and padding setters change state silently.
 */
package com.velmeren.isskit.UI.Components.Navigation;

import android.widget.Button;

import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.R;

public class NavigationItem {
    protected interface ItemEventListener {
        void onNavigationItemChanged(NavigationItem item);
    }

    protected ItemEventListener listener;

    private CharSequence mTitle;
    private int mTitleResId;

    /**
     * Both paddings default to the same dimension resource and are stored as resource ids, not
     * pixel values.
     */
    private int mRightPaddingDimenRes = R.dimen.navigation_bar_buttons_offset;
    private int mLeftPaddingDimenRes = R.dimen.navigation_bar_buttons_offset;

    private Button mRightButton, mLeftButton;
    private boolean isVisible = true;

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean b) {
        isVisible = b;
    }

    public Button getRightButton() {
        return mRightButton;
    }

    public void setRightButton(Button button) {
        mRightButton = button;
        notifyListenerOfItemChanged();
    }

    public Button getLeftButton() {
        return mLeftButton;
    }

    public void setLeftButton(Button button) {
        mLeftButton = button;
        notifyListenerOfItemChanged();
    }

    /**
     * Picking a resource id drops any explicit text, so getTitle falls back to the id.
     */
    public void setTitle(int resId) {
        mTitleResId = resId;
        mTitle = null;
        notifyListenerOfItemChanged();
    }

    /**
     * Explicit text wins while it is non-null; otherwise the stored resource id goes to
     * LocalizationManager, and that id is 0 if no title was ever set.
     */
    public CharSequence getTitle() {
        if (mTitle != null) {
            return mTitle;
        } else {
            return LocalizationManager.getString(mTitleResId);
        }
    }

    /**
     * The resource id is kept, so setting null text later makes getTitle use the id again.
     */
    public void setTitle(CharSequence title) {
        mTitle = title;
        notifyListenerOfItemChanged();
    }

    private void notifyListenerOfItemChanged() {
        if (listener == null) {
            return;
        }
        listener.onNavigationItemChanged(this);
    }

    public int getRightPaddingDimenRes() {
        return mRightPaddingDimenRes;
    }

    public void setRightPaddingDimenRes(int dimenRes) {
        mRightPaddingDimenRes = dimenRes;
    }

    public int getLeftPaddingDimenRes() {
        return mLeftPaddingDimenRes;
    }

    public void setLeftPaddingDimenRes(int dimenRes) {
        mLeftPaddingDimenRes = dimenRes;
    }
}
