/*
 * Wraps a TimeZone for display. The label shows the zone's standard GMT offset and its ID, and two
 * wrappers count as equal when their zone IDs match.
 */
package com.velmeren.isskit.Helpers;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeZoneInfo {
    private final TimeZone mTimeZone;

    public TimeZoneInfo(TimeZone timeZone) {
        mTimeZone = timeZone;
    }

    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    public static String getFormattedTimeZoneName(TimeZone timeZone) {
        // Uses the raw offset, so daylight saving time is not reflected. Example: -12600000 ms
        // gives hours 3 and minutes 210 - 180 = 30, so the label is "(GMT-03:30) " followed by the
        // ID.
        int offsetMillis = timeZone.getRawOffset();
        long hours = TimeUnit.MILLISECONDS.toHours(Math.abs(offsetMillis));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(Math.abs(offsetMillis)) - TimeUnit.HOURS.toMinutes(hours);
        return String.format(Locale.US, "(GMT%s%02d:%02d) %s",
                offsetMillis < 0 ? "-" : "+", hours, minutes, timeZone.getID());
    }

    @Override
    public boolean equals(Object other) {
        // Wrappers around different TimeZone objects with the same ID are equal, which matches
        // hashCode.
        return other instanceof TimeZoneInfo && ((TimeZoneInfo) other).mTimeZone.getID().equals(mTimeZone.getID());
    }

    @Override
    public int hashCode() {
        return mTimeZone.getID().hashCode();
    }

    @Override
    public String toString() {
        return getFormattedTimeZoneName(mTimeZone);
    }
}
