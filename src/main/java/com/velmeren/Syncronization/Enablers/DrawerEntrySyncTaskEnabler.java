package com.velmeren.Syncronization.Enablers;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.isskit.Synchronization.EntitiesPutTask;

/**
 * Drawer entries refer to their cash register by its server id, so they wait until no cash register
 * is left to upload.
 */
public class DrawerEntrySyncTaskEnabler implements EntitiesPutTask.SyncTaskEnabler {
    @Override
    public boolean isSyncTaskEnabled() {
        return !new Select().from(DBCashRegister.class).where("isInserted = 1").exists();
    }
}
