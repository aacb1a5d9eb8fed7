/*
 * A Double-valued item that shows its value as text and, on tap, opens a NumpadDialog anchored at
 * the item's on-screen rectangle. Each numpad change is clamped to optional whole-number bounds
 * and stored at once; Enter dismisses the dialog and ends editing. The dialog opens only when a
 * FragmentManager is set and shouldShowNumpad is true. Subclasses change the fraction digits, and
 * FINANCIAL style with two digits switches the display to currency.
 */
package com.velmeren.UI.Shared.Forms;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Numpad.NumpadDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;

/**
 * A number field edited with a numpad popup shown beside it; without the popup a tap only tells
 * the listener that editing started, so a screen can feed the value from its own numpad.
 */
public class NumberInputFormItem extends TitleValueFormItem<Double> implements View.OnClickListener, NumpadFragment.EventListener {

    private TextView mValueTextView;
    private FragmentManager mFragmentManager;
    private NumpadDialog mNumpadDialog;
    /**
     * QUANTITY unless setNumpadStyle changes it.
     */
    private NumpadFragment.Style mNumpadStyle = NumpadFragment.Style.QUANTITY;
    private boolean mNumpadShowPlusMinus;
    private boolean mShouldShowNumpad = true;
    /**
     * Null means no bound on that side.
     */
    private Integer mMinValue;
    private Integer mMaxValue;

    public NumberInputFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_number_input;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mValueTextView = (TextView) findViewById(R.id.valueTextView);
        setOnClickListener(this);
        setValue(0.0, false, true, false);
    }

    @Override
    public Double getValue() {
        Double value = super.getValue();
        // A null stored value reads as 0.0, so clamp and formatting never see null.
        return value == null ? 0.0 : value;
    }

    public void setValue(double value) {
        setValue(Double.valueOf(value));
    }

    public TextView getValueTextView() {
        return mValueTextView;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public void setNumpadStyle(NumpadFragment.Style numpadStyle) {
        mNumpadStyle = numpadStyle;
    }

    protected NumpadFragment.Style getNumpadStyle() {
        return mNumpadStyle;
    }

    public void setNumpadShowPlusMinus(boolean numpadShowPlusMinus) {
        mNumpadShowPlusMinus = numpadShowPlusMinus;
    }

    public boolean shouldShowNumpad() {
        return mShouldShowNumpad;
    }

    public void setShouldShowNumpad(boolean shouldShowNumpad) {
        mShouldShowNumpad = shouldShowNumpad;
    }

    public void setMinValue(int minValue) {
        mMinValue = minValue;
        // The current value is clamped right away; for example a value of 12.5 with
        // setMaxValue(10) becomes 10.0.
        setValue(clamp(getValue()));
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        setValue(clamp(getValue()));
    }

    protected double clamp(double value) {
        // The minimum is applied before the maximum, so if min exceeds max the max wins: min 5,
        // max 3, value 4 gives 5, then 3.
        if (mMinValue != null && value < mMinValue) value = mMinValue;
        if (mMaxValue != null && value > mMaxValue) value = mMaxValue;
        return value;
    }

    protected Integer getMinValue() {
        return mMinValue;
    }

    protected Integer getMaxValue() {
        return mMaxValue;
    }

    protected int getFractionalPartLength() {
        return 0;
    }

    protected String formatValue(double value) {
        // Currency only when both hold; FINANCIAL style with zero fraction digits still uses the
        // decimal format.
        return getFractionalPartLength() == 2 && getNumpadStyle() == NumpadFragment.Style.FINANCIAL
                ? Money.formatCurrency(value)
                : Money.formatDecimal(value);
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        // invalidateView can run during base construction, before the text view has been looked
        // up.
        if (mValueTextView == null) return;
        mValueTextView.setText(formatValue(getValue()));
        mValueTextView.setEnabled(isInEditableState());
    }

    @Override
    public void onClick(View view) {
        if (!isInEditableState()) return;

        // Start of editing is reported even when no dialog will open, so a screen can feed the
        // value from its own numpad.
        notifyListenerOfStartEditing();

        if (!shouldShowNumpad() || mFragmentManager == null) return;
        // Stops a second dialog from opening while one is already shown.
        if (mNumpadDialog != null && mNumpadDialog.isAdded()) return;

        mNumpadDialog = new NumpadDialog();
        NumpadFragment numpad = mNumpadDialog.getNumpadFragment();
        numpad.setStyle(getNumpadStyle());
        numpad.setFractionalPartLength(getFractionalPartLength());
        numpad.setTitle(getTitle());
        numpad.setShowPlusMinusButton(mNumpadShowPlusMinus);
        // The numpad starts from the current value, which is never null here.
        numpad.setValue(getValue());
        numpad.setListener(this);

        Rect rect = new Rect();
        // The anchor rectangle is taken in screen coordinates for showFromRect.
        getGlobalVisibleRect(rect);
        mNumpadDialog.showFromRect(rect, mFragmentManager, null);
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment numpadFragment, Number value) {
        // Each numpad change is clamped and stored; for example with min 1, typing 0 stores 1.0.
        setValue(clamp(value.doubleValue()));
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment numpadFragment) {
        if (mNumpadDialog != null) {
            mNumpadDialog.dismiss();
            // Cleared so the next tap builds a fresh dialog.
            mNumpadDialog = null;
        }
        notifyListenerOfEndEditing();
    }
}
