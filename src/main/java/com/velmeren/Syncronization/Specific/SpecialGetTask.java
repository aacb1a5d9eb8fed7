package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

/**
 * Gets the entities that its params name, whatever their version: the table version is neither
 * sent nor kept. A callback set by a subclass gets the processed entities, or the error.
 */
public class SpecialGetTask extends StandardGetTask {
    private static final String VERSION_PARAM = "version";

    private Callback mCallback;

    public SpecialGetTask(int method, String resource, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(method, resource, params, entityClass);
    }

    protected Callback getCallback() {
        return mCallback;
    }

    protected void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected void performHttpRequest() {
        getParams().remove(VERSION_PARAM);
        super.performHttpRequest();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mCallback != null) {
            mCallback.onSuccess(getProcessedEntities());
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);
        if (mCallback != null) {
            mCallback.onError(e);
        }
    }
}
