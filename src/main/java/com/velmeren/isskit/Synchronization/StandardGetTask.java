/*
 * Downloads every page of one entity class and stores the entities locally. Execute resets the
 * paging state and sends page 0, plus the locally stored table version when one exists. The base
 * class imports each response in a background transaction. The main-thread step then reports the
 * page and either requests the next page or, after the last one, saves the version the server
 * sent, broadcasts a change if any entity arrived, and finishes. Entities from all pages build up
 * in one list that callers can read afterwards.
 */
package com.velmeren.isskit.Synchronization;

import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardGetTask extends EntitySyncTask {
    private static final String PAGE_PARAM = "page";
    private static final String VERSION_PARAM = "version";
    private static final String PAGE_COUNT_NODE = "pageCount";

    private final List<SyncableEntity> mProcessedEntities = new ArrayList<>();
    /**
     * Holds only the entities from the latest page and hands them to onImportedObtainedEntities
     * after the transaction; it is transient, so Java serialization skips it.
     */
    private transient List<? extends SyncableEntity> mLastImportedEntities = new ArrayList<>();
    private int mPage;
    /**
     * Counts as one page until a response says otherwise.
     */
    private int mPageCount = 1;
    /**
     * Stays null until a response carries a version. It is stored only after the last page has
     * been processed, so a run that stops midway leaves the local version as it was.
     */
    private Long mReceivedVersion;

    public StandardGetTask(String resource, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        this(0, resource, params, entityClass);
    }

    public StandardGetTask(int method, String resource, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        // Scenarios share one params map between their tasks, so each task keeps its own copy
        super(method, resource, params == null ? new HashMap<String, Object>() : new HashMap<>(params), entityClass);
    }

    public List<SyncableEntity> getProcessedEntities() {
        return mProcessedEntities;
    }

    public int getObjectsReceivedCount() {
        return mProcessedEntities.size();
    }

    public List<Integer> getObtainedEntitiesIds() {
        List<Integer> ids = new ArrayList<>();
        for (SyncableEntity entity : mProcessedEntities) {
            // Entities without an id are left out.
            if (entity.id != null) {
                ids.add(entity.id);
            }
        }
        return ids;
    }

    @Override
    public void execute() {
        // Clears the state left by a previous run so the same task can execute again.
        mPage = 0;
        mPageCount = 1;
        mReceivedVersion = null;
        mProcessedEntities.clear();
        getParams().put(PAGE_PARAM, mPage);
        Long version = DBTableVersion.getVersionForEntity(getEntityClass());
        if (version != null) {
            getParams().put(VERSION_PARAM, version);
        }
        super.execute();
    }

    protected boolean isLastPageProcessed() {
        // mPage is zero-based. With mPageCount 3, pages 0 and 1 return false and page 2 returns
        // true; a page count of 0 or 1 ends after page 0.
        return mPage + 1 >= mPageCount;
    }

    protected void requestNextPage() {
        mPage++;
        getParams().put(PAGE_PARAM, mPage);
        // Reuses the same params map with only the page changed, so any version parameter stays
        // the same on every page.
        performHttpRequest();
    }

    protected List<? extends SyncableEntity> replaceEntitiesFromArray(JSONArray array)
            throws JSONException, IllegalAccessException, ParseException, InstantiationException {
        return replaceEntitiesFromArray(getEntityClass(), array);
    }

    protected void processJsonInBackgroundDbTransaction(JSONObject json)
            throws ParseException, InstantiationException, JSONException, IllegalAccessException {
        JSONArray data = json.optJSONArray(NODE_DATA);
        // A response without a data array counts as an empty page, but it still updates the page
        // count and the version.
        List<? extends SyncableEntity> entities = data == null ? new ArrayList<SyncableEntity>() : replaceEntitiesFromArray(data);
        mProcessedEntities.addAll(entities);
        mLastImportedEntities = entities;
        // Any page may change the page count; a missing value means one page, which ends the
        // download.
        mPageCount = json.optInt(PAGE_COUNT_NODE, 1);
        if (json.has(VERSION_PARAM)) {
            mReceivedVersion = json.getLong(VERSION_PARAM);
        }
    }

    protected void onReceivedJsonDidProcess(JSONObject json) {
        onImportedObtainedEntities(mLastImportedEntities);
        notifyListenerOfPageChanged(mPage, mPageCount);
        if (!isLastPageProcessed()) {
            requestNextPage();
            return;
        }
        if (mReceivedVersion != null) {
            DBTableVersion.setVersionForEntity(getEntityClass(), mReceivedVersion);
        }
        onEntitiesProcessed();
        finalizeTask();
    }

    protected void onImportedObtainedEntities(List<? extends SyncableEntity> importedEntities) { }

    /**
     * Broadcasts only if at least one entity arrived across all pages.
     */
    protected void onEntitiesProcessed() {
        if (!mProcessedEntities.isEmpty()) {
            BroadcastManager.broadcastEntityChanges(getEntityClass());
        }
    }
}
