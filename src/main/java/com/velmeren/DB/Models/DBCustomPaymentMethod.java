/*
 * Company-defined payment methods, held in one static list that is loaded from the database on
 * first request and kept until it is cleared.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.List;

@Table(name = "DBCustomPaymentMethod", id = "_id")
public class DBCustomPaymentMethod extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String name;
    @Column public boolean isActive;
    @Column public boolean allowSale;
    @Column public boolean allowRefund;
    @Column public boolean requireAuthCode;
    @Column public boolean requireSignature;
    @Column public boolean isGiftCardBased;
    @Column public Integer displayOrder;

    private static List<DBCustomPaymentMethod> sCurrentList;

    /**
     * Loads the current company's non-deleted methods, sorted by displayOrder then by name
     * ignoring case. Later calls return that same list until invalidateCurrentList runs, even if
     * rows or the session company change.
     */
    public static synchronized List<DBCustomPaymentMethod> getCurrentList() {
        if (sCurrentList == null) {
            sCurrentList = new Select().from(DBCustomPaymentMethod.class)
                    .where("companyId = ? AND isDeleted = 0", UserSession.getInstance().getCurrentCompanyId())
                    .orderBy("displayOrder, name COLLATE NOCASE")
                    .execute();
        }
        return sCurrentList;
    }

    /**
     * Both methods lock on the class, so a clear cannot land in the middle of a load.
     */
    public static synchronized void invalidateCurrentList() {
        sCurrentList = null;
    }
}
