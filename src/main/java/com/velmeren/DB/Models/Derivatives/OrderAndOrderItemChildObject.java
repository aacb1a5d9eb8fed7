/*
 * Adds an order item link to an order child object, kept as a server id, a mobile id and a cached
 * item.
 */
package com.velmeren.DB.Models.Derivatives;

import com.activeandroid.annotation.Column;
import com.velmeren.DB.Models.DBOrderItem;

public abstract class OrderAndOrderItemChildObject extends OrderChildObject {
    @Column public Integer orderItemId;
    @Column public Long orderItemMobileId;

    private DBOrderItem mOrderItem;

    /**
     * Loads the item by id or mobile id on the first call and caches it. A null result is not
     * cached, so a miss repeats the lookup on the next call.
     */
    public DBOrderItem getOrderItem() {
        if (mOrderItem == null) {
            mOrderItem = findByIdOrMobileId(DBOrderItem.class, orderItemId, orderItemMobileId);
        }
        return mOrderItem;
    }

    /**
     * Sets the cache and both ids together; null clears all three.
     */
    public void setOrderItem(DBOrderItem orderItem) {
        mOrderItem = orderItem;
        orderItemId = orderItem == null ? null : orderItem.id;
        orderItemMobileId = orderItem == null ? null : orderItem.mobileId;
    }
}
