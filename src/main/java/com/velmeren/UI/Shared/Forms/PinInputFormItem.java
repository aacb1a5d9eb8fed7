package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * A short secret number (a PIN or a card's security code): digits only, masked.
 */
public class PinInputFormItem extends TextInputFormItem {

    public PinInputFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }
}
