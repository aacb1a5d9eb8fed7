/*
 * Holds a company's time clock options: whether a PIN is required and whether breaks are allowed.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBTimeClockSettings", id = "_id")
public class DBTimeClockSettings extends SyncableEntity {
    @Column public Integer companyId;
    @Column public boolean requirePin;
    @Column public boolean allowBreaks;
}
