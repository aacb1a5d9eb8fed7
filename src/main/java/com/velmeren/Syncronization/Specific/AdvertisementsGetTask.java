package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

/**
 * Advertisements only decorate the displays: a failure does not hold up the sync.
 */
public class AdvertisementsGetTask extends StandardGetTask {
    public AdvertisementsGetTask(String resource, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(resource, params, entityClass);
    }

    @Override
    public boolean allowToSkip() {
        return true;
    }
}
