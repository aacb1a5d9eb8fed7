/*
 * Holds a unit price as a FinancialFormItem value, with an optional zero check and an optional
 * link to a QuantityFormItem. On each notifying value change, the linked predefined subtotal is
 * divided by the new price and the result is loaded into the quantity item, which mirrors this
 * link in the other direction.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.UI.Shared.Forms.FinancialFormItem;

import java.lang.ref.WeakReference;

/**
 * A unit price. When access permissions are validated, a product whose price can't be free fails
 * validation at zero. Linked to a quantity item, a price change keeps the predefined subtotal by
 * recomputing the quantity.
 */
public class PriceFormItem extends FinancialFormItem {
    private boolean mShouldValidateAccessPermissions;
    /**
     * Weak, so this item doesn't keep the quantity item alive, and get() may return null once it
     * is gone.
     */
    private WeakReference<QuantityFormItem> mQuantityFormItem;
    private Double mPredefinedSubtotal;

    public PriceFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(Number value) {
        setValue(value == null ? null : Double.valueOf(value.doubleValue()));
    }

    public void setShouldValidateAccessPermissions(boolean shouldValidateAccessPermissions) {
        mShouldValidateAccessPermissions = shouldValidateAccessPermissions;
    }

    public void setQuantityFormItem(WeakReference<QuantityFormItem> quantityFormItem, Double predefinedSubtotal) {
        mQuantityFormItem = quantityFormItem;
        mPredefinedSubtotal = predefinedSubtotal;
    }

    public void invalidateSettings() {
        mQuantityFormItem = null;
        mPredefinedSubtotal = null;
        mShouldValidateAccessPermissions = false;
        invalidateView();
    }

    @Override
    public boolean validateValue() {
        if (!super.validateValue()) return false;
        // Zero fails only while the flag is set; invalidateSettings clears it.
        return !mShouldValidateAccessPermissions || getValue() != 0;
    }

    @Override
    protected void setValue(Double value, boolean checkEquality, boolean invalidate, boolean notify) {
        super.setValue(value, checkEquality, invalidate, notify);

        QuantityFormItem quantityFormItem = mQuantityFormItem == null ? null : mQuantityFormItem.get();
        // Skips a zero price, whose division would give infinity. For example, a subtotal of 12.00
        // at price 4.00 sets the quantity to 3.0. Only notifying changes update the quantity.
        if (notify && quantityFormItem != null && mPredefinedSubtotal != null && value != null && value != 0) {
            quantityFormItem.invalidateValue(mPredefinedSubtotal / value);
        }
    }
}
