package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.DB.SyncableEntity;

import java.util.Map;

/**
 * Gets every entity of the date range (and customer) that its params give, changed or not.
 */
public class BookingRefreshGetTask extends SpecialGetTask {
    public BookingRefreshGetTask(String resource, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(0, resource, params, entityClass);
    }
}
