package com.velmeren.UI.Shared.Forms.Validation;

/**
 * A postal code: letters and digits, optionally split by one space or dash, 3 to 10 characters
 * (e.g. 12345, 12345-6789, K1A 0B1, SW1A 1AA).
 */
public class ZipCodeValidator extends NonEmptyStringValidator {
    public ZipCodeValidator() {
        super(true);
    }

    public ZipCodeValidator(boolean isRequired) {
        super(isRequired);
    }

    @Override
    public boolean validate(String value) {
        if (isEmpty(value)) return super.validate(value);
        String zip = value.trim();
        return zip.length() >= 3 && zip.length() <= 10 && zip.matches("^[A-Za-z0-9]+([ -][A-Za-z0-9]+)?$");
    }
}
