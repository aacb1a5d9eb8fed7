package com.velmeren.UI.Shared.Forms.Validation;

/**
 * Checks the length of a value against optional bounds; a null bound is not checked.
 */
public class StringLengthValidator extends NonEmptyStringValidator {
    private final Integer mMinLength;
    private final Integer mMaxLength;

    public StringLengthValidator(boolean isRequired, Integer minLength, Integer maxLength) {
        super(isRequired);
        mMinLength = minLength;
        mMaxLength = maxLength;
    }

    @Override
    public boolean validate(String value) {
        if (isEmpty(value)) return super.validate(value);
        int length = value.trim().length();
        if (mMinLength != null && length < mMinLength) return false;
        return mMaxLength == null || length <= mMaxLength;
    }
}
