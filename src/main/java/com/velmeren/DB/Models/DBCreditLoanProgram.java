/*
 * Credit or loan program rows per company: the active one for the signed-in company is found by
 * query, and its provider is read from a stored number.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBCreditLoanProgram", id = "_id")
public class DBCreditLoanProgram extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String name;
    @Column public Integer providerId;
    @Column public boolean isActive;

    public enum Provider {
        None, Synchrony, Affirm;

        public static Provider fromId(Integer id) {
            // The stored number is the enum position: 1 gives Synchrony and 2 gives Affirm, while
            // null, negative, or 3 and above give None.
            return id == null || id < 0 || id >= values().length ? None : values()[id];
        }
    }

    public static DBCreditLoanProgram currentCreditLoanProgram() {
        return new Select().from(DBCreditLoanProgram.class)
                .where("companyId = ? AND isDeleted = 0 AND isActive = 1", UserSession.getInstance().getCurrentCompanyId())
                .executeSingle();
    }

    public Provider getProvider() {
        return Provider.fromId(providerId);
    }
}
