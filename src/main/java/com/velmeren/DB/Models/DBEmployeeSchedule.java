/*
 * Maps an employee's shift, with its lunch start and end, to a local ActiveAndroid table and
 * offers three queries over it. Each query keeps only rows with isDeleted = 0 whose companyId is
 * the current company from UserSession. Each compares stored dates against epoch milliseconds from
 * getTime(). Two queries return lists of shifts whose start falls in a half-open range; the third
 * returns an unexecuted builder.
 */
package com.velmeren.DB.Models;

import android.provider.BaseColumns;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

@Table(name = "DBEmployeeSchedule", id = BaseColumns._ID)
public class DBEmployeeSchedule extends SyncableEntity {
    @Column
    public Integer employeeId;
    @Column
    public Integer companyId;
    @Column
    public Date start;
    @Column
    public Date startLunch;
    @Column
    public Date end;
    @Column
    public Date endLunch;
    @Column
    public Date createdDt;
    @Column
    public String by;

    /**
     * Returns all non-deleted schedules of the current company starting between the beginning and the end of today
     * @return A list of schedule entities
     */
    public static List<DBEmployeeSchedule> schedulesForToday() {
        // The range is [beginning of today, end of today), with the start inclusive and the end
        // exclusive, so a shift starting exactly at the endOfDay value is left out.
        java.util.Date now = DateUtil.now();
        java.util.Date from = DateUtil.beginningOfDay(now);
        java.util.Date to = DateUtil.endOfDay(now);

        return new Select()
                .from(DBEmployeeSchedule.class)
                .where("DBEmployeeSchedule.isDeleted = 0")
                .and("DBEmployeeSchedule.companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("DBEmployeeSchedule.start >= ?", from.getTime())
                .and("DBEmployeeSchedule.start < ?", to.getTime())
                .execute();
    }

    public static List<DBEmployeeSchedule> schedulesStartInRange(java.util.Date from, java.util.Date to) {
        // A null bound yields a new empty list without querying, so callers can always iterate the
        // result.
        if (from == null || to == null) {
            return new ArrayList<>();
        }

        return new Select()
                .from(DBEmployeeSchedule.class)
                .where("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("start >= ?", from.getTime())
                .and("start < ?", to.getTime())
                .execute();
    }

    /**
     * Matches shifts covering the instant: start at or before it and end strictly after it, so a
     * shift ending exactly at date is excluded. Callers must execute the returned builder
     * themselves.
     */
    public static From getAllWorkingAtDateSelection(java.util.Date date){
        return new Select()
                .from(DBEmployeeSchedule.class)
                .where("DBEmployeeSchedule.isDeleted = 0")
                .and("DBEmployeeSchedule.companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("DBEmployeeSchedule.start <= ?", date.getTime())
                .and("DBEmployeeSchedule.end > ?", date.getTime());
    }
}
