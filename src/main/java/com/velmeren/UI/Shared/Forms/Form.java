/*
 * Gathers every FormItem nested anywhere under this layout, registers itself as each one's
 * listener, and forwards their events to one outer listener. mItems is filled only by
 * invalidateItems, first on inflation, so it must be rerun after items are added or removed. A
 * value change sets the dirty flag, which stays set until setDirty(false). Read-only state is
 * pushed to all items and may show a message view inserted as the first child. Focus and
 * validation consider only items whose every ancestor up to the form is visible.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical layout of form items: it listens to every item inside it, passes their events on to
 * its own listener, turns dirty on a value change and validates the items that are shown.
 */
public class Form extends LinearLayout implements FormItem.EventListener {

    /**
     * Depth-first layout order; setFocus relies on this order to pick the first item.
     */
    private final List<FormItem> mItems = new ArrayList<>();
    private FormItem.EventListener mListener;
    private boolean mDirty;
    private boolean mReadOnly;
    private TextView mReadOnlyMessageView;
    private String mReadOnlyMessage;

    public Form(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only once inflation has finished, so items are collected here.
        invalidateItems();
    }

    public void invalidateItems() {
        // Cleared first so a rerun does not register the same item twice.
        mItems.clear();
        collectItems(this);
        for (FormItem item : mItems) {
            item.setListener(this);
            // Newly found items take the form's current read-only state.
            item.setReadOnly(mReadOnly);
        }
    }

    private void collectItems(ViewGroup group) {
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            // An item is not searched further, so an item nested inside another item is not
            // collected.
            if (child instanceof FormItem) {
                mItems.add((FormItem) child);
            } else if (child instanceof ViewGroup) {
                collectItems((ViewGroup) child);
            }
        }
    }

    public void setListener(FormItem.EventListener listener) {
        mListener = listener;
    }

    public boolean isDirty() {
        return mDirty;
    }

    public void setDirty(boolean dirty) {
        mDirty = dirty;
    }

    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
        for (FormItem item : mItems) {
            item.setReadOnly(readOnly);
        }
        invalidateReadOnlyMessage();
    }

    public void setReadOnlyMessage(int messageResId) {
        mReadOnlyMessage = LocalizationManager.getString(messageResId);
        invalidateReadOnlyMessage();
    }

    private void invalidateReadOnlyMessage() {
        // The message shows only when the form is read-only and a message has been set.
        boolean show = mReadOnly && mReadOnlyMessage != null;
        if (mReadOnlyMessageView == null) {
            // The view is created lazily, the first time it must be shown; after that it is kept
            // and toggled to GONE.
            if (!show) return;
            mReadOnlyMessageView = new TextView(getContext());
            int padding = getResources().getDimensionPixelSize(com.velmeren.R.dimen.ic_forms_form_padding);
            mReadOnlyMessageView.setPadding(padding, padding, padding, padding);
            // Index 0 puts the message above all items; being a plain TextView, it is skipped by
            // collectItems.
            addView(mReadOnlyMessageView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        mReadOnlyMessageView.setText(mReadOnlyMessage);
        mReadOnlyMessageView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setFocus(Context context) {
        for (FormItem item : mItems) {
            // Only the first item in layout order that is shown and editable gets focus; if none
            // qualifies, nothing happens.
            if (isItemShown(item) && item.isInEditableState()) {
                item.setFocus(context);
                return;
            }
        }
    }

    private boolean isItemShown(View item) {
        View view = item;
        // Walks up the parents until the form; for example a VISIBLE item inside a GONE section
        // gives false.
        while (view != null && view != this) {
            if (view.getVisibility() != VISIBLE) return false;
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return true;
    }

    public boolean validateItemValues() {
        return validateItemValues(true);
    }

    /**
     * Validates every shown item (all of them, so each failing one can show its state).
     */
    public boolean validateItemValues(boolean showErrors) {
        boolean valid = true;
        for (FormItem item : mItems) {
            // Hidden items are skipped entirely and cannot make the form invalid.
            if (!isItemShown(item) || item.validateValue()) continue;

            // The loop does not stop here, so every failing item can show its error state.
            valid = false;
            if (showErrors) {
                item.showFailedValidationState();
            }
        }
        return valid;
    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object data) {
        // Marked dirty before forwarding, even when no listener is set.
        mDirty = true;
        if (mListener != null) {
            mListener.onFormItemValueChanged(formItem, data);
        }
    }

    @Override
    public void onFormItemStartEditing(FormItem formItem) {
        if (mListener != null) {
            mListener.onFormItemStartEditing(formItem);
        }
    }

    @Override
    public void onFormItemEndEditing(FormItem formItem) {
        if (mListener != null) {
            mListener.onFormItemEndEditing(formItem);
        }
    }

    @Override
    public void onFormItemVisibilityChanged(FormItem formItem, boolean isVisible) {
        if (mListener != null) {
            mListener.onFormItemVisibilityChanged(formItem, isVisible);
        }
    }
}
