/*
 * Row of the DBBookingGroupEmployeeMap table that pairs a booking group id with an employee id.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBBookingGroupEmployeeMap", id = "_id")
public class DBBookingGroupEmployeeMap extends SyncableEntity {
    @Column public Integer bookingGroupId;
    @Column public Integer employeeId;
}
