/*
 * Row that pairs an advertisement id with a category code, one pair per row of the
 * DBAdvertisementCategoryMap table.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBAdvertisementCategoryMap", id = "_id")
public class DBAdvertisementCategoryMap extends SyncableEntity {
    @Column public Integer advertisementId;
    @Column public String categoryCode;
}
