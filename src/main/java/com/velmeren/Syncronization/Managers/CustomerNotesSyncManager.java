/*
 * A Kotlin-style companion singleton owns one SyncManager for customer notes. Each call builds a
 * scenario that uploads pending notes and, for a synced customer, downloads that customer's notes.
 * The call then stops the shared manager and queues the new scenario on it. The callback follows
 * the download when there is one, or fires at once when there is not.
 */
package com.velmeren.Syncronization.Managers;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.Syncronization.Specific.SpecialGetTask;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Synchronization.StandardPutTask;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;

import java.util.Collections;
import java.util.HashMap;

import kotlin.Unit;

/**
 * Brings one customer's notes (and so its alerts) up to date: the notes written on this device go
 * up, then the customer's notes come down. Runs on its own sync manager, which screens stop when
 * they close.
 */
public class CustomerNotesSyncManager {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        /**
         * Shared by every call to syncCustomerAlerts.
         */
        private final SyncManager mCustomerNotesSyncManager = new SyncManager();

        private Companion() { }

        public SyncManager getCustomerNotesSyncManager() {
            return mCustomerNotesSyncManager;
        }

        public void syncCustomerAlerts(final DBCustomer customer, final Callback<Unit> callback) {
            SyncScenario scenario = new SyncScenario();
            scenario.addTask(new StandardPutTask("customer/notes", DBCustomerNote.class));
            // The download is keyed by the customer's id, so it is added only for a synced
            // customer.
            if (customer.isSynced()) {
                scenario.addTask(new SpecialGetTask(1, "customer/notes/specific", new HashMap<String, Object>(), DBCustomerNote.class) {
                    @Override
                    protected String getRequestBody() {
                        // The body is the id as a one-element list; for example, id 42 gives
                        // "[42]".
                        return Collections.singletonList(customer.id).toString();
                    }

                    @Override
                    protected void notifyListenerOfFinish() {
                        // The callback is told after the base notification, on success and on
                        // error alike.
                        super.notifyListenerOfFinish();
                        callback.onSuccess(Unit.INSTANCE);
                    }

                    @Override
                    protected void notifyListenerOfError(Exception e) {
                        super.notifyListenerOfError(e);
                        callback.onError(e);
                    }
                });
            }
            mCustomerNotesSyncManager.stop();
            mCustomerNotesSyncManager.addSyncScenario(scenario);
            // With no download to wait for, the callback succeeds at once, without waiting for the
            // queued upload.
            if (!customer.isSynced()) {
                callback.onSuccess(Unit.INSTANCE);
            }
        }
    }
}
