/*
 * Kiosk device entry for a company, keyed by a device id string, with a display name and an active
 * flag.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBKioskDevice", id = "_id")
public class DBKioskDevice extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String deviceId;
    @Column public String name;
    @Column public boolean isActive;
}
