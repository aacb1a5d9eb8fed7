/*
 * Picks the entities to upload by flags in the entity's table. Rows marked inserted are sent as
 * inserts, and rows marked updated but not inserted are sent as updates, so a row with both flags
 * is sent only once.
 */
package com.velmeren.isskit.Synchronization;

import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

public class StandardPutTask extends EntitiesPutTask {
    public StandardPutTask(String resource, Class<? extends SyncableEntity> entityClass) {
        super(resource, entityClass);
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToInsert() {
        return new Select().from(getEntityClass()).where("isInserted = 1").execute();
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToUpdate() {
        return new Select().from(getEntityClass()).where("isUpdated = 1 AND isInserted = 0").execute();
    }
}
