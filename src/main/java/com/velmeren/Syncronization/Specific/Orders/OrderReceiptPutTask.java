package com.velmeren.Syncronization.Specific.Orders;

import com.velmeren.isskit.DB.SyncableEntity;

/**
 * Puts the receipts (email, SMS) asked for the uploaded orders; the server sends them.
 */
public class OrderReceiptPutTask extends OrderChildPutTask {
    public OrderReceiptPutTask(String resource, Class<? extends SyncableEntity> entityClass) {
        super(resource, entityClass);
    }

    @Override
    public boolean allowToSkip() {
        return true;
    }
}
