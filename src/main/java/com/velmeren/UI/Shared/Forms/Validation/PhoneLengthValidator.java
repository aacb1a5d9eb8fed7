/*
 * Counts only the digits of a phone number against inclusive bounds and ignores every other
 * character. An empty value follows the inherited required rule.
 */
package com.velmeren.UI.Shared.Forms.Validation;

/**
 * Counts only the digits of a phone number against the bounds.
 */
public class PhoneLengthValidator extends NonEmptyStringValidator {
    private final int mMinLength;
    private final int mMaxLength;

    public PhoneLengthValidator(boolean isRequired, int minLength, int maxLength) {
        super(isRequired);
        mMinLength = minLength;
        mMaxLength = maxLength;
    }

    @Override
    public boolean validate(String value) {
        if (isEmpty(value)) return super.validate(value);
        // For example, "(555) 123-4567" counts as 10 digits.
        int digits = value.replaceAll("[^0-9]", "").length();
        return digits >= mMinLength && digits <= mMaxLength;
    }
}
