/*
 * Employee records that extend the customer model with activity, role, permission and time clock
 * fields, plus static lookups for the session's current user and for staff lists. Permissions are
 * a comma-separated string read by hasPermission, and company admins pass every check. Time clock
 * status comes from the employee's most recent live DBTimeClock row by clock-in time. Staff lists
 * other than getAllEmployees start from activeEmployees, and all of them sort by fullName ignoring
 * case.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import java.util.List;

@Table(name = "DBEmployee", id = "_id")
public class DBEmployee extends DBCustomer {
    @Column public boolean isActive;
    @Column public boolean isSalesPerson;
    @Column public boolean isCompanyAdmin;
    @Column public boolean useTimeClock;
    @Column public String permissions;
    @Column public Integer bookingGroupId;

    /**
     * Each status holds a string resource id that getTitle resolves through LocalizationManager
     * only when asked.
     */
    public enum TimeClockStatus {
        ClockedIn(R.string.time_clock_status_clocked_in), ClockedOut(R.string.time_clock_status_clocked_out), OnBreak(R.string.time_clock_status_on_break);

        private final int mTitleRes;

        TimeClockStatus(int titleRes) {
            mTitleRes = titleRes;
        }

        public String getTitle() {
            return LocalizationManager.getString(mTitleRes);
        }
    }

    /**
     * Returns null when the session has no user id set.
     */
    public static DBEmployee getCurrentUser() {
        Integer userId = UserSession.getInstance().getCurrentUserId();
        return userId == null ? null : findById(DBEmployee.class, userId);
    }

    /**
     * Logs the user before clearing the session id, since getCurrentUser returns null afterwards.
     */
    public static void logout() {
        LogManager.log("Employee logged out: %s", getCurrentUser());
        UserSession.getInstance().setCurrentUserId(null);
    }

    /**
     * False when nobody is logged in.
     */
    public static boolean hasPermissionForCurrentUser(int permission) {
        DBEmployee user = getCurrentUser();
        return user != null && user.hasPermission(permission);
    }

    /**
     * Base query for live, active staff; callers chain further and() clauses onto it.
     */
    private static From activeEmployees() {
        return new Select().from(DBEmployee.class).where("isDeleted = 0 AND isActive = 1");
    }

    /**
     * Inactive employees are included here; only deleted rows are dropped.
     */
    public static List<DBEmployee> getAllEmployees() {
        return new Select().from(DBEmployee.class).where("isDeleted = 0").orderBy("fullName COLLATE NOCASE").execute();
    }

    public static List<DBEmployee> getSalesPersons() {
        return activeEmployees().and("isSalesPerson = 1").orderBy("fullName COLLATE NOCASE").execute();
    }

    /**
     * Limits active service providers to those with at least one non-deleted DBEmployeeService
     * row.
     */
    public static List<DBEmployee> getSalesPersonsWithServices() {
        return activeEmployees()
                .and("isServiceProvider = 1 AND id IN (SELECT employeeId FROM DBEmployeeService WHERE isDeleted = 0)")
                .orderBy("fullName COLLATE NOCASE")
                .execute();
    }

    /** Service providers of a booking group (all when none), only those scheduled within the dates when asked. */
    public static List<DBEmployee> getSalesPersons(java.util.Date minDate, java.util.Date maxDate, DBBookingGroups group, boolean onlyScheduled) {
        From query = activeEmployees().and("isServiceProvider = 1");
        if (group != null) {
            // Keeps employees mapped to the group through live DBBookingGroupEmployeeMap rows.
            query.and("id IN (SELECT employeeId FROM DBBookingGroupEmployeeMap WHERE bookingGroupId = ? AND isDeleted = 0)", group.id);
        }
        // The schedule filter needs both dates; with either missing it is skipped even when
        // onlyScheduled is true.
        if (onlyScheduled && minDate != null && maxDate != null) {
            // Overlap test on epoch milliseconds: a schedule counts when it starts before maxDate
            // and ends after minDate, so a 9:00 to 17:00 shift overlaps a 16:00 to 18:00 window;
            // end is quoted because it is an SQL keyword.
            query.and("id IN (SELECT employeeId FROM DBEmployeeSchedule WHERE isDeleted = 0 AND start < ? AND \"end\" > ?)",
                    maxDate.getTime(), minDate.getTime());
        }
        return query.orderBy("fullName COLLATE NOCASE").execute();
    }

    /**
     * Returns the selection clause as text, matching live, active employees who use the time
     * clock, for callers that build their own query.
     */
    public static String timeClockEmployeesSelection() {
        return "isDeleted = 0 AND isActive = 1 AND useTimeClock = 1";
    }

    /**
     * Admins short-circuit to true; otherwise the number is compared as text against each trimmed
     * comma-separated entry, so "3, 12" grants 3 and 12 but not 1 or 2.
     */
    public boolean hasPermission(int permission) {
        if (isCompanyAdmin) {
            return true;
        }
        if (TextUtils.isEmpty(permissions)) {
            return false;
        }
        for (String value : permissions.split(",")) {
            if (value.trim().equals(String.valueOf(permission))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null first name becomes empty; first Ann and last Lee give "Ann L.", and with no last name
     * the result is just "Ann".
     */
    public String getFirstNameWithLastInitial() {
        String first = firstName == null ? "" : firstName;
        return TextUtils.isEmpty(lastName) ? first : String.format("%s %s.", first, lastName.substring(0, 1));
    }

    /**
     * Null for an employee without an id; otherwise the live clock row with the latest
     * clockInTime.
     */
    public DBTimeClock getLastTimeClock() {
        return id == null ? null : new Select().from(DBTimeClock.class)
                .where("employeeId = ? AND isDeleted = 0", id)
                .orderBy("clockInTime DESC")
                .executeSingle();
    }

    /**
     * An open latest row counts as clocked in, which also holds while that row is a break.
     */
    public boolean isClockedIn() {
        DBTimeClock timeClock = getLastTimeClock();
        return timeClock != null && timeClock.clockOutTime == null;
    }

    /**
     * No latest row or a closed one gives ClockedOut; an open row gives OnBreak when flagged as a
     * break, else ClockedIn.
     */
    public TimeClockStatus getTimeClockStatus() {
        DBTimeClock timeClock = getLastTimeClock();
        if (timeClock == null || timeClock.clockOutTime != null) {
            return TimeClockStatus.ClockedOut;
        }
        return timeClock.isBreak ? TimeClockStatus.OnBreak : TimeClockStatus.ClockedIn;
    }

    @Override
    public String toString() {
        return fullName;
    }
}
