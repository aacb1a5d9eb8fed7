/*
 * Customer note type rows listed by name, with lookups for the default type and for the type used
 * for bookings.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBCustomerNoteType", id = "_id")
public class DBCustomerNoteType extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String name;
    @Column public boolean isAlert;
    @Column public boolean isDefault;
    @Column public boolean isBooking;

    public static List<DBCustomerNoteType> getNoteTypes() {
        return new Select().from(DBCustomerNoteType.class).where("isDeleted = 0").orderBy("name COLLATE NOCASE").execute();
    }

    public static DBCustomerNoteType getDefaultNoteType() {
        // Default types sort first, then the lowest id, so the lowest-id non-deleted type is
        // returned when none is marked default; null when there are no types.
        return new Select().from(DBCustomerNoteType.class).where("isDeleted = 0").orderBy("isDefault DESC, id").executeSingle();
    }

    public static DBCustomerNoteType getBookingNoteType() {
        DBCustomerNoteType type = new Select().from(DBCustomerNoteType.class).where("isDeleted = 0 AND isBooking = 1").executeSingle();
        // Falls back to the default type when no non-deleted type is marked for bookings.
        return type != null ? type : getDefaultNoteType();
    }

    @Override
    public String toString() {
        return name;
    }
}
