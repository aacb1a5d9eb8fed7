package com.velmeren.UI.Shared.Forms.Validation;

import android.text.TextUtils;

/**
 * Similar to {@link EmailValidator} but returns {@code true} if a value is empty.
 */
public class OptionalEmailValidator extends EmailValidator {
    @Override
    public boolean validate(String value) {
        // Null or empty input counts as valid; anything else must pass the email check.
        if (TextUtils.isEmpty(value)) return true;
        return super.validate(value);
    }
}
