/*
 * Base for rows owned by an order, keeping the order's server id and mobile id plus a cached order
 * object.
 */
package com.velmeren.DB.Models.Derivatives;

import com.activeandroid.annotation.Column;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.isskit.DB.SyncableEntity;

public abstract class OrderChildObject extends SyncableEntity {
    @Column public Integer orderId;
    @Column public Long orderMobileId;

    private DBOrder mOrder;

    /**
     * Loads and caches the order on first use. Assigning orderId or orderMobileId directly later
     * does not refresh a cached order; only setOrder replaces it.
     */
    public DBOrder getOrder() {
        if (mOrder == null) {
            mOrder = findByIdOrMobileId(DBOrder.class, orderId, orderMobileId);
        }
        return mOrder;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
        orderId = order == null ? null : order.id;
        orderMobileId = order == null ? null : order.mobileId;
    }

    /** A child made on this device is sent after its order, by its own put task. */
    @Override
    public boolean saveWithoutRelations() {
        // When neither isSaved nor isSynced holds, isInserted is set to true before delegating;
        // otherwise the flag is left unchanged.
        if (!isSaved() && !isSynced()) {
            isInserted = true;
        }
        return super.saveWithoutRelations();
    }
}
