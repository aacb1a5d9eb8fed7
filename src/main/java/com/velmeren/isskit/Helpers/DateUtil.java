/*
 * Provides date arithmetic and day and week boundaries, built on Calendar in the default time zone
 * and locale. Every boundary is derived from beginningOfDay, so endOfDay, the week methods and
 * isOnTheSameDay share one notion of local midnight.
 */
package com.velmeren.isskit.Helpers;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class DateUtil {
    private DateUtil() { }

    public static Date now() {
        return new Date();
    }

    public static long timeInMillis() {
        return System.currentTimeMillis();
    }

    public static java.sql.Date sqlNow() {
        return new java.sql.Date(timeInMillis());
    }

    public static java.sql.Date toSqlDate(Date date) {
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    public static long unixTimestamp(Date date) {
        // Truncates, so 1999 ms gives 1 second.
        return TimeUnit.MILLISECONDS.toSeconds(date.getTime());
    }

    public static int dayOfWeek() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    public static long millisSinceBeginningOfDay() {
        Date now = now();
        return now.getTime() - beginningOfDay(now).getTime();
    }

    public static long dateDifference(Date first, Date second, TimeUnit unit) {
        // Gives first minus second, truncated to the unit: 1 min 59 s in MINUTES gives 1, and the
        // result is negative when first is earlier.
        return unit.convert(first.getTime() - second.getTime(), TimeUnit.MILLISECONDS);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add carries into larger fields: one day after Jan 31 is Feb 1, and one year
        // after Feb 29 is Feb 28.
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static Date addMinutesToDate(Date date, int minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    public static Date addDaysToDate(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addYearsToDate(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static Date beginningOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date endOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(beginningOfDay(date));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        // Next local midnight minus 1 ms, e.g. 23:59:59.999, which holds even on days not 24 hours
        // long.
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    public static Date beginningOfWeek(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(beginningOfDay(date));
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        // If the locale's first weekday lands after the given date, a week is subtracted so the
        // start is never later than date.
        if (calendar.getTime().after(date)) {
            calendar.add(Calendar.WEEK_OF_YEAR, -1);
        }
        return calendar.getTime();
    }

    public static Date endOfWeek(Date date) {
        return endOfDay(addDaysToDate(beginningOfWeek(date), 6));
    }

    public static boolean isOnTheSameDay(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        // Compares local midnights, so 00:01 and 23:59 of one date match while two times a minute
        // apart across midnight do not.
        return beginningOfDay(first).getTime() == beginningOfDay(second).getTime();
    }
}
