/*
 * Stores saved card tokens for customers and builds them from payment responses. extract parses
 * the response and checks that the current company allows tokenization, that the card's or the
 * company's merchant type supports tokens, and that the customer is valid. It then hands off by
 * the card's merchant type to a provider parser. Each parser reads the token, masked card, card
 * type and expiry and calls create, which saves the row right away. Parse failures are logged and
 * give null. When the row receives a permanent id, pending membership activations that point to it
 * by mobile id get that id.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velmeren.Devices.Tsys.TsysReceiptData;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "DBCreditCardToken", id = "_id")
public class DBCreditCardToken extends SyncableEntity
{
    @Column
    public Integer companyId;

    @Column
    public Integer customerId;

    @Column
    public Long customerMobileId;

    @Column
    public String cardType;

    @Column
    public String maskedCard;
    
    @Column
    public String token;
    
    @Column    
    public Date expirationDate;

    @Column
    public Date creationDate;

    @Column
    public int creditCardProviderId;

    /**
     * The customer must be non-null, and both its id and mobileId are copied. companyId is not set
     * here. The row is saved before it is returned, so every successful extract writes a row.
     */
    public static DBCreditCardToken create(DBCustomer customer,
                                           String cardType,
                                           String maskedCard,
                                           String token,
                                           java.util.Date expirationDate,
                                           int creditCardProviderId) {
        DBCreditCardToken newRecord = new DBCreditCardToken();
        newRecord.customerId = customer.id;
        newRecord.customerMobileId = customer.mobileId;
        newRecord.cardType = cardType;
        newRecord.maskedCard = maskedCard;
        newRecord.token = token;
        newRecord.expirationDate = DateUtil.toSqlDate(expirationDate);
        newRecord.creationDate = DateUtil.sqlNow();
        newRecord.creditCardProviderId = creditCardProviderId;
        newRecord.saveWithRelations();

        return newRecord;
    }
    
    @Override
    public String toString() {
        // Shows the type and masked card, such as "Visa: 1234".
        return String.format("%s: %s", this.cardType, this.maskedCard);
    }

    @Override
    protected void onPermanentIdAssigned(Integer permanentId) {
        super.onPermanentIdAssigned(permanentId);

        List<DBMembershipActivation> recordsToUpdate =
                (new Select())
                .from(DBMembershipActivation.class)
                .where("creditCardTokenMobileId = ?", this.mobileId)
                .and("creditCardTokenId IS NULL")
                .execute();

        for (DBMembershipActivation activation : recordsToUpdate) {
            activation.creditCardTokenId = permanentId;
            activation.saveWithoutRelations();
        }
    }

    public static DBCreditCardToken extract(DBOrder order, DBCompany.MerchantType cardMerchantType, String dataJSON) {
        // A null or empty string gives null, and malformed JSON is logged and gives null.
        if (TextUtils.isEmpty(dataJSON)) {
            return null;
        }

        try {
            JSONObject data = new JSONObject(dataJSON);
            return extract(order, cardMerchantType, data);
        } catch (JSONException ex) {
            LogManager.log(ex);
            return null;
        }
    }

    public static DBCreditCardToken extract(DBOrder order, DBCompany.MerchantType cardMerchantType, JSONObject data) {
        DBCompany company = DBCompany.currentCompany();
        // Returns before any parsing when there is no current company or tokenization is turned
        // off.
        if (company == null || !company.enableCreditCardTokenization) {
            return null;
        }

        DBCustomer customer = order.getCustomer();
        DBCompany.MerchantType customerMerchantType = company.getCreditCardProvider();
        // Token support on either the card's merchant type or the company's provider type is
        // enough to go on.
        if (data == null || !(cardMerchantType.isTokenSupported() || customerMerchantType.isTokenSupported()) || !DBCustomer.isValidCustomer(customer)) {
            return null;
        }

        // Only Emoney, Tsys and PAX are handled, and every other merchant type returns null.
        switch (cardMerchantType) {
            case Emoney:
                return extractForEmoney(customer, data);
            case Tsys:
                return extractForTsys(customer, data);
            case PAX:
                return extractForPax(customer, data);
        }

        return null;
    }

    private static DBCreditCardToken extractForEmoney(DBCustomer customer, JSONObject data) {
        // Handle Emoney card token
        String instrumentId = data.optString("instrument_id");
        // An empty instrument id, or the fixed value compared here, returns null without saving.
        if (TextUtils.isEmpty(instrumentId) || instrumentId.equals("00000000-0000-0000-0000-000000000000")) {
            return null;
        }

        try {
            java.util.Date expirationDate = null;

            LogManager.log("Parsing and saving EMoney credit card token");
            String instrumentLastFour = data.optString("instrument_last_four");

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/yyyy", Locale.US);
            // Expects a two-digit month, a slash and a four-digit year, and a parse failure is
            // caught below and gives null.
            expirationDate = simpleDateFormat.parse(data.optString("instrument_expiration_date"));

            // The instrument's last four digits are stored as the masked card, and the instrument
            // id as the token.
            return create(customer,
                    data.optString("instrument_type"),
                    instrumentLastFour,
                    instrumentId,
                    expirationDate,
                    DBCompany.MerchantType.Emoney.getProviderId());
        } catch (Exception ex) {
            LogManager.log(ex);
            return null;
        }
    }

    private static DBCreditCardToken extractForTsys(DBCustomer customer, JSONObject data) {
        // Handle Tsys card token
        JsonObject transactionData = TsysReceiptData.parseTransactionData(data.toString());
        if (transactionData == null) {
            return null;
        }

        JsonElement tokenElement = transactionData.get("token");
        String token = tokenElement == null ? null : tokenElement.getAsString();
        if (TextUtils.isEmpty(token)) {
            return null;
        }

        try {
            java.util.Date expirationDate = null;

            LogManager.log("Parsing and saving TSYS credit card token");
            // Gson's get returns null for a missing key, so a missing maskedCardNumber,
            // expirationDate or cardType ends in the catch below and returns null.
            String maskedCardNumber = transactionData.get("maskedCardNumber").getAsString();

            // Expects a two-digit month, day and year with no separators.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMddyy", Locale.US);
            expirationDate = simpleDateFormat.parse(transactionData.get("expirationDate").getAsString());

            return create(customer,
                    transactionData.get("cardType").getAsString(),
                    maskedCardNumber,
                    token,
                    expirationDate,
                    DBCompany.MerchantType.Tsys.getProviderId());
        } catch (Exception ex) {
            LogManager.log(ex);
            return null;
        }
    }

    private static DBCreditCardToken extractForPax(DBCustomer customer, JSONObject data) {
        String token = data.optString("Token");
        String expDate = data.optString("ExpDate");
        String cardType = data.optString("CardType");
        String maskedPan = data.optString("MaskedPan");

        // optString gives "" for missing keys, so all four fields must be non-empty. The masked
        // number needs at least four characters because only its last four are kept.
        if (maskedPan.length() >= 4 && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(expDate) && !TextUtils.isEmpty(cardType)) {
            LogManager.log("Parsing and saving PAX credit card token...");

            java.util.Date expirationDate;
            try {
                // Expects a two-digit month followed by a two-digit year, and a parse error is
                // logged with its message before returning null.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMyy", Locale.US);
                expirationDate = simpleDateFormat.parse(expDate);
            } catch (ParseException e) {
                LogManager.log("PAX credit card token failed to create: date parse error: %s", e.getMessage());
                return null;
            }

            return create(customer,
                    cardType,
                    maskedPan.substring(maskedPan.length() - 4),
                    token,
                    expirationDate,
                    DBCompany.MerchantType.Tsys.getProviderId());
        }

        return null;
    }
}
