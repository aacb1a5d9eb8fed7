/*
 * Booking group row with a company, a name and a display order; toString returns the name, which
 * is null when unset.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBBookingGroups", id = "_id")
public class DBBookingGroups extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String name;
    @Column public Integer displayOrder;

    @Override
    public String toString() {
        return name;
    }
}
