/*
 * Decides whether an expiration date has not yet passed by moving it to its month's last
 * millisecond and comparing that with DateUtil.now(). A null date passes only when it is not
 * required.
 */
package com.velmeren.UI.Shared.Forms.Validation;

import com.velmeren.isskit.Helpers.DateUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * An expiration date: valid through the last moment of its month, so the current month still passes.
 */
public class FutureDateValidator implements Validator<Date> {
    private final boolean mIsRequired;

    public FutureDateValidator(boolean isRequired) {
        mIsRequired = isRequired;
    }

    @Override
    public boolean validate(Date value) {
        if (value == null) return !mIsRequired;

        Calendar endOfMonth = Calendar.getInstance();
        endOfMonth.setTime(value);
        // getActualMaximum gives 28, 29, 30 or 31 by month, so any day in a 30-day month moves to
        // day 30.
        endOfMonth.set(Calendar.DAY_OF_MONTH, endOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
        endOfMonth.set(Calendar.HOUR_OF_DAY, 23);
        endOfMonth.set(Calendar.MINUTE, 59);
        endOfMonth.set(Calendar.SECOND, 59);
        endOfMonth.set(Calendar.MILLISECOND, 999);
        // An end equal to now still passes; only a strictly earlier end fails.
        return !endOfMonth.getTime().before(DateUtil.now());
    }
}
