package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

/**
 * Gets the entities that its params name, whatever their version: the table version is neither
 * sent nor kept.
 */
public class SpecialGetTask extends StandardGetTask {
    private static final String VERSION_PARAM = "version";

    public SpecialGetTask(int method, String resource, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(method, resource, params, entityClass);
    }

    @Override
    protected void performHttpRequest() {
        getParams().remove(VERSION_PARAM);
        super.performHttpRequest();
    }
}
