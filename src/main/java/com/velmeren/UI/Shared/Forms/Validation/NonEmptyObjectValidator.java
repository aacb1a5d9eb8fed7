/*
 * Rejects null, text that is blank after trimming, and empty collections. Any other non-null
 * object passes, a zero number included.
 */
package com.velmeren.UI.Shared.Forms.Validation;

import java.util.Collection;

public class NonEmptyObjectValidator implements Validator<Object> {
    @Override
    public boolean validate(Object value) {
        if (value == null) return false;
        if (value instanceof CharSequence) return ((CharSequence) value).toString().trim().length() > 0;
        if (value instanceof Collection) return !((Collection) value).isEmpty();
        return true;
    }
}
