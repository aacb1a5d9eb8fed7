/*
 * One check of a form value; validate returns true when the value passes.
 */
package com.velmeren.UI.Shared.Forms.Validation;

public interface Validator<T> {
    boolean validate(T value);
}
