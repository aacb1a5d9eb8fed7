/*
 * Passes a non-null number whose double value is not zero.
 */
package com.velmeren.UI.Shared.Forms.Validation;

public class NonZeroValidator implements Validator<Number> {
    @Override
    public boolean validate(Number value) {
        return value != null && value.doubleValue() != 0;
    }
}
