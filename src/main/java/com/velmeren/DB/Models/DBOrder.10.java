package com.velmeren.DB.Models;
import android.database.Cursor;
import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Update;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmeren.Helpers.AamvaDocumentDecoder;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentProposeTask;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCheckIn;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {
    @Column public boolean isReturn;
    @Column public boolean isOnHold;

    @Column public double tips = 0;
    @Column public double balance = 0;

    public static void markAllAsTipAdjusted() {
        new Update(DBOrder.class)
                .set("isTipAdjusted = 1")
                .where(localOrdersWithUnadjustedTipPredicate())
                .execute();

        LogManager.log(String.format("All orders are marked as tip adjusted"));
    }

    //region Nested types

    public static class OrderInvalidException extends Exception {
        private Type mType;
        private Object mUserData;
        private String mErrorMessage;

        public OrderInvalidException(Type type) {
            this(type, type.toString(), null);
        }

        public OrderInvalidException(Type type, String errorMessage, Object userData) {
            super(errorMessage);

            setType(type);
            setUserData(userData);
            setErrorMessage(errorMessage);
        }

        public Type getType() {
            return mType;
        }

        protected void setType(Type type) {
            mType = type;
        }

        public Object getUserData() {
            return mUserData;
        }

        protected void setUserData(Object userData) {
            mUserData = userData;
        }

        @Override
        public String getMessage() {
            return TextUtils.isEmpty(mErrorMessage)
                    ? this.getType().toString()
                    : mErrorMessage;
        }

        protected void setErrorMessage(String errorMessage) {
            mErrorMessage = errorMessage;
        }

        public String getAlertTitle() {
            return getType().getAlertTitle();
        }

        public enum Type {
            CompanyInfoMissing(R.string.company_info_missing),
            OrderTypeMissing(R.string.add_order_type),
            OrderTypeInfoMissing(R.string.add_order_type_info),
            InvalidOrderType(R.string.invalid_order_type_info),
            ShippingInfoMissing(R.string.verify_shipping_details),
            ShippingOptionMissing(R.string.select_shipping_option_for_items),
            ShippingOptionsAreMixed(R.string.shipping_option_mixing_error),
            SalesPersonMissing(R.string.salesperson_required_warning),
            CustomerMissing(R.string.customer_required_warning),
            CustomerIdMissing(R.string.customer_id_missing_warning),
            OutOfStockItems(R.string.negative_qoh_warning),
            CartIsEmpty(R.string.empty_order_warning),
            ItemDetailsOpened(R.string.item_details_warning),
            ItemsNeedAction(R.string.items_require_actions),
            TipsOnlyNotAllowed(R.string.empty_order_warning_tips_only),
            EbtRestrictions(R.string.ebt_restrictions_warning),
            RestrictionsApplied(R.string.restrictions_applied),
            AgeVerificationRequired(R.string.age_verification_required),
            GiftCardProviderMissing(R.string.gift_card_processing_disabled),
            GiftCardBalanceInvalid(R.string.gift_card_balance_invalid),
            GiftCardNotValidated(R.string.gift_card_not_validated),
            ConflictedShippingMethods(R.string.shipping_option_conflict_error),
            NoItemsForShippingMethod(R.string.shipping_option_no_items_for_method);

            private int mTitleRes;

            Type(int titleRes) {
                mTitleRes = titleRes;
            }

            @Override
            public String toString() {
                if (this == SalesPersonMissing) {
                    if (DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.Service) {
                        return LocalizationManager.getString(R.string.salesperson_required_warning_service);
                    }
                }
                return LocalizationManager.getString(mTitleRes);
            }

            public String getAlertTitle() {
                int titleResId;
                switch (this) {
                    case OrderTypeMissing:
                    case OrderTypeInfoMissing:
                    case ShippingInfoMissing:
                    case ShippingOptionMissing:
                    case SalesPersonMissing:
                    case CustomerMissing:
                    case ItemsNeedAction:
                        titleResId = R.string.app_general_action_required;
                        break;

                    case CartIsEmpty:
                    case OutOfStockItems:
                    case TipsOnlyNotAllowed:
                    case EbtRestrictions:
                    case RestrictionsApplied:
                        titleResId = R.string.app_general_validation_failed;
                        break;

                    default:
                        titleResId = R.string.app_general_error;
                }

                return LocalizationManager.getString(titleResId);
            }

            public boolean isActionRequired() {
                return this != ConflictedShippingMethods;
            }
        }
    }

    public enum OrderStatus {
        AllOrders(0, R.string.all_orders, R.string.ic_select_all, android.R.color.transparent),
        Complete(1, R.string.completed, R.string.ic_done_all, R.color.order_status_complete),
        Refunded(2, R.string.refunded, R.string.ic_replay, R.color.order_status_refunded),
        OnHold(3, R.string.on_hold, R.string.ic_pause_circle_outline, R.color.order_status_on_hold),
        Online(4, R.string.online, R.string.ic_language, R.color.order_status_online),
        WithBalance(5, R.string.with_balance, R.string.ic_flag, R.color.order_status_with_balance),
        Unfulfilled(6, R.string.unfulfilled_orders, R.string.ic_update, R.color.order_status_with_balance);

        public static final int UNKNOWN_STATUS_ID = -1;

        public final int id;
        public final int titleResId;
        public final int iconResId;
        public final int iconColorResId;

        OrderStatus(int id, int titleResId, int iconResId, int iconColorResId) {
            this.id = id;
            this.titleResId = titleResId;
            this.iconResId = iconResId;
            this.iconColorResId = iconColorResId;
        }

        public static OrderStatus fromId(int id) {
            if (id == UNKNOWN_STATUS_ID) {
                return null;
            }

            for (OrderStatus value : values()) {
                if (value.id == id) {
                    return value;
                }
            }
            return null;
        }

        public static OrderStatus getDefault() {
            return fromId(Settings.getInt("DEFAULT_ORDER_STATUS_FILTER", UNKNOWN_STATUS_ID));
        }

        public static OrderStatus fromOrderCursor(Cursor cursor) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            long finalizedDate = cursor.getLong(cursor.getColumnIndex("finalizedDate"));
            boolean isOnHold = cursor.getInt(cursor.getColumnIndex("isOnHold")) == 1;
            boolean isReturn = cursor.getInt(cursor.getColumnIndex("isReturn")) == 1;
            double balance = cursor.getDouble(cursor.getColumnIndex("balance"));
            int orderSourceId = cursor.getInt(cursor.getColumnIndex("orderSourceId"));
            int shippingOptionId = cursor.getInt(cursor.getColumnIndex("shippingOptionId"));
            int shippingStatusId = cursor.getInt(cursor.getColumnIndex("shippingStatusId"));
            boolean isOnline = DBOrder.isOnline(orderSourceId);
            boolean isUnfulfilled = DBOrder.isUnfulfilled(shippingOptionId, shippingStatusId);

            if (isOnHold) {
                return OnHold;
            }
            if (id <= 0 && finalizedDate <= 0L) {
                return null;
            }
            if (isReturn) {
                return Refunded;
            }
            if (isOnline) {
                return Online;
            }
            if (balance > 0) {
                return WithBalance;
            }
            if (isUnfulfilled) {
                return Unfulfilled;
            }
            return Complete;
        }

        public static OrderStatus fromOrder(DBOrder order) {
            if (order.isOnHold()) {
                return OnHold;
            }
            if (order.id == null && !order.isFinalized()) {
                return null;
            }
            if (order.isReturn) {
                return Refunded;
            }
            if (order.isOnline()) {
                return Online;
            }
            if (order.balance > 0) {
                return WithBalance;
            }
            if (order.isUnfulfilled()) {
                return Unfulfilled;
            }
            return Complete;
        }

        public static List<OrderStatus> getForCompany() {
            List<OrderStatus> statuses = new ArrayList<>(Arrays.asList(OrderStatus.values()));
            DBCompany currentCompany = DBCompany.currentCompany();
            if (currentCompany == null || !currentCompany.payLaterEnabled) {
                statuses.remove(WithBalance);
            }
            if (currentCompany == null || !currentCompany.isOrderProcessingEnabled()) {
                statuses.remove(Unfulfilled);
            }
            return statuses;
        }

        public String toString() {
            return LocalizationManager.getString(this.titleResId);
        }
    }

    public static class OrderTotal {
        public enum Type {
            SUBTOTAL,
            DISCOUNT,
            TAX,
            TIP,
            CDP,
            TOTAL
        }

        private Type mType;
        private Double mValue;
        private String mTitle;

        public OrderTotal(Type type) {
            mType = type;
        }

        public Type getType() {
            return mType;
        }

        public String getTitle() {
            return mTitle;
        }

        public Double getValue() {
            return mValue;
        }

        public void setValue(double value) {
            mValue = value;
        }

        public String getFormattedValue() {
            return Money.formatCurrency(getValue());
        }

        @Override
        public String toString() {
            return String.format("%s: %s", getTitle(), getFormattedValue());
        }

        public String toString(int fixedWidth) {
            if (fixedWidth == 0) {
                return toString();
            }

            String label = getTitle();
            int labelWidth = fixedWidth - getFormattedValue().length() - 1; // - 1 for space between label and value

            if (label.length() > labelWidth) {
                label = getTitle().substring(0, labelWidth - 1);
            }

            while (label.length() < labelWidth) {
                label += " ";
            }

            return String.format("%s %s", label, getFormattedValue());
        }
    }

    public enum DiscountApplyDecision {
        Pending,
        Apply,
        Store
    }

    public enum OrderSource {
        LegacyPos(0),
        Kiosk(1),
        AndroidPos(2),
        PublicApi(3),
        Ecommerce(4),
        WebStore(5),
        Olo(6),
        System(7),
        LevelUp(8),
        Processor(9),
        Deliverect(10),
        Otter(11),
        EcommerceApp(12),
        PaymentPage(13);

        public static final List<OrderSource> ALL_ONLINE = Arrays.asList(
                PublicApi,
                Ecommerce,
                WebStore,
                Olo,
                LevelUp,
                Deliverect,
                Otter,
                EcommerceApp);

        private int mId;

        public static final String ONLINE_IDS = ListHelper.join(ALL_ONLINE, ", ", new ListHelper.ItemDelegate<OrderSource, Object>() {
            @Override
            public Object getItem(OrderSource orderSource) {
                return orderSource.getId();
            }
        });

        OrderSource(int id) {
            this.mId = id;
        }

        public int getId() {
            return mId;
        }

        public boolean isOnline() {
            return ALL_ONLINE.contains(this);
        }

        public static OrderSource fromId(Integer id) {
            for (OrderSource value : OrderSource.values()) {
                if (id != null && id.equals(value.getId())) {
                    return value;
                }
            }

            return AndroidPos;
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ValidationParam {}

    public static class BillInfo {
        public final int billNumber;
        public List<DBOrderItem> orderItems;
        public List<DBPayment> payments;
        public List<DBTip> tips;
        public List<DBOrderTax> orderTaxes;
        public DBOrder billTempOrder;
        public double chargeTotal;
        public double tipsAmount;

        public BillInfo(int billNumber) {
            this.billNumber = billNumber;
        }
    }

    public static class AgeVerificationInfo implements Serializable {
        public static final int MAX_AGE_RESTRICTION = 21;

        public java.util.Date dateOfBirth;

        public java.util.Date documentExpDate;

        @Expose
        @SerializedName("verifiedBy")
        public Integer verifiedBy;

        @Expose
        @SerializedName("verifiedAge")
        public Integer verifiedAge;

        @Expose
        @SerializedName("documentHash")
        public String documentHash;

        public AgeVerificationInfo() {
        }

        public static AgeVerificationInfo fromJson(String json) {
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject tsm = new JSONObject(json);
                    if (tsm.has("avi")) {
                        return JsonParser.fromJson(tsm.getJSONObject("avi"), AgeVerificationInfo.class);
                    }
                } catch (Exception e) {
                    LogManager.log(e);
                }
            }

            return null;
        }

        public void setDriverLicense(AamvaDocumentDecoder.DriverLicense driverLicense) {
            this.dateOfBirth = driverLicense != null ?
                    driverLicense.dateOfBirth : null;

            this.documentExpDate = driverLicense != null ?
                    driverLicense.expDate : null;

            this.documentHash = driverLicense != null ?
                    driverLicense.getHash() : null;
        }
    }

    public static class OrderCustomerInfo implements Serializable {
        public static final Double INVALID_REWARDS_AMOUNT = -1.0;

        @Expose
        @SerializedName("firstName")
        public String firstName;

        @Expose
        @SerializedName("lastName")
        public String lastName;

        @Expose
        @SerializedName("cellPhone")
        public String cellPhone;

        @Expose
        @SerializedName("email")
        public String email;

        @Expose
        @SerializedName("rewardAmount")
        public Double rewardAmount;

        @Expose
        @SerializedName("pointsBalance")
        public Double pointsBalance;

        @Expose
        @SerializedName("rewardDescription")
        public String rewardDescription;

        public OrderCustomerInfo() { }

        public OrderCustomerInfo(CustomerInfo customerInfo) {
            this();

            firstName = customerInfo.getFirstName();
            lastName = customerInfo.getLastName();
            cellPhone = customerInfo.getCustomerCellPhone();
            email = customerInfo.getCustomerEmail();

            CustomerInfo.LoyaltyInfo loyaltyInfo = customerInfo.getLoyaltyInfo();
            if (loyaltyInfo != null) {
                setLoyaltyInfo(loyaltyInfo);
            }
        }

        public OrderCustomerInfo(Double rewardAmount) {
            this();
            this.rewardAmount = rewardAmount;
        }

        public void setLoyaltyInfo(CustomerInfo.LoyaltyInfo loyaltyInfo) {
            rewardAmount = loyaltyInfo.availableAmount;
            pointsBalance = loyaltyInfo.pointsBalance;
            rewardDescription = loyaltyInfo.rewardDescription;

            if (TextUtils.isEmpty(cellPhone)) {
                cellPhone = loyaltyInfo.accountNumber;
            }
            if (TextUtils.isEmpty(firstName)) {
                firstName = loyaltyInfo.customerFirstName;
            }
            if (TextUtils.isEmpty(lastName)) {
                lastName = loyaltyInfo.customerLastName;
            }
        }

        public boolean hasValidReward() {
            return isValidReward(rewardAmount);
        }

        public String toString() {
            return String.format("%s:%s:r:%s:p:%s:%s:%s",
                    this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()),
                    cellPhone,
                    rewardAmount,
                    pointsBalance,
                    firstName,
                    lastName);
        }

        public static boolean isValidReward(Double rewardAmount) {
            return rewardAmount != null && !rewardAmount.equals(INVALID_REWARDS_AMOUNT);
        }

        public static OrderCustomerInfo fromJson(String json) {
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject tsm = new JSONObject(json);
                    if (tsm.has("customerInfo")) {
                        return JsonParser.fromJson(tsm.getJSONObject("customerInfo"), OrderCustomerInfo.class);
                    }
                } catch (Exception e) {
                    LogManager.log(e);
                }
            }

            return null;
        }
    }

    public static class OrderCustomAttributes {
        @Expose
        @SerializedName("qrcs")
        public boolean qrCodeScanned;

        @Expose
        @SerializedName("sp")
        public List<String> scannedPromotions;

        @Expose
        @SerializedName("ap")
        public boolean avalaraProcessed;

        @Expose
        @SerializedName("tp")
        public boolean tasksProcessed;

        @Expose
        @SerializedName("pd")
        public List<Integer> pendingDiscounts;

        @Expose
        @SerializedName("sf")
        public double serviceFee;

        @Expose(deserialize = false)
        @SerializedName("customerInfo")
        public OrderCustomerInfo customerInfo;

        @Expose
        @SerializedName("cpti")
        public String customPaymentTransactionId;

        @Expose
        @SerializedName("app")
        public boolean automaticPaymentsProcessed;

        @Expose
        @SerializedName("ur")
        public boolean useRewards;

        @Expose
        @SerializedName("rpc")
        public boolean rewardPointsCalculated;

        @Expose
        @SerializedName("arr")
        public boolean astroRewardsRequested;

        @Expose
        @SerializedName("lu")
        public LevelUpPaymentProposeTask.LevelUpResponse levelUpTransaction;

        @Expose
        @SerializedName("sd")
        public double serviceDiscount;

        @Expose
        @SerializedName("avi")
        public AgeVerificationInfo ageVerificationInfo;

        @Expose
        @SerializedName("dad")
        public Map<Integer, DiscountApplyDecision> discountApplyDecisions = new HashMap<>();

        @Expose
        public HashMap<Integer, Integer> transactionAttempts;

        @Expose
        @SerializedName("ar")
        public boolean accountReceivable;

        @Expose
        @SerializedName("SynergyAddBonusesResult")
        public String synergyInfo;

        @Expose
        @SerializedName("tsci")
        public TeeSheetCheckIn teeSheetCheckinInfo;

        @Expose
        @SerializedName("orderTag")
        public String reference;

        @Expose
        @SerializedName("rr")
        public boolean referenceRequested;

        @Expose
        @SerializedName("payLaterTips")
        public double payLaterTips;

        @Expose
        @SerializedName("notes")
        public String notes;

        @Expose
        @SerializedName("confirmedShippingMethodId")
        public Integer confirmedShippingMethodId;

        public OrderCustomAttributes() {}

        public static OrderCustomAttributes fromJson(String json) {
            OrderCustomAttributes result = null;

            if (!TextUtils.isEmpty(json)) {
                result = parseOnlyExposed(json, false);

                if (result == null) {
                    result = parseOnlyExposed(json, true);
                }
            }

            return result != null ? result : new OrderCustomAttributes();
        }

        private static OrderCustomAttributes parseOnlyExposed(String json, boolean isExposed) {
            try {
                return JsonParser.fromJson(json, OrderCustomAttributes.class, isExposed);
            } catch (Exception e) {
                String logTitle = "OrderCustomAttributes deserialization failed (exposedOnly = %b):";
                logTitle = String.format(logTitle, isExposed);

                LogManager.log(e, logTitle);
                return null;
            }
        }

        public String toJson() {
            return JsonParser.toJson(this, true);
        }

        private OrderCustomerInfo getCustomerInfo() {
            return customerInfo;
        }

        private void setCustomerInfo(OrderCustomerInfo customerInfo) {
            this.customerInfo = customerInfo;
        }
    }

    public static class OrderRegisterInfo {
        public String _id;
        public String name;

        public OrderRegisterInfo() {}

        public OrderRegisterInfo(String name) {
            this.name = name;
            this._id = name;
        }

        public OrderRegisterInfo mapFromCursor(Cursor cursor) {
            this._id = cursor.getString(0);
            this.name = cursor.getString(1);
            return this;
        }

        public String toString() {
            return name;
        }

        @Override
        public int hashCode() {
            return !TextUtils.isEmpty(_id) ? _id.hashCode() : 0;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (obj instanceof OrderRegisterInfo) {
                return hashCode() == obj.hashCode();
            } else {
                return super.equals(obj);
            }
        }
    }

    public static class DeliveryFeeInfo {
        public String name;
        public String sku;
        public double amount;
    }

    //endregion
}
