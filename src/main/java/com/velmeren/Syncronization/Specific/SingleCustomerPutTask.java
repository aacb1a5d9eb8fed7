/*
 * Pushes one given customer to the server instead of querying the table. The insert and update
 * queries each return that customer only if its isInserted or isUpdated flag is set. A customer
 * with both flags appears in both lists, and one with neither yields nothing to send. Finish and
 * error are passed on to the OnFinishListener.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.EntitiesPutTask;

import java.util.ArrayList;
import java.util.List;

public class SingleCustomerPutTask extends EntitiesPutTask {

    public interface OnFinishListener {
        void onCustomerSyncFinish(boolean isSuccess, String messageKey);
    }

    private final DBCustomer mCustomer;
    private final OnFinishListener mOnFinishListener;

    public SingleCustomerPutTask(DBCustomer customer, OnFinishListener onFinishListener) {
        super("v2/customers", DBCustomer.class);
        mOnFinishListener = onFinishListener;
        mCustomer = customer;
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToInsert() {
        List<SyncableEntity> entities = new ArrayList<>();
        // A null customer gives an empty list.
        if (mCustomer != null && mCustomer.isInserted) {
            entities.add(mCustomer);
        }
        return entities;
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToUpdate() {
        List<SyncableEntity> entities = new ArrayList<>();
        if (mCustomer != null && mCustomer.isUpdated) {
            entities.add(mCustomer);
        }
        return entities;
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();

        if (mOnFinishListener != null) {
            // Finish always reports success with no message key.
            mOnFinishListener.onCustomerSyncFinish(true, null);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);

        if (mOnFinishListener != null) {
            // The exception's message is passed on as the messageKey.
            mOnFinishListener.onCustomerSyncFinish(false, e.getMessage());
        }
    }
}
