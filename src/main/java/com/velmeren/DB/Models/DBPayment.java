/*
 * Persisted payment attached to an order. Extra settings live in PaymentCustomAttributes, which
 * getCustomAttributes parses lazily from the customAttributes JSON column and caches. Callers
 * change that cached object in place. saveWithoutRelations and toMapRepresentation write it back
 * as JSON before the superclass persists or serializes the row. mapPropertyValuesFromJSON drops
 * the cache so the next read reparses the new column. The derived accessors resolve the method
 * type, display name, receipt HTML, transaction info and web payment type, falling back to
 * defaults when data is absent.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.isskit.Helpers.DateUtil;
import java.sql.Date;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

@Table(name = "DBPayment", id = "_id")
public class DBPayment extends OrderChildObject {
    @Column public Integer paymentMethodId;
    @Column public Integer paymentStatusId;
    @Column public Integer creditCardProviderId;
    @Column public Integer customPaymentMethodId;
    @Column public double paymentAmount;
    /**
     * Nullable; getApprovedAmount substitutes paymentAmount while it is null.
     */
    @Column public Double approvedAmount;
    @Column public double requestedAmount;
    @Column public double overPaymentAmount;
    @Column public double tipAmount;
    @Column public double change;
    @Column public String paymentDescription;
    @Column public String maskedCardNumber;
    @Column public String externalTransactionData;
    @Column public String signature;
    @Column public String customAttributes;
    @Column public Integer originalOrderId;
    @Column public Long originalOrderMobileId;
    @Column public Integer splitBillNumber;
    @Column public boolean isVoid;
    @Column public boolean isOffline;
    @Column public boolean isAccountReceivable;
    @Column public Date createdOn;

    /**
     * Ids are explicit values from 1 to 3, not ordinals; isTipAdjustable compares paymentStatusId
     * against PAID.id.
     */
    public enum PaymentStatus {
        PAID(1), REFUNDED(2), VOIDED(3);

        public final int id;

        PaymentStatus(int id) {
            this.id = id;
        }
    }

    public static class GiftCardPaymentInfo {
        public String type;
        public String giftCardCode;
    }

    public static class PaymentInProgressInfo {
        public Long paymentMobileId;
        public double amount;
        public String transactionId;
    }

    public static class PaymentCustomAttributes {
        public int devicePaymentMethodId;
        public Integer webPaymentTypeId;
        public double serviceDiscountChange;
        /**
         * Freshly created attributes leave the payment loyalty-eligible by default.
         */
        public boolean isLoyaltyEligible = true;
        /**
         * Receipt HTML keyed by ReceiptSettings.ReceiptType name, read by
         * getCreditCardReceiptHtml.
         */
        public Map<String, String> creditCardReceipts = new HashMap<>();

        /**
         * Never returns null: an empty column or a null parse result yields a fresh default
         * instance.
         */
        public static PaymentCustomAttributes fromJson(String json) {
            PaymentCustomAttributes attributes = TextUtils.isEmpty(json) ? null : JsonParser.fromJson(json, PaymentCustomAttributes.class);
            return attributes != null ? attributes : new PaymentCustomAttributes();
        }
    }

    /**
     * Parsed form of customAttributes; null means not parsed yet or invalidated.
     */
    private PaymentCustomAttributes mCustomAttributes;

    public DBPayment() {
        super();
        // Stamps the current time when the object is constructed.
        createdOn = DateUtil.sqlNow();
    }

    public PaymentCustomAttributes getCustomAttributes() {
        if (mCustomAttributes == null) {
            // Parsed at most once until mapPropertyValuesFromJSON clears the cache. Edits to the
            // returned object reach the column only when saveWithoutRelations or
            // toMapRepresentation serializes it.
            mCustomAttributes = PaymentCustomAttributes.fromJson(customAttributes);
        }
        return mCustomAttributes;
    }

    public PaymentMethod.Type getPaymentType() {
        // A missing id, or one getById does not resolve, maps to Custom, so the result is never
        // null.
        PaymentMethod.Type type = paymentMethodId == null ? null : PaymentMethod.Type.getById(paymentMethodId);
        return type != null ? type : PaymentMethod.Type.Custom;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        // Copies the method, provider and custom ids, and stores the device-side method id in the
        // custom attributes. The description is filled only when it is empty, so an existing
        // description is kept.
        paymentMethodId = paymentMethod.type.getId();
        creditCardProviderId = paymentMethod.getMerchantProviderId();
        customPaymentMethodId = paymentMethod.getCustomId();
        getCustomAttributes().devicePaymentMethodId = paymentMethod.getId();
        if (TextUtils.isEmpty(paymentDescription)) {
            paymentDescription = paymentMethod.getDisplayName();
        }
    }

    public String getMethodName() {
        // A name from the current custom payment method list takes priority. Otherwise the
        // configured method for the resolved type is used, and finally the enum constant's name.
        if (customPaymentMethodId != null) {
            for (DBCustomPaymentMethod method : DBCustomPaymentMethod.getCurrentList()) {
                if (customPaymentMethodId.equals(method.id)) {
                    return method.name;
                }
            }
        }
        PaymentMethod method = PaymentMethod.getPaymentMethodWithType(getPaymentType());
        return method != null ? method.getName() : getPaymentType().name();
    }

    public String getPaymentDetails() {
        List<String> details = new ArrayList<>();
        if (!TextUtils.isEmpty(maskedCardNumber)) {
            details.add(maskedCardNumber);
        }
        // The description is left out when it only repeats the method name. For example, card
        // "****1234", description "Visa" and method name "Credit Card" give "****1234\nVisa".
        if (!TextUtils.isEmpty(paymentDescription) && !paymentDescription.equals(getMethodName())) {
            details.add(paymentDescription);
        }
        return TextUtils.join("\n", details);
    }

    public String getCreditCardReceiptHtml(ReceiptSettings.ReceiptType receiptType) {
        // A receipt type with no stored HTML yields an empty string, not null.
        String html = getCustomAttributes().creditCardReceipts.get(receiptType.name());
        return html != null ? html : "";
    }

    public TransactionInfo getPaymentTransactionInfo() {
        // Empty data or a null parse result gives an empty TransactionInfo instead of null.
        TransactionInfo info = TextUtils.isEmpty(externalTransactionData) ? null : JsonParser.fromJson(externalTransactionData, TransactionInfo.class);
        return info != null ? info : new TransactionInfo();
    }

    public WebPaymentTask.WebPaymentType getWebPaymentType() {
        Integer typeId = getCustomAttributes().webPaymentTypeId;
        if (typeId == null) {
            return null;
        }
        // Matches the stored id against each WebPaymentType value; an id with no match returns
        // null, just like an absent id.
        for (WebPaymentTask.WebPaymentType type : WebPaymentTask.WebPaymentType.values()) {
            if (typeId.equals(type.getValue())) {
                return type;
            }
        }
        return null;
    }

    public double getApprovedAmount() {
        return approvedAmount != null ? approvedAmount : paymentAmount;
    }

    public double getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(double tipAmount) {
        this.tipAmount = tipAmount;
    }

    /**
     * Recomputes tipAmount from the order's tips whose paymentMobileId equals this payment's
     * mobileId, summing with Money.add and rounding to cents. Tips of 1.10 and 2.25 give 3.35.
     * When no tip matches, the stored tipAmount is kept rather than reset to 0.
     */
    public void reloadTips() {
        DBOrder order = getOrder();
        // Without an order or a mobileId no tip can be matched, so nothing changes.
        if (order == null || mobileId == null) {
            return;
        }
        double amount = 0;
        boolean found = false;
        for (DBTip tip : order.getTips()) {
            if (mobileId.equals(tip.paymentMobileId)) {
                amount = Money.add(amount, tip.amount);
                found = true;
            }
        }
        if (found) {
            tipAmount = Money.roundToCents(amount);
        }
    }

    public double getChange() {
        return change;
    }

    public void setChange(double change) {
        this.change = change;
    }

    public double getServiceDiscountChange() {
        return getCustomAttributes().serviceDiscountChange;
    }

    public void setServiceDiscountChange(double change) {
        // Kept inside the custom attributes, so it reaches the database only through the JSON
        // written on save.
        getCustomAttributes().serviceDiscountChange = change;
    }

    public boolean isVoid() {
        return isVoid;
    }

    public void setIsVoid(boolean isVoid) {
        this.isVoid = isVoid;
    }

    public void setAccountReceivable(boolean isAccountReceivable) {
        this.isAccountReceivable = isAccountReceivable;
    }

    public boolean isLevelUp() {
        return false;
    }

    public boolean isTipAdjustable() {
        // Requires a non-void, non-deleted, paid payment whose type allows tip adjustment; a null
        // status id counts as not paid.
        return !isVoid && !isDeleted && getPaymentType().isTipAdjustable()
                && paymentStatusId != null && paymentStatusId == PaymentStatus.PAID.id;
    }

    public boolean isLoyaltyEligible() {
        PaymentMethod.Type type = getPaymentType();
        // Reward-point and store-credit payments are never eligible, whatever the attribute flag
        // says.
        return type != PaymentMethod.Type.RewardPoints && type != PaymentMethod.Type.StoreCredit
                && getCustomAttributes().isLoyaltyEligible;
    }

    @Override
    public boolean saveWithoutRelations() {
        // Serializes the cached attributes into the column before saving; if they were never read,
        // the column is left as loaded.
        if (mCustomAttributes != null) {
            customAttributes = JsonParser.toJson(mCustomAttributes);
        }
        return super.saveWithoutRelations();
    }

    @Override
    public void mapPropertyValuesFromJSON(JSONObject json) throws ParseException, IllegalAccessException {
        super.mapPropertyValuesFromJSON(json);
        // Invalidates the cache after the column is overwritten from JSON. Without this,
        // getCustomAttributes would return stale values and a later save would write them back.
        mCustomAttributes = null;
    }

    @Override
    public Map<String, Object> toMapRepresentation() {
        // Same write-back as on save, so the map also carries attribute edits that were not yet
        // saved.
        if (mCustomAttributes != null) {
            customAttributes = JsonParser.toJson(mCustomAttributes);
        }
        return super.toMapRepresentation();
    }
}
