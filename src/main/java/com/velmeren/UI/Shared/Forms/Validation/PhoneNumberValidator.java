package com.velmeren.UI.Shared.Forms.Validation;

/**
 * A North American phone number: ten digits, optionally after the country code 1, with any
 * separators; the area code and the exchange do not start with 0 or 1.
 */
public class PhoneNumberValidator extends NonEmptyStringValidator {
    public PhoneNumberValidator(boolean isRequired) {
        super(isRequired);
    }

    @Override
    public boolean validate(String value) {
        if (isEmpty(value)) return super.validate(value);
        if (!value.trim().matches("^\\+?[0-9 ().-]+$")) return false;
        String digits = value.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.charAt(0) == '1') {
            digits = digits.substring(1);
        }
        return digits.matches("^[2-9][0-9]{2}[2-9][0-9]{6}$");
    }
}
