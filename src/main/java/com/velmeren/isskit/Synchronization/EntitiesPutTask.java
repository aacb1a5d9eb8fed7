/*
 * Uploads the locally inserted and updated entities of one class in a single request. Execute
 * first asks every registered enabler and gathers the entities to send. If any enabler says no, or
 * nothing is pending, it reports start and finish at once without making a request. Otherwise the
 * list is sent as a JSON array body, and in a background transaction the response's data map is
 * passed to SyncableEntity.markAsSynced together with that same list.
 */
package com.velmeren.isskit.Synchronization;

import com.velmeren.isskit.DB.SyncableEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public abstract class EntitiesPutTask extends EntitySyncTask {
    public interface SyncTaskEnabler {
        boolean isSyncTaskEnabled();
    }

    private static final String MAP_NODE = "map";

    private final List<SyncTaskEnabler> mEnablers = new ArrayList<>();
    /**
     * Cache filled by getObjectsToSend. It is transient, so Java serialization skips it, and it is
     * cleared on reset and at the start of every execute so that each run queries the database
     * again.
     */
    private transient List<SyncableEntity> mObjectsToSend;

    public EntitiesPutTask(String resource, Class<? extends SyncableEntity> entityClass) {
        super(2, resource, null, entityClass);
    }

    protected abstract List<SyncableEntity> queryEntitiesToInsert();

    protected abstract List<SyncableEntity> queryEntitiesToUpdate();

    public void addEnabler(SyncTaskEnabler enabler) {
        mEnablers.add(enabler);
    }

    public List<SyncableEntity> getObjectsToSend() {
        if (mObjectsToSend == null) {
            // Inserted entities come first, then updated ones. The request body and markAsSynced
            // both read this same cached list, so their order matches.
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
            // Every enabler is called, even after one has returned false. The task stays enabled
            // only if all of them return true, and an empty enabler list leaves it enabled.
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

    protected void processJsonInBackgroundDbTransaction(JSONObject json)
            throws ParseException, InstantiationException, JSONException, IllegalAccessException {
        JSONObject data = json.optJSONObject(NODE_DATA);
        // If the data object or the map array is missing, markAsSynced receives null.
        SyncableEntity.markAsSynced(getEntityClass(), getObjectsToSend(), data == null ? null : data.optJSONArray(MAP_NODE));
    }

    protected void onReceivedJsonDidProcess(JSONObject json) {
        finalizeTask();
    }
}
