/*
 * Stores a restaurant table or similar object in a section, with its capacity, a status and a link
 * to the order at it by server id and mobile id.
 */
package com.velmeren.DB.Models.Restaurant;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.List;

@Table(name = "DBRestaurantObject", id = "_id")
public class DBRestaurantObject extends SyncableEntity {
    @Column public Integer companyId;
    @Column public Integer sectionId;
    @Column public String name;
    @Column public Integer capacity;
    @Column public Integer status;
    @Column public Integer orderId;
    @Column public Long orderMobileId;

    /**
     * status stores the ordinal, so Available is 0, Occupied is 1 and Reserved is 2; reordering
     * the constants changes the stored meaning.
     */
    public enum Status {
        Available, Occupied, Reserved
    }

    /**
     * Matches on the order's mobile id, and also on its server id when it has one. The order must
     * be non-null, and several objects can share one order.
     */
    public static List<DBRestaurantObject> findAllWithOrder(DBOrder order) {
        From query = new Select().from(DBRestaurantObject.class).where("isDeleted = 0");
        if (order.id != null) {
            query.and("(orderMobileId = ? OR orderId = ?)", order.mobileId, order.id);
        } else {
            query.and("orderMobileId = ?", order.mobileId);
        }
        return query.execute();
    }

    public void setOrder(DBOrder order) {
        orderId = order == null ? null : order.id;
        orderMobileId = order == null ? null : order.mobileId;
    }

    /**
     * Null or out-of-range values read as Available, so a stored 5 gives Available instead of
     * throwing.
     */
    public Status getStatus() {
        return status == null || status < 0 || status >= Status.values().length ? Status.Available : Status.values()[status];
    }

    /**
     * Stores the ordinal; newStatus must be non-null.
     */
    public void setStatus(Status newStatus) {
        status = newStatus.ordinal();
    }

    @Override
    public String toString() {
        return name;
    }
}
