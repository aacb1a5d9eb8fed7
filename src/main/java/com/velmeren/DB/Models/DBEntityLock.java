/*
 * Lock rows keyed by an entity's mobile id and the id of the device holding the lock; an entity
 * counts as locked only when a live lock belongs to a different device.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.isskit.DB.SyncableEntity;
import java.sql.Date;

@Table(name = "DBEntityLock", id = "_id")
public class DBEntityLock extends SyncableEntity {
    @Column public Long entityMid;
    @Column public String deviceId;
    @Column public Date lockedOn;

    /**
     * Returns a single live lock row for the mobile id, or null.
     */
    public static DBEntityLock getLockInfoForEntity(Long entityMobileId) {
        return new Select().from(DBEntityLock.class).where("entityMid = ? AND isDeleted = 0", entityMobileId).executeSingle();
    }

    /**
     * A lock held by this device does not block it.
     */
    public static boolean isEntityLocked(Long entityMobileId) {
        DBEntityLock lock = getLockInfoForEntity(entityMobileId);
        return lock != null && !lock.isOwnedByThisDevice();
    }

    /**
     * A lock with no device id is treated as held by another device.
     */
    public boolean isOwnedByThisDevice() {
        return deviceId != null && deviceId.equals(ICDevice.getDeviceId());
    }
}
