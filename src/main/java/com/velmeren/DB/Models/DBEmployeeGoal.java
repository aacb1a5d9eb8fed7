/*
 * Goal for one employee within a company: a goal type code and a target amount over a start and
 * end date.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;
import java.sql.Date;

@Table(name = "DBEmployeeGoal", id = "_id")
public class DBEmployeeGoal extends SyncableEntity {
    @Column public Integer companyId;
    @Column public Integer employeeId;
    @Column public Integer goalType;
    @Column public double amount;
    @Column public Date startDate;
    @Column public Date endDate;
}
