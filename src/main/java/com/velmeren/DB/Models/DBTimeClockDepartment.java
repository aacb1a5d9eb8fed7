/*
 * Names a time clock department within a company.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBTimeClockDepartment", id = "_id")
public class DBTimeClockDepartment extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String name;
}
