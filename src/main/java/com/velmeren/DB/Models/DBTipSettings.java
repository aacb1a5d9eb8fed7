/*
 * Holds a company's tip options; currentTipSettings reads them for the session's current company.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBTipSettings", id = "_id")
public class DBTipSettings extends SyncableEntity {
    @Column public Integer companyId;
    @Column public boolean allowTipOnlyTransaction;
    @Column public Double maxAllowedTipPercentage;
    @Column public String tipLevels;

    /**
     * Never returns null. When no row not marked deleted exists for the current company, it
     * returns a new unsaved object, in which allowTipOnlyTransaction is false and the other fields
     * are null.
     */
    public static DBTipSettings currentTipSettings() {
        DBTipSettings settings = new Select().from(DBTipSettings.class)
                .where("companyId = ? AND isDeleted = 0", UserSession.getInstance().getCurrentCompanyId())
                .executeSingle();
        return settings != null ? settings : new DBTipSettings();
    }
}
