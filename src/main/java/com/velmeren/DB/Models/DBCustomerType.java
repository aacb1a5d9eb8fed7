/*
 * Customer types scoped by company, with a query for the types visible to the session's current
 * company and an instance check that applies the same rule in memory.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.List;

@Table(name = "DBCustomerType", id = "_id")
public class DBCustomerType extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String name;
    @Column public boolean isDefaultType;
    @Column public boolean defaultPayLaterState;

    /**
     * Returns non-deleted types whose companyId is null or equals the session's current company,
     * sorted by name ignoring case; rows with a null companyId show up for every company.
     */
    public static List<DBCustomerType> getCompanyCustomerTypes() {
        return new Select().from(DBCustomerType.class)
                .where("isDeleted = 0 AND (companyId IS NULL OR companyId = ?)", UserSession.getInstance().getCurrentCompanyId())
                .orderBy("name COLLATE NOCASE")
                .execute();
    }

    /**
     * Mirrors the query filter: not deleted, and either unscoped or owned by the current company;
     * equals is used so Integer values are compared by value.
     */
    public boolean isCurrentCompanyCustomerType() {
        return !isDeleted && (companyId == null || companyId.equals(UserSession.getInstance().getCurrentCompanyId()));
    }

    @Override
    public String toString() {
        return name;
    }
}
