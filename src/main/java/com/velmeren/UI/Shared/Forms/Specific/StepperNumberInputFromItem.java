/*
 * Shows a number with minus and plus buttons that change it by one, passing the result through
 * clamp before setting it. Each button is disabled once the value reaches the bound on its side.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;

/**
 * A whole number stepped by one with minus and plus buttons within its bounds.
 */
public class StepperNumberInputFromItem extends NumberInputFormItem {
    private View mMinusButton;
    private View mPlusButton;

    public StepperNumberInputFromItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_stepper_number_input;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mMinusButton = findViewById(R.id.stepper_minus_button);
        mPlusButton = findViewById(R.id.stepper_plus_button);
        mMinusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                step(-1);
            }
        });
        mPlusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                step(1);
            }
        });
        invalidateView();
    }

    private void step(int delta) {
        // Ignored when the item isn't editable.
        if (!isInEditableState()) return;
        setValue(clamp(getValue() + delta));
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (mMinusButton == null) return;
        // A null bound means no limit on that side; for example, with minimum 0 and value 0, minus
        // is disabled while plus stays enabled.
        mMinusButton.setEnabled(isInEditableState() && (getMinValue() == null || getValue() > getMinValue()));
        mPlusButton.setEnabled(isInEditableState() && (getMaxValue() == null || getValue() < getMaxValue()));
    }
}
