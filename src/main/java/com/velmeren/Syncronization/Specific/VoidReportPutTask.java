/*
 * Runs the standard put flow unchanged for whatever entity class and resource the caller passes
 * in.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardPutTask;

public class VoidReportPutTask extends StandardPutTask {
    public VoidReportPutTask(String resource, Class<? extends SyncableEntity> entityClass) {
        super(resource, entityClass);
    }
}
