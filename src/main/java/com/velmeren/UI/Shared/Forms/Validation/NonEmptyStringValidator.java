package com.velmeren.UI.Shared.Forms.Validation;

import android.text.TextUtils;

/**
 * Fails on an empty value while the value is required; subclasses check the format of non-empty values.
 */
public class NonEmptyStringValidator implements Validator<String> {
    private final boolean mIsRequired;

    public NonEmptyStringValidator() {
        this(true);
    }

    protected NonEmptyStringValidator(boolean isRequired) {
        mIsRequired = isRequired;
    }

    protected boolean isEmpty(String value) {
        return value == null || TextUtils.isEmpty(value.trim());
    }

    @Override
    public boolean validate(String value) {
        return !isEmpty(value) || !mIsRequired;
    }
}
