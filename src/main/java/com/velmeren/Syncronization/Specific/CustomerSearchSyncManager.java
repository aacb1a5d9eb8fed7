package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.Helpers.Callback;

import java.util.Map;

/**
 * Runs one customer search on its own, apart from the app's sync, so that the screen that asked
 * for it can abort it.
 */
public class CustomerSearchSyncManager {
    private final EntitiesSearchTask mSearchTask;

    private CustomerSearchSyncManager(EntitiesSearchTask searchTask) {
        mSearchTask = searchTask;
        mSearchTask.execute();
    }

    public static CustomerSearchSyncManager performCustomerSearch(Map<String, Object> searchParams, Callback callback) {
        return new CustomerSearchSyncManager(new CustomerSearchTask(searchParams, callback));
    }

    public static CustomerSearchSyncManager performExactCustomerSearch(Map<String, Object> searchParams, Callback callback) {
        return new CustomerSearchSyncManager(new CustomerSearchExactTask(searchParams, callback));
    }

    public void abort() {
        mSearchTask.setListener(null);
        mSearchTask.stop();
    }
}
