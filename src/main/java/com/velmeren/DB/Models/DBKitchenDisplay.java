/*
 * Kitchen display settings of a company, holding a device id and an enabled flag, with a lookup
 * for the current company's row.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBKitchenDisplay", id = "_id")
public class DBKitchenDisplay extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String deviceId;
    @Column public boolean isEnabled;

    /**
     * Returns a single live row for the session's current company, or null; the stored deviceId
     * plays no part in the match.
     */
    public static DBKitchenDisplay currentDisplay() {
        return new Select().from(DBKitchenDisplay.class)
                .where("companyId = ? AND isDeleted = 0", UserSession.getInstance().getCurrentCompanyId())
                .executeSingle();
    }
}
