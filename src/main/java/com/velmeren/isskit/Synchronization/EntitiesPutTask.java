package com.velmeren.isskit.Synchronization;

import com.activeandroid.ActiveAndroid;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public abstract class EntitiesPutTask extends AuthenticatedJsonTask {
    public interface SyncTaskEnabler {
        boolean isSyncTaskEnabled();
    }

    private static final String MAP_NODE = "map";

    private final Class<? extends SyncableEntity> mEntityClass;
    private final List<SyncTaskEnabler> mEnablers = new ArrayList<>();
    private transient List<SyncableEntity> mObjectsToSend;

    public EntitiesPutTask(String resource, Class<? extends SyncableEntity> entityClass) {
        super(2, resource, null);
        mEntityClass = entityClass;
    }

    public Class<? extends SyncableEntity> getEntityClass() {
        return mEntityClass;
    }

    protected abstract List<SyncableEntity> queryEntitiesToInsert();

    protected abstract List<SyncableEntity> queryEntitiesToUpdate();

    public void addEnabler(SyncTaskEnabler enabler) {
        mEnablers.add(enabler);
    }

    public List<SyncableEntity> getObjectsToSend() {
        if (mObjectsToSend == null) {
            List<SyncableEntity> objects = new ArrayList<>(queryEntitiesToInsert());
            objects.addAll(queryEntitiesToUpdate());
            mObjectsToSend = objects;
        }
        return mObjectsToSend;
    }

    @Override
    protected void reset() {
        super.reset();
        mObjectsToSend = null;
    }

    @Override
    public void execute() {
        mObjectsToSend = null;
        boolean enabled = true;
        for (SyncTaskEnabler enabler : mEnablers) {
            enabled &= enabler.isSyncTaskEnabled();
        }
        if (!enabled || getObjectsToSend().isEmpty()) {
            notifyListenerOfStart();
            notifyListenerOfFinish();
            return;
        }
        super.execute();
    }

    @Override
    protected String getRequestBody() {
        JSONArray array = new JSONArray();
        for (SyncableEntity entity : getObjectsToSend()) {
            array.put(new JSONObject(entity.toMapRepresentation()));
        }
        return array.toString();
    }

    @Override
    protected void onReceivedValidJson(final JSONObject json) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ActiveAndroid.beginTransaction();
                    try {
                        processJsonInBackgroundDbTransaction(json);
                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            onReceivedJsonDidProcess(json);
                        }
                    });
                } catch (final Exception e) {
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

    protected void processJsonInBackgroundDbTransaction(JSONObject json)
            throws ParseException, InstantiationException, JSONException, IllegalAccessException {
        JSONObject data = json.optJSONObject(NODE_DATA);
        SyncableEntity.markAsSynced(mEntityClass, getObjectsToSend(), data == null ? null : data.optJSONArray(MAP_NODE));
    }

    protected void onReceivedJsonDidProcess(JSONObject json) {
        finalizeTask();
    }
}
