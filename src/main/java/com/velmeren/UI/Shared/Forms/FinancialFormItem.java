package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;

/**
 * A money amount: shown as currency and edited with two fraction digits.
 */
public class FinancialFormItem extends NumberInputFormItem {

    public FinancialFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumpadStyle(NumpadFragment.Style.FINANCIAL);
        invalidateView();
    }

    @Override
    protected int getFractionalPartLength() {
        return 2;
    }
}
