/*
 * Persisted partner record with a process-wide cache. currentPartner loads the first non-deleted
 * row once and keeps it in a static field until clearCurrentPartnerCache resets it. Later reads
 * skip the database, so a changed partner row is seen only after the cache is cleared.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBPartner", id = "_id")
public class DBPartner extends SyncableEntity {
    @Column public String name;
    @Column public boolean isWhiteLabel;
    @Column public boolean isGolfFeaturesEnabled;

    private static DBPartner sCurrentPartner;

    public static synchronized DBPartner currentPartner() {
        // When the query finds no row the field stays null, so every call queries again until a
        // row exists.
        if (sCurrentPartner == null) {
            sCurrentPartner = new Select().from(DBPartner.class).where("isDeleted = 0").executeSingle();
        }
        return sCurrentPartner;
    }

    public static synchronized void clearCurrentPartnerCache() {
        sCurrentPartner = null;
    }

    public static boolean isInfoAvailable() {
        return currentPartner() != null;
    }
}
