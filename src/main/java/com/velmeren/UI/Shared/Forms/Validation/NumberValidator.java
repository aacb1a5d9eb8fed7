/*
 * Compares a number, as a double, with optional inclusive bounds that the constructor converts
 * once. Null and NaN always fail.
 */
package com.velmeren.UI.Shared.Forms.Validation;

/**
 * A number within the bounds, both inclusive; a null bound is not checked.
 */
public class NumberValidator implements Validator<Number> {
    private final Double mMinValue;
    private final Double mMaxValue;

    public NumberValidator(Number minValue, Number maxValue) {
        mMinValue = minValue == null ? null : minValue.doubleValue();
        mMaxValue = maxValue == null ? null : maxValue.doubleValue();
    }

    @Override
    public boolean validate(Number value) {
        if (value == null) return false;
        double number = value.doubleValue();
        // NaN is checked first because every comparison with it is false, so it would otherwise
        // pass both bounds.
        if (Double.isNaN(number)) return false;
        if (mMinValue != null && number < mMinValue) return false;
        return mMaxValue == null || number <= mMaxValue;
    }
}
