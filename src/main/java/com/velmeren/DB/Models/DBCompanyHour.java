/*
 * Holds one company's weekly opening hours, with an open and a close value for each weekday.
 * getCurrentCompanyWorkingHours reads the row for the session's company. getWorkingTimeForDate
 * picks the day's pair by Calendar weekday and fills a missing end with the start or end of that
 * date. getWorkingTimeForWeek reduces the seven days to one open/close pair and falls back to the
 * whole first day when no day has a value.
 */
package com.velmeren.DB.Models;

import android.util.Pair;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import java.sql.Date;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@Table(name = "DBCompanyHour", id = "_id")
public class DBCompanyHour extends SyncableEntity {
    public static final float DEFAULT_MIN_WORKING_HOUR = 0.00f;
    public static final float DEFAULT_MAX_WORKING_HOUR = 24.00f;

    @Column
    public Integer companyId;
    @Column
    public Date mondayOpen;
    @Column
    public Date mondayClose;
    @Column
    public Date tuesdayOpen;
    @Column
    public Date tuesdayClose;
    @Column
    public Date wednesdayOpen;
    @Column
    public Date wednesdayClose;
    @Column
    public Date thursdayOpen;
    @Column
    public Date thursdayClose;
    @Column
    public Date fridayOpen;
    @Column
    public Date fridayClose;
    @Column
    public Date saturdayOpen;
    @Column
    public Date saturdayClose;
    @Column
    public Date sundayOpen;
    @Column
    public Date sundayClose;

    /**
     * Reads the company id from UserSession and returns the single non-deleted row, or null when
     * there is none.
     */
    public static DBCompanyHour getCurrentCompanyWorkingHours() {
        return new Select()
                .from(DBCompanyHour.class)
                .where("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("isDeleted = 0")
                .executeSingle();
    }

    /**
     * The stored open and close values are returned unchanged, and only a missing one is replaced
     * with the start or end of the given date.
     */
    public Pair<java.util.Date, java.util.Date> getWorkingTimeForDate(java.util.Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int day = calendar.get(Calendar.DAY_OF_WEEK);

        java.util.Date open = getOpenCloseDateForDay(day, true);
        java.util.Date close = getOpenCloseDateForDay(day, false);

        if (open == null) {
            open = DateUtil.beginningOfDay(calendar.getTime());
        }

        if (close == null) {
            close = DateUtil.endOfDay(calendar.getTime());
        }

        return new Pair<>(open, close);
    }

    /**
     * Maps Calendar weekday constants to columns, and any other number returns null.
     */
    private java.util.Date getOpenCloseDateForDay(int day, boolean isOpen) {
        switch (day) {
            case Calendar.SUNDAY:
                return isOpen ? this.sundayOpen : this.sundayClose;
            case Calendar.MONDAY:
                return isOpen ? this.mondayOpen : this.mondayClose;
            case Calendar.TUESDAY:
                return isOpen ? this.tuesdayOpen : this.tuesdayClose;
            case Calendar.WEDNESDAY:
                return isOpen ? this.wednesdayOpen : this.wednesdayClose;
            case Calendar.THURSDAY:
                return isOpen ? this.thursdayOpen : this.thursdayClose;
            case Calendar.FRIDAY:
                return isOpen ? this.fridayOpen : this.fridayClose;
            case Calendar.SATURDAY:
                return isOpen ? this.saturdayOpen : this.saturdayClose;
            default:
                return null;
        }
    }

    public Pair<java.util.Date, java.util.Date> getWorkingTimeForWeek(java.util.Date firstDayOfWeek) {
        java.util.Date minTime = null;
        java.util.Date maxTime = null;
        // Relies on the Calendar constants running in order from SUNDAY to SATURDAY, which covers
        // all seven days.
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            java.util.Date open = getOpenCloseDateForDay(day, true);
            // While minTime is still null, any day's value, even a null one, is taken, so the
            // first non-null open seeds it. After that a non-null open replaces minTime only when
            // its minute difference from minTime is positive. The close check below works the same
            // way with a negative difference.
            if (minTime == null || open != null && DateUtil.dateDifference(minTime, open, TimeUnit.MINUTES) > 0) {
                minTime = open;
            }

            java.util.Date close = getOpenCloseDateForDay(day, false);
            if (maxTime == null || close != null && DateUtil.dateDifference(maxTime, close, TimeUnit.MINUTES) < 0) {
                maxTime = close;
            }
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(firstDayOfWeek);
        // This fallback applies when no day has an open value, and the close fallback below
        // applies when no day has a close value. Both use the first day of the week.
        if (minTime == null) {
            minTime = DateUtil.beginningOfDay(calendar.getTime());
        }

        if (maxTime == null) {
            maxTime = DateUtil.endOfDay(calendar.getTime());
        }

        return new Pair<>(minTime, maxTime);
    }
}
