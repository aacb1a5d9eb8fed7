/*
 * Persisted company settings for one payment method and provider; isTipPromptNeeded reports tip
 * prompting only while the row is not deleted.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBPaymentSettings", id = "_id")
public class DBPaymentSettings extends SyncableEntity {
    @Column public Integer companyId;
    @Column public Integer paymentMethodId;
    @Column public Integer providerId;
    @Column public boolean promptForTips;

    public boolean isTipPromptNeeded() {
        return promptForTips && !isDeleted;
    }
}
