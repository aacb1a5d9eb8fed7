/*
 * Records one time clock entry for an employee in a department, with clock-in and clock-out times,
 * a break flag and notes.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;
import java.sql.Date;

@Table(name = "DBTimeClock", id = "_id")
public class DBTimeClock extends SyncableEntity {
    @Column public Integer companyId;
    @Column public Integer employeeId;
    @Column public Integer departmentId;
    @Column public Date clockInTime;
    @Column public Date clockOutTime;
    @Column public boolean isBreak;
    @Column public String notes;
}
