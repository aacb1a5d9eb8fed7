/*
 * Holds one company's self-checkout setup: the title, which card payments are on, two screen
 * timeouts and up to three image URLs.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBSelfCheckout", id = "_id")
public class DBSelfCheckout extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String applicationTitle;
    @Column public boolean enableCreditCard;
    @Column public boolean enableGiftCard;
    @Column public Integer checkoutScreenTimeout;
    @Column public Integer receiptScreenTimeout;
    @Column public String imageUrl1;
    @Column public String imageUrl2;
    @Column public String imageUrl3;

    /**
     * Returns one row not marked deleted for the session's current company, or null when none
     * exists, so callers must handle null.
     */
    public static DBSelfCheckout currentSelfCheckout() {
        return new Select().from(DBSelfCheckout.class)
                .where("companyId = ? AND isDeleted = 0", UserSession.getInstance().getCurrentCompanyId())
                .executeSingle();
    }
}
