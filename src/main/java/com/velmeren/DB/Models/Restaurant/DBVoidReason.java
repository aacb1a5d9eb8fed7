/*
 * An ActiveAndroid row for a void reason, holding a company id, a name and an active flag.
 */
package com.velmeren.DB.Models.Restaurant;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBVoidReason", id = "_id")
public class DBVoidReason extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String name;
    @Column public boolean isActive;

    @Override
    public String toString() {
        return name;
    }
}
