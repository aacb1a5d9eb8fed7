/*
 * Gift cards, house accounts and prepaid accounts share one table, told apart by the Type ordinal
 * kept in type. Codes are normalised by cleanCode before they are stored. Whether a card still
 * needs validation depends on the current company's integrated processing setting and on the card
 * type.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import java.sql.Date;
import java.util.Locale;

@Table(name = "DBGiftCard", id = "_id")
public class DBGiftCard extends SyncableEntity {
    @Column public Integer companyId;
    @Column public Integer customerId;
    @Column public Integer serverId;
    @Column public String giftCardCode;
    @Column public String name;
    @Column public String email;
    @Column public Integer type;
    @Column public double amount;
    @Column public double remainingAmount;
    @Column public boolean isValidated;
    @Column public boolean isProcessed;
    @Column public Date createdOn;

    /**
     * Stored by ordinal, so reordering or inserting constants changes the meaning of saved rows.
     */
    public enum Type {
        GiftCard, HouseAccount, PrepaidAccount
    }

    public DBGiftCard() {
        super();
    }

    /**
     * A new card starts with its full amount remaining, so a 50.0 card has remainingAmount 50.0
     * until it is spent.
     */
    public DBGiftCard(double amount, String giftCardCode) {
        this();
        this.amount = amount;
        this.remainingAmount = amount;
        this.giftCardCode = cleanCode(giftCardCode);
        this.type = Type.GiftCard.ordinal();
        this.createdOn = DateUtil.sqlNow();
    }

    /**
     * Removes every character that is not an ASCII letter or digit and upper-cases with a fixed
     * locale, so "ab-12 cd" becomes "AB12CD".
     */
    public static String cleanCode(String code) {
        return code == null ? null : code.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.US);
    }

    /**
     * Null-safe for both the card and its type; plain gift cards and unset types give false.
     */
    public static boolean isPrepaidAccount(DBGiftCard giftCard) {
        return giftCard != null && giftCard.type != null
                && (giftCard.type == Type.HouseAccount.ordinal() || giftCard.type == Type.PrepaidAccount.ordinal());
    }

    /**
     * Falls back to the local id when no separate serverId was recorded.
     */
    public Integer getServerId() {
        return serverId != null ? serverId : id;
    }

    public boolean isProcessed() {
        return isProcessed;
    }

    /**
     * A card counts as validated when flagged so or when no validation applies to it.
     */
    public boolean isValidated() {
        return isValidated || !isValidationRequired();
    }

    /**
     * Validation applies only when a current company exists with integrated gift card processing
     * enabled, and never to house or prepaid accounts.
     */
    public boolean isValidationRequired() {
        DBCompany company = DBCompany.currentCompany();
        return company != null && company.isIntegratedGiftCardProcessingEnabled() && !isPrepaidAccount(this);
    }
}
