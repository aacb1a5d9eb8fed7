/*
 * Time windows attached to discounts, each with a day value and start and end times in
 * milliseconds, with lookups for a single discount or a batch of them.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.List;

@Table(name = "DBDiscountTimeRange", id = "_id")
public class DBDiscountTimeRange extends SyncableEntity {
    @Column public Integer discountId;
    @Column public Integer day;
    @Column public Long startTimeMilliseconds;
    @Column public Long endTimeMilliseconds;

    /**
     * Returns the non-deleted ranges whose discountId equals the discount's server id.
     */
    public static List<DBDiscountTimeRange> getForDiscount(DBDiscount discount) {
        return new Select().from(DBDiscountTimeRange.class)
                .where("discountId = ? AND isDeleted = 0", discount.id)
                .execute();
    }

    /**
     * Builds an id array the same length as the list, in list order, and fetches ranges for all
     * those discount ids in one query.
     */
    public static List<DBDiscountTimeRange> getForDiscounts(List<DBDiscount> discounts) {
        Object[] ids = new Object[discounts.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = discounts.get(i).id;
        }
        return queryForAllWithFieldIn(DBDiscountTimeRange.class, "discountId", ids).execute();
    }
}
