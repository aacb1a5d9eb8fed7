/*
 * Turns the text input into a phone field: after the base setup it switches to the phone input
 * type and attaches the platform's formatting watcher, which formats the number as it is typed.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * A phone number field: phone keyboard, number formatted while typed.
 */
public class PhoneInputFormItem extends TextInputFormItem {

    public PhoneInputFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        setInputType(InputType.TYPE_CLASS_PHONE);
        getEditText().addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    }
}
