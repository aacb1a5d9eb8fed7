/*
 * Holds whether walk-in check-ins are enabled for a company.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBWalkIn", id = "_id")
public class DBWalkIn extends SyncableEntity {
    @Column public Integer companyId;
    @Column public boolean isEnabled;

    /**
     * True only when the session's current company has a row that is enabled and not marked
     * deleted; no row means unavailable.
     */
    public static boolean isAvailableInCurrentCompany() {
        return new Select().from(DBWalkIn.class)
                .where("companyId = ? AND isDeleted = 0 AND isEnabled = 1", UserSession.getInstance().getCurrentCompanyId())
                .exists();
    }
}
