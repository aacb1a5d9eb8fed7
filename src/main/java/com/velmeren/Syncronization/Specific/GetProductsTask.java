/*
 * Runs a standard get for the given resource and entity class, adding no behaviour of its own to
 * the base task.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

public class GetProductsTask extends StandardGetTask {
    public GetProductsTask(String resource, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(resource, params, entityClass);
    }
}
