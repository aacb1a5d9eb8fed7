/*
 * An ActiveAndroid table row for a section, extending SyncableEntity, tied to a room by roomId,
 * with a name and display order.
 */
package com.velmeren.DB.Models.Restaurant;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBRestaurantSection", id = "_id")
public class DBRestaurantSection extends SyncableEntity {
    @Column public Integer roomId;
    @Column public String name;
    @Column public Integer displayOrder;
}
