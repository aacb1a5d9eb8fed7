/*
 * Bookable resource rows per company; getResources lists the active, undeleted ones, and toString
 * gives the name.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.List;

@Table(name = "DBBookingResources", id = "_id")
public class DBBookingResources extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String name;
    @Column public boolean isActive;
    @Column public Integer displayOrder;

    /**
     * Sorted by displayOrder and then by name ignoring case; SQLite puts null displayOrder values
     * first.
     */
    public static List<DBBookingResources> getResources() {
        return new Select().from(DBBookingResources.class)
                .where("isDeleted = 0 AND isActive = 1")
                .orderBy("displayOrder, name COLLATE NOCASE")
                .execute();
    }

    @Override
    public String toString() {
        return name;
    }
}
