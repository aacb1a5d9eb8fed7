/*
 * Accepts an empty value by the inherited required rule. Otherwise the trimmed text may hold only
 * digits, spaces and dashes, and the 12 to 19 digits left after removing separators must pass the
 * Luhn sum.
 */
package com.velmeren.UI.Shared.Forms.Validation;

/**
 * A card number of 12 to 19 digits (spaces and dashes allowed) that passes the Luhn check.
 */
public class CreditCardNumberValidator extends NonEmptyStringValidator {
    public CreditCardNumberValidator(boolean isRequired) {
        super(isRequired);
    }

    @Override
    public boolean validate(String value) {
        if (isEmpty(value)) return super.validate(value);
        if (!value.trim().matches("^[0-9 -]+$")) return false;
        String digits = value.replaceAll("[^0-9]", "");
        if (digits.length() < 12 || digits.length() > 19) return false;

        int sum = 0;
        boolean doubleDigit = false;
        // Walks from the rightmost digit and doubles every second one. A doubled 7 gives 14, and
        // 14 minus 9 is 5, the same as adding its two digits.
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubleDigit) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
            doubleDigit = !doubleDigit;
        }
        return sum % 10 == 0;
    }
}
