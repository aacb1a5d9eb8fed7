/*
 * Text field that draws an optional leading icon and a clear icon as compound drawables. Every
 * change that affects them calls invalidateIcons, which recomputes both drawables: text edits
 * through its own TextWatcher, focus changes, the icon string and the show-when-unfocused flag. A
 * touch release over the right end, where the clear icon sits, empties the text and calls the
 * listener. The clear icon is read back from the compound drawables, so taps there act normally
 * while it is hidden.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.joanzapata.iconify.IconDrawable;

/**
 * A text field with an optional leading icon and a clear icon at its end: the clear icon shows
 * while there is text and the field is focused (or always, when asked), and a tap on it empties
 * the field and tells the listener.
 */
public class ClearableEditText extends EditText implements TextWatcher {

    public interface Listener {
        void didClearText();
    }

    /**
     * Size of both the leading and the clear icon.
     */
    private static final int ICON_SIZE_DP = 20;

    private Listener mListener;
    private Drawable mIconDrawable;
    private Drawable mClearDrawable;
    private boolean mShowClearIconWhenNotInFocus;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The field watches its own text, so the clear icon appears and disappears as text is
        // typed or removed.
        addTextChangedListener(this);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setShowClearIconWhenNotInFocus(boolean showClearIconWhenNotInFocus) {
        mShowClearIconWhenNotInFocus = showClearIconWhenNotInFocus;
        invalidateIcons();
    }

    /**
     * Takes the name of an R.string.ic_* icon ("ic_search"), an icon token ("{md-search}") or an
     * icon key ("md-search"); null or empty removes the icon.
     */
    public void setIconString(String iconString) {
        mIconDrawable = TextUtils.isEmpty(iconString) ? null : iconDrawable(iconString);
        invalidateIcons();
    }

    private Drawable iconDrawable(String iconString) {
        String key = iconString;
        // The string is first tried as a string resource name; getIdentifier returns 0 when none
        // matches, and the string is then used as given.
        int resId = getResources().getIdentifier(iconString, "string", getContext().getPackageName());
        if (resId != 0) {
            key = getResources().getString(resId);
        }
        // Example: "{md-search}" becomes "md-search"; a resource name is first swapped for its
        // value and then stripped the same way.
        key = key.replace("{", "").replace("}", "").trim();
        try {
            // Tinted with the hint colour current at creation time; a later hint colour change
            // does not recolour it.
            return new IconDrawable(getContext(), key).sizeDp(ICON_SIZE_DP).color(getCurrentHintTextColor());
        } catch (RuntimeException e) {
            // Any runtime exception while building the icon leaves it out instead of reaching the
            // caller.
            return null;
        }
    }

    private Drawable getClearDrawable() {
        // Built on first use and cached, so it keeps the hint colour of that moment.
        if (mClearDrawable == null) {
            mClearDrawable = iconDrawable("md-cancel");
        }
        return mClearDrawable;
    }

    private boolean isClearIconShown() {
        // Shown only with text and while enabled, and also needs focus unless the flag asks for it
        // at all times.
        return getText().length() > 0 && isEnabled() && (hasFocus() || mShowClearIconWhenNotInFocus);
    }

    private void invalidateIcons() {
        // Slots are left, top, right, bottom, so the clear icon sits at index 2, which
        // onTouchEvent reads.
        setCompoundDrawablesWithIntrinsicBounds(mIconDrawable, null, isClearIconShown() ? getClearDrawable() : null, null);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        invalidateIcons();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right drawable, which is non-null only while the clear icon is shown.
        Drawable clear = getCompoundDrawables()[2];
        // Only the release counts, and the tap area is the icon's width plus the right padding,
        // from the right edge; e.g. width 400, padding 16 and icon 60 take x from 324.
        if (clear != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - clear.getIntrinsicWidth()) {
            // Clearing fires afterTextChanged, which hides the clear icon again.
            getText().clear();
            if (mListener != null) {
                mListener.didClearText();
            }
            // Consumed, so the base class does not also handle this release.
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        invalidateIcons();
    }
}
