package com.velmeren.Syncronization.Specific;

import com.velmeren.Syncronization.Specific.Orders.OrderChildPutTask;
import com.velmeren.isskit.DB.SyncableEntity;

/**
 * Puts the tips of the uploaded orders once the payment each tip was left on is uploaded too.
 */
public class TipsPutTask extends OrderChildPutTask {
    public TipsPutTask(String resource, Class<? extends SyncableEntity> entityClass) {
        super(resource, entityClass);
    }

    @Override
    protected String getReadyCondition() {
        return super.getReadyCondition() + " AND (paymentMobileId IS NULL OR paymentMobileId IN " +
                "(SELECT mobileId FROM DBPayment WHERE id IS NOT NULL))";
    }
}
