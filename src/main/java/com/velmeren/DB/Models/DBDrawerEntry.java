/*
 * Cash drawer movements of a register, each typed as a drop or a payout through the EntryType id,
 * with a query for a register's live entries of one type.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.sql.Date;
import java.util.List;

@Table(name = "DBDrawerEntry", id = "_id")
public class DBDrawerEntry extends SyncableEntity {
    @Column public Integer companyId;
    @Column public Integer cashRegisterId;
    @Column public Long cashRegisterMobileId;
    @Column public Integer employeeId;
    @Column public Integer entryType;
    @Column public double amount;
    @Column public String reason;
    @Column public Date createdOn;

    /**
     * The stored entryType is getId, not the ordinal: Drop is 1 and Payout is 2.
     */
    public enum EntryType {
        Drop(1), Payout(2);

        private final int mId;

        EntryType(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * The type and isDeleted filters come first; the register match is then ANDed on, with the OR
     * in parentheses so it cannot escape those filters.
     */
    public static List<DBDrawerEntry> getForCashRegister(DBCashRegister register, EntryType type) {
        From query = new Select().from(DBDrawerEntry.class).where("isDeleted = 0 AND entryType = ?", type.getId());
        // Once the register has a server id, an entry carrying either key is found; before that
        // only the mobile id can match.
        if (register.id != null) {
            query.and("(cashRegisterMobileId = ? OR cashRegisterId = ?)", register.mobileId, register.id);
        } else {
            query.and("cashRegisterMobileId = ?", register.mobileId);
        }
        return query.execute();
    }
}
