/*
 * Abstract base for form items made of a title label and a value. It inflates the subclass layout
 * into itself, finds the title TextView and keeps title text and color in fields that
 * invalidateView reapplies, hiding the title when its text is empty. Subclasses override
 * invalidateView and call super first. Failed validation shakes the title and turns it red;
 * validateValue and resetValidationState restore the stored title color.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.AppearanceManager;

public abstract class TitleValueFormItem<T> extends FormItem<T> {

    private int mLayoutResourceId;
    private TextView mTitleTextView;
    private String mTitle;
    private int mTitleColor;

    public TitleValueFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected int getLayoutResourceId() {
        // 0 unless a subclass overrides this or calls setLayoutResourceId; the layout attribute
        // falls back to this value.
        return mLayoutResourceId;
    }

    protected void setLayoutResourceId(int layoutResourceId) {
        mLayoutResourceId = layoutResourceId;
    }

    public void showTitle(boolean visible) {
        getTitleTextView().setVisibility(visible ? VISIBLE : GONE);
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    private void setTitleTextView(final TextView titleTextView) {
        mTitleTextView = titleTextView;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
        invalidateView();
    }

    public int getTitleColor() {
        return mTitleColor;
    }

    public void setTitleColor(int titleColor) {
        this.mTitleColor = titleColor;
        this.invalidateView();
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TitleValueFormItem, 0, 0);

        String title = a.getString(4);
        boolean isEditable = a.getBoolean(1, true);
        // An explicit layout attribute wins over the subclass default.
        int layoutId = a.getResourceId(3, this.getLayoutResourceId());
        boolean isTitleHighlighted = a.getBoolean(0, false);

        int defaultTextColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_primary_color);
        int highlightedTextColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_highlighted_text_color);
        // An explicit color attribute wins; otherwise the theme's highlighted or primary color is
        // used, depending on the highlight attribute.
        int textColor = a.getColor(2, isTitleHighlighted ? highlightedTextColor : defaultTextColor);

        // Inflated into this view before any lookups; subclasses call super first and then find
        // their own views in the result.
        layoutInflater.inflate(layoutId, this, true);

        this.setTitleTextView((TextView) this.findViewById(R.id.titleTextView));

        // The editable state changes only when the attribute is present, so the base default
        // otherwise stays.
        if (a.hasValue(1)) {
            setInEditableState(isEditable);
        }

        // Each setter calls invalidateView, which subclasses override, before their own views are
        // found; hence their null guards.
        this.setTitle(title);
        this.setTitleColor(textColor);

        a.recycle();
    }

    @Override
    public boolean validateValue() {
        TextView titleTextView = this.getTitleTextView();
        // Restores the normal title color before validating, which clears any red left by an
        // earlier failure.
        if (titleTextView != null) {
            titleTextView.setTextColor(this.getTitleColor());
        }

        return super.validateValue();
    }

    @Override
    protected void invalidateView() {
        TextView titleTextView = this.getTitleTextView();
        if (titleTextView != null) {
            titleTextView.setText(AppearanceManager.stringAdaptedForClumsyAndroidRendering(this.getTitle()));
            titleTextView.setTextColor(getTitleColor());
            this.showTitle(!TextUtils.isEmpty(this.getTitle()));
        }
    }

    @Override
    public void showFailedValidationState() {
        if (this.getTitleTextView() == null) {
            return;
        }

        this.getTitleTextView().startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.default_shake));
        this.getTitleTextView().setTextColor(Color.RED);
    }

    public void showFailedValidationState(int duration){
        this.showFailedValidationState();

        // Create a Handler to reset the validation state after a delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                resetValidationState();
            }
        }, duration);
    }

    public void resetValidationState(){
        if(this.getTitleTextView() == null){
            return;
        }

        // The color is reset only while it is still red, so a color set elsewhere in the meantime
        // is kept.
        if(this.getTitleTextView().getCurrentTextColor() == Color.RED) {
            this.getTitleTextView().setTextColor(this.getTitleColor()); // Return to title color
        }
    }
}
