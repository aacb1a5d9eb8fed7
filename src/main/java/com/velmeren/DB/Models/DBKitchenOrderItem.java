/*
 * Snapshot of an order item for kitchen display, linked by the order's and item's mobile ids and
 * copying its name, description, SKU, quantity, grouping flag and colours.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;
import java.sql.Date;

@Table(name = "DBKitchenOrderItem", id = "_id")
public class DBKitchenOrderItem extends SyncableEntity {
    @Column public Long orderMobileId;
    @Column public Long orderItemMobileId;
    @Column public String itemName;
    @Column public String itemDescription;
    @Column public String itemSku;
    @Column public double quantity;
    @Column public boolean canBeGrouped;
    @Column public Integer categoryColor;
    @Column public Integer productColor;
    @Column public Date createdOn;

    /**
     * Creation time as epoch milliseconds, or null when unset.
     */
    public Long getCreatedOn() {
        return createdOn == null ? null : createdOn.getTime();
    }

    /**
     * Boxes the primitive quantity, so the result is never null.
     */
    public Double getQuantity() {
        return quantity;
    }
}
