package com.velmeren.Syncronization.Specific.Orders;

import com.activeandroid.ActiveAndroid;
import com.velmeren.isskit.DB.SyncableEntity;

/**
 * Puts the entities that belong to an order and, when they name one, to an order item: both must
 * be known to the server.
 */
public class OrderAndOrderItemChildPutTask extends OrderChildPutTask {
    public OrderAndOrderItemChildPutTask(String resource, Class<? extends SyncableEntity> entityClass) {
        super(resource, entityClass);
    }

    @Override
    protected void assignParentIds() {
        super.assignParentIds();
        String table = getTableName();
        ActiveAndroid.getDatabase().execSQL("UPDATE " + table + " SET " +
                "orderItemId = (SELECT I.id FROM DBOrderItem AS I WHERE I.mobileId = " + table + ".orderItemMobileId) " +
                "WHERE orderItemId IS NULL AND orderItemMobileId IS NOT NULL");
    }

    @Override
    protected String getReadyCondition() {
        return super.getReadyCondition() + " AND (orderItemMobileId IS NULL OR orderItemId IS NOT NULL)";
    }
}
