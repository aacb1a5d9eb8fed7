/*
 * Promotion rows with up to three slide image URLs and an optional date window.
 * currentPromoCampaigns queries active, undeleted rows of advertisementType 2, newest first, and
 * keeps those whose window covers the current moment.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

@Table(name = "DBAdvertisements", id = "_id")
public class DBAdvertisements extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String name;
    @Column public String sku;
    @Column public Integer advertisementType;
    @Column public boolean isActive;
    @Column public String slideImageUrl1;
    @Column public String slideImageUrl2;
    @Column public String slideImageUrl3;
    @Column public Date startDate;
    @Column public Date endDate;
    @Column public Date createdDate;

    /**
     * The date filter runs in Java after the query, on each row in created order, so the result
     * keeps that order.
     */
    public static List<DBAdvertisements> currentPromoCampaigns() {
        List<DBAdvertisements> result = new ArrayList<>();
        List<DBAdvertisements> campaigns = new Select().from(DBAdvertisements.class)
                .where("isDeleted = 0 AND isActive = 1 AND advertisementType = ?", 2)
                .orderBy("createdDate DESC")
                .execute();
        for (DBAdvertisements campaign : campaigns) {
            if (campaign.isActualForThisMoment()) {
                result.add(campaign);
            }
        }
        return result;
    }

    public boolean isActualForThisMoment() {
        long now = System.currentTimeMillis();
        // A null start or end leaves that side open, and both ends are inclusive, so an ad that
        // ends exactly now still counts.
        return (startDate == null || startDate.getTime() <= now) && (endDate == null || endDate.getTime() >= now);
    }
}
