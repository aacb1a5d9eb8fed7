package com.velmeren.Syncronization.Managers;

import com.velmeren.Helpers.Settings;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.isskit.Synchronization.SyncManager;

/**
 * Uploads booking changes as soon as they are made when the "sync walk-in and booking
 * immediately" setting is on; else they go up with the next sync.
 */
public final class WalkInAndBookingSyncManager {
    private WalkInAndBookingSyncManager() { }

    public static void uploadBookingChanges() {
        if (!Settings.getBool("SYNC_WALK_IN_BOOKING_IMMEDIATELY")) {
            return;
        }
        SyncManager.getInstance().addSyncScenario(ICSyncScenario.appointmentsRefreshUploadSyncScenario());
    }
}
