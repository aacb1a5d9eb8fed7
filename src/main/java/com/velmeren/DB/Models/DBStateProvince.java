/*
 * Stores a state or province under a country and lists them for one country in name order.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.ArrayList;
import java.util.List;

@Table(name = "DBStateProvince", id = "_id")
public class DBStateProvince extends SyncableEntity {
    @Column public Integer countryId;
    @Column public String name;
    @Column public String abbreviation;

    /**
     * A null country yields a new empty list without querying. Otherwise it returns rows not
     * marked deleted whose countryId equals the country's id, sorted by name ignoring case.
     */
    public static List<DBStateProvince> getStatesWithCountry(DBCountry country) {
        if (country == null) {
            return new ArrayList<>();
        }
        return new Select().from(DBStateProvince.class)
                .where("countryId = ? AND isDeleted = 0", country.id)
                .orderBy("name COLLATE NOCASE")
                .execute();
    }

    /**
     * Returns the name, so any view that shows this object by its string shows the name.
     */
    @Override
    public String toString() {
        return name;
    }
}
