/*
 * Booking types with a name, a color string and a display order. retentionTypes lists the active,
 * undeleted ones in display order, getFirstRetentionType takes the first of them, and bookingColor
 * turns the stored color into an Android color int.
 */
package com.velmeren.DB.Models;

import android.graphics.Color;
import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.List;

@Table(name = "DBBookingRetentionType", id = "_id")
public class DBBookingRetentionType extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String bookingTypeName;
    @Column public String color;
    @Column public Integer displayOrder;
    @Column public boolean isActive;

    public static List<DBBookingRetentionType> retentionTypes() {
        return new Select().from(DBBookingRetentionType.class)
                .where("isDeleted = 0 AND isActive = 1")
                .orderBy("displayOrder, bookingTypeName COLLATE NOCASE")
                .execute();
    }

    public static DBBookingRetentionType getFirstRetentionType() {
        List<DBBookingRetentionType> types = retentionTypes();
        // Null when no active type exists.
        return types.isEmpty() ? null : types.get(0);
    }

    public int bookingColor() {
        try {
            // An empty color gives light gray. A missing '#' is added, so FF0000 is parsed as
            // #FF0000, and a string that parseColor rejects also falls back to light gray.
            return TextUtils.isEmpty(color) ? Color.LTGRAY : Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return Color.LTGRAY;
        }
    }

    @Override
    public String toString() {
        return bookingTypeName;
    }
}
