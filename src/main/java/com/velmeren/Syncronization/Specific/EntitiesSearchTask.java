/*
 * Runs an entity search as a special get. If a completion event name was set, it broadcasts an
 * intent with that action after the usual finish notification.
 */
package com.velmeren.Syncronization.Specific;

import android.content.Intent;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;

import java.util.Map;

public class EntitiesSearchTask extends SpecialGetTask {
    private String mOnCompletionEventName;

    public EntitiesSearchTask(String resource, Map<String, Object> searchParams, Class<? extends SyncableEntity> entityClass) {
        super(1, resource, searchParams, entityClass);
    }

    /**
     * Takes effect only if set before the task finishes, and null turns the broadcast off.
     */
    public void setOnCompletionEventName(String eventName) {
        mOnCompletionEventName = eventName;
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mOnCompletionEventName != null) {
            BroadcastManager.sendBroadcast(new Intent(mOnCompletionEventName));
        }
    }
}
