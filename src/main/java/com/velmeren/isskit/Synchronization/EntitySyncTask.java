/*
 * Base for tasks that exchange one entity class with the server. Once a valid JSON response
 * arrives, the subclass's processing step runs on a new background thread inside an ActiveAndroid
 * database transaction. The follow-up step, or the error handling, is then posted back to the main
 * thread.
 */
package com.velmeren.isskit.Synchronization;

import com.activeandroid.ActiveAndroid;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.Map;

public abstract class EntitySyncTask extends AuthenticatedJsonTask {
    private final Class<? extends SyncableEntity> mEntityClass;

    public EntitySyncTask(int method, String resource, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(method, resource, params);
        mEntityClass = entityClass;
    }

    public Class<? extends SyncableEntity> getEntityClass() {
        return mEntityClass;
    }

    @Override
    protected void onReceivedValidJson(final JSONObject json) {
        // A new thread is started for each response, and its name includes the resource.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ActiveAndroid.beginTransaction();
                    try {
                        // The transaction is marked successful only if processing returns
                        // normally; otherwise endTransaction discards every change made for this
                        // response.
                        processJsonInBackgroundDbTransaction(json);
                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                    // Runs only after the transaction has ended, so the main-thread step sees
                    // committed data.
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            onReceivedJsonDidProcess(json);
                        }
                    });
                } catch (final Exception e) {
                    // Any exception thrown by processing or by the transaction calls reaches
                    // onError on the main thread, and onReceivedJsonDidProcess is not called.
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            onError(e);
                        }
                    });
                }
            }
        }, "Sync " + getResource()).start();
    }

    /**
     * Runs on the background thread inside the transaction, and throwing rolls back all of its
     * writes.
     */
    protected abstract void processJsonInBackgroundDbTransaction(JSONObject json)
            throws ParseException, InstantiationException, JSONException, IllegalAccessException;

    protected abstract void onReceivedJsonDidProcess(JSONObject json);
}
