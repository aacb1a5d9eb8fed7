/*
 * Country rows synced from the server, read as one list for pickers and checked for North American
 * codes.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.List;

@Table(name = "DBCountry", id = "_id")
public class DBCountry extends SyncableEntity {
    @Column public String name;
    @Column public String code;
    @Column public Integer displayOrder;

    public static List<DBCountry> getCountries() {
        // Deleted rows are left out; rows sort by displayOrder, then by name ignoring case.
        return new Select().from(DBCountry.class).where("isDeleted = 0").orderBy("displayOrder, name COLLATE NOCASE").execute();
    }

    public boolean isUsaOrCanada() {
        // Accepts the two- and three-letter codes for either country in any case; a null code
        // matches none.
        return "US".equalsIgnoreCase(code) || "USA".equalsIgnoreCase(code) || "CA".equalsIgnoreCase(code) || "CAN".equalsIgnoreCase(code);
    }

    @Override
    public String toString() {
        return name;
    }
}
