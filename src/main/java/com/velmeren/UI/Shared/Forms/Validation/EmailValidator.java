/*
 * Matches a trimmed email address against one fixed pattern and leaves an empty value to the
 * inherited required rule. The no-argument constructor makes the field required.
 */
package com.velmeren.UI.Shared.Forms.Validation;

import java.util.regex.Pattern;

public class EmailValidator extends NonEmptyStringValidator {
    /**
     * No domain label may start or end with a hyphen, and the last label must be two or more
     * letters.
     */
    private static final Pattern sEmailPattern = Pattern.compile(
            "^[A-Za-z0-9._%'+-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

    public EmailValidator() {
        super(true);
    }

    public EmailValidator(boolean isRequired) {
        super(isRequired);
    }

    @Override
    public boolean validate(String value) {
        if (isEmpty(value)) return super.validate(value);
        return sEmailPattern.matcher(value.trim()).matches();
    }
}
