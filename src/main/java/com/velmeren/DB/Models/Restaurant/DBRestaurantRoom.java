/*
 * An ActiveAndroid table row for a room, extending SyncableEntity, holding a company id, a name
 * and a display order number.
 */
package com.velmeren.DB.Models.Restaurant;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBRestaurantRoom", id = "_id")
public class DBRestaurantRoom extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String name;
    @Column public Integer displayOrder;
}
