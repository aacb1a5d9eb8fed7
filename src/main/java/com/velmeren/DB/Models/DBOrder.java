/*
 * Persists a point-of-sale order as an ActiveAndroid row and owns the in-memory graph of its
 * items, payments, tips and tax records. Each of these is loaded lazily by order id or mobile id
 * and cached until a matching reload method drops it. Most edits lead to onOrderChanged, which
 * reruns automated and order-level discounts, tax records, the service fee and discount, cart
 * restrictions and the stored totals. The changesAllowed flag locks edits, and forceOrderChanges
 * lifts that lock around a block of code. Values without their own column live in a JSON
 * custom-attributes object that is parsed once, changed in memory and written back by
 * saveWithoutRelations. finalizeOrder stamps the order and settles pay-later payments, tips,
 * package redemptions and customer sales, saveWithRelations writes the whole graph in one
 * transaction, and validate reports the first broken business rule as an OrderInvalidException.
 */
package com.velmeren.DB.Models;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.Pair;
import android.util.SparseArray;
import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Derivatives.DBAccountPayment;
import com.velmeren.DB.Models.Derivatives.DBLevelUpPayment;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.AamvaDocumentDecoder;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentTask;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.Syncronization.Specific.Shipping.UpdateShippingDetailsTask;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCheckIn;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCustomer;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.KeyValueHolder;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.Date;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored in the DBOrder table with _id as the local row key. The id and mobileId fields used
 * throughout for queries and child links are inherited from the synced-entity superclass. The id
 * is filled later than mobileId, and onPermanentIdAssigned copies the new id onto every child
 * record.
 */
@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {
    /**
     * Keys under which toMapRepresentation nests the customer, the card token and the child
     * collections. That method repeats the same string literals instead of using these constants,
     * so a renamed key must be changed in both places.
     */
    public static final String MAP_REPRESENTATION_ITEMS = "items";
    public static final String MAP_REPRESENTATION_CUSTOMER = "customer";
    public static final String MAP_REPRESENTATION_TAXES = "orderTaxes";
    public static final String MAP_REPRESENTATION_PAYMENTS = "payments";
    public static final String MAP_REPRESENTATION_TIPS = "orderTips";
    public static final String MAP_REPRESENTATION_CREDIT_CARD_TOKEN = "creditCardToken";
    /**
     * Settings key. finalizeCompletedOrdersIfNeeded compares its stored value with
     * temporaryOrderId, and the held order that matches is never auto-finalized by that pass.
     */
    public static final String CURRENT_TRANSACTION_ID = "CURRENT_TRANSACTION_ID";

    /**
     * Broadcast action names. broadcastEvent sends the order itself under the ORDER_KEY extra.
     * forceOrderChanges, saveWithRelations and deleteWithRelations pass identical string literals
     * rather than these constants, so both must change together.
     */
    public static final String ORDER_UPDATED = "ORDER_UPDATED";
    public static final String ORDER_DELETED = "ORDER_DELETED";
    public static final String ORDER_DID_SAVE = "ORDER_DID_SAVE";
    public static final String ORDER_KEY = "ORDER_KEY";
    public static final String SEARCHED_ORDER_DETAILS_DID_SYNC = "SEARCHED_ORDER_DETAILS_DID_SYNC";
    public static final String SHIPPING_INFO_CHANGED = "SHIPPING_INFO_CHANGED";

    /**
     * Read once when the class loads. When it is true the constructor leaves createdOn null, so
     * such an order gets its creation date only later, from the first addItem, the first on-hold
     * date or finalizeAndSave.
     */
    private static boolean sIsKitchenDisplay = Settings.isAppConfig("kitchenDisplay");

    /**
     * Random UUID assigned in the constructor. It identifies the order before any database id
     * exists, and it is the value that finalizeCompletedOrdersIfNeeded matches against the stored
     * current transaction id.
     */
    @Column public String temporaryOrderId;
    /**
     * prepareTotals overwrites subtotalExclTax and discount from the live items and sets total
     * from calculateTotal. These columns are therefore snapshots that lag behind item edits until
     * onOrderChanged runs again.
     */
    @Column public double subtotalExclTax = 0;
    @Column public double subtotalInclTax = 0;
    /**
     * Only one of tax and taxes holds the tax total at a time. setPreparedTaxTotal writes tax and
     * zeroes taxes when the company's external tax flag is on, and does the reverse otherwise.
     * getTotal(boolean) adds both, which gives the same result in either mode.
     */
    @Column public double tax = 0;
    @Column public double taxes = 0;
    /**
     * Cached sum of the tip records. setPreparedTipTotal updates it together with total, and
     * resume copies getTipAmount into it before recalculating.
     */
    @Column public double tips = 0;
    @Column public double total = 0;
    /**
     * Mirrors the exemption that setTaxExempt and applyItemTaxSettings push onto every item.
     * Assigning the field directly skips the item updates and the recalculation.
     */
    @Column public boolean isTaxExempt = false;
    /**
     * Sum of the item discount amounts after prepareTotals. updateCdpProgramDiscount later adds
     * the part of the service discount that exceeds the fee, and createRefundOrder may copy the
     * original order's value when the refunded item discounts do not add up to it.
     */
    @Column public double discount;
    // don't apply automation discount for this order if this column is set to TRUE
    @Column public boolean isDiscountsAutomationDisabled = false;
    /**
     * Amount still owed after finalization. finalizeOrder adds each pay-later payment to it, and
     * an additional-payment order subtracts what it paid from its parent's balance. A positive
     * balance sets the accountReceivable attribute and can make OrderStatus report WithBalance.
     */
    @Column public double frwdBalance;
    @Column public double remainingBalance;
    @Column public double balance = 0;
    /**
     * Set at finalization from getEstimatedRewardPoints, except on additional-payment orders,
     * which keep their current value.
     */
    @Column public double earnedRewardPoints;
    @Column public double rewardPoints;
    @Column public boolean isSplit = false;
	/**
	 * Marks a refund order. getPaidTotal flips its sign, removeVirtualPaymentsIfNeeded and
	 * adjustObligationIfNeeded act only when it is set, and OrderStatus reports such orders as
	 * Refunded.
	 */
	@Column public boolean isReturn;
	/**
	 * Snapshot of hasOfflinePayments taken during finalization. Later payment changes do not
	 * update it.
	 */
	@Column public boolean hasOfflinePayments;
	/**
	 * Due date of the next installment. finalizeOrder sets it for split payments, and
	 * setPaymentSplitNumber clears it whenever the split changes.
	 */
	@Column public Date nextPaymentDate;
	@Column public Double latitude;
	@Column public Double longitude;

    /**
     * Filled only by setCashRegister during finalizeAndSave, from the active register. When there
     * is no active register both ids keep their previous values.
     */
    @Column public Integer cashRegisterId;
    @Column public Long cashRegisterMobileId;
	/**
	 * Written together with finalizedDate in finalizeOrder. isFinalizedOnThisDevice compares
	 * finalizedDeviceId with this device's id and MAC address.
	 */
	@Column public String finalizedRegisterName;
	@Column public String finalizedDeviceId;
	@Column public String finalizedDeviceName;

	/**
	 * Default false. setIsMemberPriceEligible pushes changes to each item's member price, and
	 * setCustomer sets it from whether the new customer has an active membership.
	 */
	@Column public boolean isMemberPriceEligible = false;

    /**
     * Either id may be null. getCustomer looks the customer up by both, and setCustomer compares
     * customerMobileId to decide whether customer-specific data must be cleared.
     */
    @Column public Long customerMobileId;
    @Column public Integer customerId;

    /**
     * Null when no order type is set. While the order is still a local draft, getShippingOption
     * derives the shipping option from this type. validate requires it for restaurants.
     */
    @Column public Integer orderTypeId;
    /**
     * Null until finalization, which defaults it to the AndroidPos source. isOnline treats only
     * ids listed in OrderSource.ALL_ONLINE as online.
     */
    @Column public Integer orderSourceId;
	/**
	 * Latest time the order was put on hold. setOnHoldDate also treats a null value as a first
	 * hold, and finalizeOrder clears it when it finalizes a held order.
	 */
	@Column public Date lastPutOnHoldDate;

	@Column public String partyName;
	@Column public int partySize;

    /**
     * When true, setSalesperson and addItem give the order's assigned salesperson to each item
     * that has none of its own.
     */
    @Column public boolean shouldApplySalespersonToAllItems;
    /**
     * Set to the session user by the constructor and again at finalization. It is separate from
     * assignedSalesPersonId, which getSalesperson loads and setSalesperson writes.
     */
    @Column public Integer salesPersonId;
    @Column public Integer assignedSalesPersonId;
	/**
	 * Written during saveWithRelations from the first service item that has a salesperson. It
	 * keeps its old value when no item qualifies.
	 */
	@Column public String firstSalesPersonName;

    @Column public Integer companyId;
    /**
     * Shipping.Type id. The constructor copies the company default, setShippingOption clears the
     * shipping dates whenever the id changes, and removeItem recomputes it when the removed item
     * used the same option.
     */
    @Column public Integer shippingOptionId;
    /**
     * Shipping.Status id. setShippingStatus also copies the status to each item, and isUnfulfilled
     * never counts a null status as unfulfilled.
     */
    @Column public Integer shippingStatusId;
    @Column public Integer deliveryEmployeeId;
    @Column public Integer deliveryProviderId;
	@Column public String externalDeliveryProvider;
	/**
	 * Serialized Shipping.Info. getShippingInfo parses it back, and setShippingInfo stores null
	 * for an info whose JSON form is empty.
	 */
	@Column public String shippingDetailsData;
	@Column public Date shippingDate;

    /**
     * setShippingDates defaults both of these to shippingDate when no explicit start or end is
     * given. updateOrderShippingDetails shifts them by the same offset as the shipping date.
     */
    @Column public Date processingStartDate;
    @Column public Date processingEndDate;
    // Set when the order is finalized: the date and the device that finalized it.
    @Column public Date finalizedDate;
    /**
     * Rewritten at several points: in the constructor, on the first addItem of an unsaved order,
     * on the first on-hold date, and in finalizeAndSave, which uses the first payment's creation
     * time or else the finalized date.
     */
    @Column public Date createdOn;

    /**
     * isPaymentsSplitted is derived from paymentsSplitNumber in setPaymentSplitNumber and is not
     * meant to be set on its own. getChargeTotal divides by the split number whenever it is true.
     */
    @Column public boolean isPaymentsSplitted;
	@Column public Integer paymentsSplitNumber;
	@Column public boolean isTipAdjusted;
	/**
	 * Number of checks the bill is split into. getCheckSplitCount maps null, zero and negative
	 * values to 1.
	 */
	@Column public Integer checkSplitCount;
	@Column public Boolean isPaymentsSplitFinished;

	/**
	 * Boxed so that null counts as allowed. Only an explicit false locks the order in
	 * isChangesAllowed.
	 */
	@Column public Boolean changesAllowed;
    /**
     * Changed through setOnHold, which refuses to hold a finalized order and evicts the order
     * graph from the cache.
     */
    @Column public boolean isOnHold;

	/**
	 * Link from a refund or additional-payment order back to its source order. getReturnedOrder
	 * and getPreviousOrder resolve it, and getReturns queries the reverse direction.
	 */
	@Column public Integer previousOrderId;
	@Column public Long previousOrderMobileId;

	@Column public Integer kioskDeviceId;

    @Column public String deviceId;
	/**
	 * The device name is also the per-day grouping key used by getNextDefaultOrderNumber.
	 */
	@Column public String deviceName;
    @Column public String version;

	/**
	 * Register label taken from the device at construction. getAvailableRegistersQuery lists the
	 * distinct values of this column.
	 */
	@Column public String registerName;
    // Order reference number, stored in the "tableNumber" column.
	@Column(name = "tableNumber") public String customReference;

    /**
     * Copied from the company currency at construction when both exist; otherwise it stays null.
     */
    @Column public String currencyCode;

    /**
     * Cleared in setCustomer whenever the customer changes.
     */
    @Column public Integer marketingLogId;

	/**
	 * Raw JSON behind OrderCustomAttributes. Edits go to mCustomAttributesCache and reach this
	 * column only in saveWithoutRelations, so a value written straight here while a cache exists
	 * is overwritten on the next save.
	 */
	@Column public String customAttributes;

	/**
	 * Id form of the cached token. setCreditCardToken keeps the id and the cached object in step.
	 */
	@Column public Integer creditCardTokenId;

	@Column public String transactionErrors;

    /**
     * All 31 value bits are set. validate treats the parameter as "before save" only when every
     * one of them is set, so clearing any flag also switches off the save-time checks. Example:
     * the default runs the save, payment and EBT checks, while clearing VALIDATE_PARAM_ON_HOLD
     * leaves 0x7FFFFFFE, which keeps only the EBT check.
     */
    public static final int VALIDATE_PARAM_DEFAULT = Integer.MAX_VALUE;
    /**
     * Validation flag for on-hold checks.
     */
    public static final int VALIDATE_PARAM_ON_HOLD = 0x1;
    /**
     * Validation flag for EBT restriction checks.
     */
    public static final int VALIDATE_PARAM_EBT_RESTRICTION = 0x2;
    /**
     * Not a column, so every loaded order starts with all checks on.
     */
    private int mCurrentOrderValidationParam = VALIDATE_PARAM_DEFAULT;
    /**
     * Parsed form of customAttributes. Null means it will be reparsed on the next access, which
     * reloadCustomAttributes and saveWithoutRelations both force.
     */
    private OrderCustomAttributes mCustomAttributesCache;
	/**
	 * In-memory only. When set, tips and shipping info are not offered, and at finalization
	 * pay-later payments reduce total instead of growing balance. Under the AddToOriginalTicket
	 * behavior, finalizeOrder moves the payments onto the original order and deletes this one.
	 */
	public boolean isAdditionalPayment = false;
	/**
	 * In-memory switch that makes recalculateDiscount return at once, leaving item discounts and
	 * item totals untouched.
	 */
	public boolean isDisabled = false;

    /**
     * Acts only on refunds. PayLater payments are soft-deleted but stay in the cached payment list
     * until reloadPayments. setOnHold calls this every time the held state changes.
     */
    public void removeVirtualPaymentsIfNeeded() {
        if (isReturn) {
            for (DBPayment payment : getPayments()) {
                if (payment.getPaymentType() == PaymentMethod.Type.PayLater) {
                    payment.markAsDeleted();
                }
            }
        }
    }

    /**
     * All three checks must pass. A non-positive discounted subtotal, as on a refund, turns the
     * program off even when both switches are on. Example: a subtotal of 20.00 with a 20.00
     * discount gives 0, so no service fee or service discount is estimated.
     */
    public boolean isCdpEnabled() {
        DBCompany company = DBCompany.currentCompany();

        if (company == null) {
            return false;
        }

        return company.isCdpEnabled() && cdpEnabled && getDiscountedSubTotal() > 0;
    }

    /**
     * Per-order switch, on by default. isCdpEnabled also needs the company setting and a positive
     * discounted subtotal.
     */
    @Column public boolean cdpEnabled = true;
    /**
     * Returns early on an unchanged value, so repeated calls do not rerun the full onOrderChanged
     * recalculation.
     */
    public void setCdpEnabled(boolean enabled) {
        if (enabled == cdpEnabled) {
            return;
        }

        cdpEnabled = enabled;
        onOrderChanged();
    }

    @Column public Double taxRate;

    /**
     * Lazily loaded caches, where null means "not loaded yet". Each getter fills its cache from
     * the database on first use and the matching reload method clears it. The lists are live, so
     * callers that add to or remove from them change what the next saveWithRelations writes.
     */
    private DBEmployee mDeliveryEmployee;
    private DBEmployee mSalesperson;
    private DBCustomer mCustomer;
    private List<DBTip> mTips;
    private List<DBOrderItem> mVoidedItems;
    private DBCreditCardToken mCreditCardToken;
    private List<DBOrderItem> mItems;
    private List<DBOrderTax> mOrderTaxes;
    private DBOrder mReturnOrder;
    private DBOrder mPreviousOrder;
    private List<DBOrderItem> mAccountReceivableItems;
    private List<DBPayment> mPayments;
    private List<DBPayment> mWebPaymentsToVoidOnRefund;

	/**
	 * Bookings to mark as checked out when the finalized order is saved. removeBookingFromItem and
	 * clearAssociatedAppointments also remove entries.
	 */
	private List<DBBooking> mAppointmentsToCheckout;

    /**
     * recalculateDiscount resets it to isTaxExempt on every run, setTax sets it to true after
     * applying external item taxes, and setTaxExempt keeps it equal to the exemption.
     */
    private boolean mTaxCalculated;
    /**
     * In-memory only. applyCartRestrictions rebuilds it on every recalculation and again in
     * validate.
     */
    private Map<DBCartRestriction, List<DBOrderItem>> mAppliedRestrictions = new HashMap<>();
    private static final String CUSTOM_REFERENCE_COLUMN_NAME = "tableNumber";
	/**
	 * Tells willDiscountProbablyBeInvalidated that order-level discounts were removed since the
	 * last recalculation. recalculateDiscount resets it at the end of each run.
	 */
	private boolean mIsDiscountsCleared = false;
	/**
	 * Queue of order-level discounts waiting for the next recalculateDiscount. It is final, so the
	 * same list object is kept for the life of the order, and it is emptied at the end of every
	 * recalculation.
	 */
	private final List<DBDiscount> mDiscountsToApply = new ArrayList<>();
	/**
	 * Discounts that matched no item with a non-zero subtotal. Their ids are kept in the
	 * pendingDiscounts attribute, so getAppliedDiscounts still offers them after the order is
	 * reloaded.
	 */
	private List<DBDiscount> mPendingDiscounts;

    // Pending discounts are cached in memory and persisted as ids in the custom attributes
    private List<DBDiscount> getPendingDiscounts() {
        // A non-empty cache wins. An empty or null cache falls through and is rebuilt from the
        // stored ids.
        if (mPendingDiscounts != null && !mPendingDiscounts.isEmpty()) {
            return mPendingDiscounts;
        }

        List<Integer> pendingDiscountIds = getCustomAttributes().pendingDiscounts;
        if (pendingDiscountIds != null && !pendingDiscountIds.isEmpty()) {
            mPendingDiscounts = new ArrayList<>();
            // Null ids and ids whose discount no longer exists locally are skipped, so the result
            // can be shorter than the stored id list.
            for (Integer discountId : pendingDiscountIds) {
                if (discountId == null) {
                    continue;
                }

                DBDiscount discount = SyncableEntity.findById(DBDiscount.class, discountId);
                if (discount != null) {
                    mPendingDiscounts.add(discount);
                }
            }
            return mPendingDiscounts;
        }

        // This empty list is not stored. A caller that adds to it must pass it to
        // setPendingDiscounts to keep the change.
        return new ArrayList<>();
    }

    /**
     * Used by recalculateDiscount for a discount that no item could take. The grown list is
     * written back, so both the cache and the stored id list include the new discount.
     */
    private void addPendingDiscount(DBDiscount discount) {
        List<DBDiscount> pendingDiscounts = getPendingDiscounts();
        pendingDiscounts.add(discount);
        setPendingDiscounts(pendingDiscounts);
    }

    /**
     * A null or empty list stores null ids rather than an empty array. The attribute change
     * reaches the database only when the order is next saved.
     */
    private void setPendingDiscounts(List<DBDiscount> pendingDiscounts) {
        mPendingDiscounts = pendingDiscounts;
        List<Integer> pendingDiscountIds = pendingDiscounts != null && !pendingDiscounts.isEmpty()
                ? ListHelper.select(pendingDiscounts, new ListHelper.ItemDelegate<DBDiscount, Integer>() {
            @Override
            public Integer getItem(DBDiscount discount) {
                return discount.id;
            }
        }) : null;
        getCustomAttributes().pendingDiscounts = pendingDiscountIds;
    }

	/**
	 * Records which items a restriction hit and flags each of those items. applyCartRestrictions
	 * clears the map on every run, so entries last only until the next recalculation.
	 */
	public void applyRestriction(DBCartRestriction restriction, List<DBOrderItem> items) {
        mAppliedRestrictions.put(restriction, items);
        for (DBOrderItem orderItem : items) {
            orderItem.applyRestriction(restriction);
        }
    }

    public Map<DBCartRestriction, List<DBOrderItem>> getAppliedRestrictions() {
        return mAppliedRestrictions;
    }

    /**
     * Clears both the order map and each item's own restriction state, so the two agree before
     * restrictions are applied again.
     */
    public void clearAppliedRestrictions() {
        mAppliedRestrictions.clear();
        for (DBOrderItem orderItem : getItems()) {
            orderItem.clearAppliedRestrictions();
        }
    }

    /**
     * Starts from the order's current applied discounts, queues the result and recalculates.
     */
    public boolean addAndApplyDiscounts(List<String> couponCodes, boolean allowDuplicates) {
        return addAndApplyDiscounts(couponCodes, getAppliedDiscounts(), allowDuplicates, true);
    }

    /**
     * Returns true only if at least one code added a new discount, and unknown codes are skipped.
     * Unless couponCodes is empty, the resulting list is queued even when nothing new was added.
     * Example: codes A and B, where A is unknown and B is already applied with duplicates
     * disallowed, return false but still requeue the existing discounts.
     */
    public boolean addAndApplyDiscounts(List<String> couponCodes, List<DBDiscount> discounts, boolean allowDuplicates, boolean notifyOrderChanged) {
        if (couponCodes.isEmpty()) {
            return false;
        }

        boolean added = false;
        for (String couponCode : couponCodes) {
            final DBDiscount discount = DBDiscount.findByCouponCode(couponCode);
            if (discount == null) {
                continue;
            }

            // Duplicates are detected by discount id, not by coupon code, so two codes that
            // resolve to the same discount count as one.
            if (!allowDuplicates && ListHelper.firstOrDefault(discounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount appliedDiscount) {
                    return Objects.equals(appliedDiscount.id, discount.id);
                }
            }) != null) {
                continue;
            }

            // The caller's list is changed in place. applyCustomerGroupDiscountIfNeeded relies on
            // this when it passes its own list.
            discounts.add(discount);
            added = true;
        }

        applyDiscounts(discounts, notifyOrderChanged);
        return added;
    }

    public void applyDiscounts(List<DBDiscount> discounts) {
        applyDiscounts(discounts, true);
    }

    /**
     * No amounts are computed here. The list is queued in mDiscountsToApply and consumed by
     * recalculateDiscount during onOrderChanged; with notifyOrderChanged false the queue waits for
     * the next recalculation. An empty list instead clears every order-assigned discount on the
     * items. Pending discounts are dropped first because the new list replaces them.
     */
    public void applyDiscounts(List<DBDiscount> discounts, boolean notifyOrderChanged) {
        setPendingDiscounts(null);

        if (discounts.isEmpty()) {
            clearOrderLevelDiscounts();
        } else {
            mDiscountsToApply.addAll(discounts);
        }

        if (notifyOrderChanged) {
            onOrderChanged();
        }
    }

    /**
     * Re-applies the full current list with the new discount at its end, so earlier order-level
     * discounts keep their order.
     */
    public void addToAppliedDiscounts(DBDiscount discount) {
        List<DBDiscount> appliedDiscounts = getAppliedDiscounts();
        appliedDiscounts.add(discount);
        applyDiscounts(appliedDiscounts);
    }

    /**
     * Removes the discount created for a payment, matched by the payment's mobileId.
     */
    public void removePaymentDiscount(final DBPayment payment) {
        removeDiscountsWithPredicate(new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBDiscount discount) {
                return Objects.equals(discount.paymentMobileId, payment.mobileId);
            }
        });
    }

    /**
     * Removes only the first match, then re-applies the remaining list so item amounts are
     * recalculated.
     */
    private void removeDiscountsWithPredicate(ListHelper.ItemDelegate<DBDiscount, Boolean> predicate) {
        List<DBDiscount> appliedDiscounts = getAppliedDiscounts();
        DBDiscount discount = ListHelper.firstOrDefault(appliedDiscounts, predicate);
        if (discount == null) {
            return;
        }

        appliedDiscounts.remove(discount);
        applyDiscounts(appliedDiscounts);
    }

    /**
     * Returns the live queue, not a copy. recalculateDiscount clears it at the end of every run.
     */
    public List<DBDiscount> getDiscountsToApply() {
        return mDiscountsToApply;
    }

    /**
     * Sets the cleared flag, so the next onOrderChanged knows automated discounts may need a
     * second pass.
     */
    private void clearOrderLevelDiscounts() {
        mIsDiscountsCleared = true;
        mDiscountsToApply.clear();

        for (DBOrderItem orderItem : getItems()) {
            orderItem.clearOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToOrder);
        }
    }

    public int getValidationParam() {
        return mCurrentOrderValidationParam;
    }

    public void setValidationParam(int validationParam) {
        mCurrentOrderValidationParam = validationParam;
    }

    // Clears the given flag bits
    public void excludeFromValidationParam(int param) {
        // Example: starting from the default, excluding 0x3 leaves 0x7FFFFFFC, which turns off the
        // save, payment and EBT checks in validate.
        mCurrentOrderValidationParam = ~param & mCurrentOrderValidationParam;
    }

    // Sets the given flag bits
    public void addToValidationParam(int param) {
        // Adding back a cleared bit restores that bit. Only when all bits are set again does
        // validate run the save-time checks.
        mCurrentOrderValidationParam = param | mCurrentOrderValidationParam;
    }

	/**
	 * In-memory flags with no column, so they reset whenever the order is reloaded.
	 */
	private boolean mIsRainCheckRefund;
	private boolean mIsHstRebateEligible = false;

    public boolean isRainCheckRefund() {
        return mIsRainCheckRefund;
    }

    public void setIsRainCheckRefund(boolean isRainCheckRefund) {
        mIsRainCheckRefund = isRainCheckRefund;
    }

    public boolean isHstRebateEligible() {
        return mIsHstRebateEligible;
    }

    public void setHstRebateEligible(boolean isHstRebateEligible) {
        mIsHstRebateEligible = isHstRebateEligible;
    }

	/**
	 * Tips are offered only when the company enables them, no tip is recorded or pending on a
	 * payment, the order is neither split into installments nor an additional payment, and both
	 * the amount due and the tip-eligible subtotal are positive. Example: a fully paid order has a
	 * getTotalToPay of 0 and is therefore not eligible.
	 */
	public boolean isEligibleForTips() {
		DBCompany company = DBCompany.currentCompany();

		boolean allowTips = company != null && company.tipsEnabled;
		boolean tipsAdjusted = getTipAmount() > 0 || !getPaymentsWithTips().isEmpty();

		return allowTips && !tipsAdjusted && !isPaymentsSplitted && !isAdditionalPayment && getTotalToPay() > 0 && getTipEligibleSubTotal() > 0;
	}

    /**
     * Builds the view of one check when items, tips and payments are split by splitBillNumber.
     * Records with a null bill number belong to every check. Example: an item with bill number 2
     * is shown only on check 2, while an item without a number is on all checks.
     */
    public BillInfo createBillInfo(final int billNumber) {
        final BillInfo billInfo = new BillInfo(billNumber);

        List<DBOrderItem> billItems = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem orderItem) {
                return orderItem.splitBillNumber == null || Objects.equals(orderItem.splitBillNumber, billNumber);
            }
        });

        for (DBOrderItem orderItem : billItems) {
            // Items are recalculated first, so the temporary order below builds its totals from
            // fresh item totals.
            orderItem.recalculateTotal(true);
        }

        billInfo.orderItems = billItems;
        billInfo.tips = ListHelper.filter(getTips(), new ListHelper.ItemDelegate<DBTip, Boolean>() {
            @Override
            public Boolean getItem(DBTip item) {
                return item.splitBillNumber == null || Objects.equals(item.splitBillNumber, billNumber);
            }
        });
        billInfo.payments = ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment payment) {
                return payment.splitBillNumber == null || Objects.equals(payment.splitBillNumber, billNumber);
            }
        });

        // Tax records are generated only from this bill's items instead of being copied from the
        // order's records, so each check shows only its own taxes.
        billInfo.orderTaxes = generateItemsTaxes(billInfo.orderItems, null);

        billInfo.tipsAmount = sumTips(billInfo.tips);

        // A throwaway order that reuses the bill's lists, so its total methods work on the bill
        // without any database query. The constructor still reads session, device and company
        // data, and this order is not saved here.
        DBOrder billTempOrder = new DBOrder();
        billTempOrder.customAttributes = customAttributes;
        billTempOrder.mItems = billInfo.orderItems;
        billTempOrder.mTips = billInfo.tips;
        billTempOrder.mPayments = billInfo.payments;
        billTempOrder.mOrderTaxes = billInfo.orderTaxes;
        billTempOrder.tips = billInfo.tipsAmount;
        billTempOrder.prepareTotals();

        int splitCount = getCheckSplitCount();
        // Without check splitting the bill covers the whole order, so its charge is the temporary
        // order's own charge total.
        if (splitCount == 1) {
            billInfo.chargeTotal = billTempOrder.getChargeTotal();
        } else {
            // Tips are left out here and the bill's own tips are added after the split, so tips
            // belonging to one check are never divided among all checks.
            double billTotal = billTempOrder.calculateTotal(false);
            billTotal += billTempOrder.getServiceFee();
            billTotal -= billTempOrder.getServiceDiscount();
            billTotal = Money.roundToCents(billTotal);

            // Divide the bill total by the payment split count
            if (isPaymentsSplitted) {
                // Installments are divided out first. Example: a 90.00 bill paid in 3 installments
                // becomes 30.00 before the check split.
                billTotal = Money.roundToCents(billTotal / (double)getPaymentSplitNumber());
            }

            // Money.roundToEven spreads the total over splitCount checks, and its last argument is
            // true only for bill 0. The bill's tips are added afterwards. Example: if the split
            // gives 15.00 and the bill carries 2.00 of tips, the charge is 17.00.
            double splitAmount = Money.roundToEven(billTotal, splitCount, (billNumber == 0));
            billInfo.chargeTotal = Money.add(splitAmount, billInfo.tipsAmount);
        }

        billInfo.billTempOrder = billTempOrder;

        return billInfo;
    }

	/**
	 * Stamps session, device and company defaults. Even the temporary order built by
	 * createBillInfo reads these singletons.
	 */
	public DBOrder() {
		DBCompany currentCompany = DBCompany.currentCompany();

		this.temporaryOrderId = UUID.randomUUID().toString();
		this.companyId = UserSession.getInstance().getCurrentCompanyId();
		this.salesPersonId = UserSession.getInstance().getCurrentUserId();
		this.createdOn = sIsKitchenDisplay ? null : DateUtil.sqlNow();
		this.changesAllowed = true;
		this.isOnHold = false;
		this.deviceId = ICDevice.getDeviceId();
        this.deviceName = ICDevice.getDeviceName();
		this.version = LocalizationManager.getAppVersion();
		this.registerName = ICDevice.getUserDefinedName();

		if (currentCompany != null) {
			DBCurrency currency = currentCompany.getCurrency();
			if (currency != null) {
				this.currencyCode = currency.currencyCode;
			}

			this.shippingOptionId = currentCompany.getDefaultShippingMethod().id;
		}
	}

    //region Order Custom Attributes
    public OrderCustomAttributes getCustomAttributes() {
        // Returns the same mutable object on every call. Callers change its fields directly, and
        // saveWithoutRelations serializes them back into customAttributes.
        if(mCustomAttributesCache == null) {
            mCustomAttributesCache = OrderCustomAttributes.fromJson(customAttributes);
        }

        return mCustomAttributesCache;
    }

    public void reloadCustomAttributes() {
        // Drops the cached object and any unsaved attribute changes with it. The next
        // getCustomAttributes call reparses the stored JSON.
        mCustomAttributesCache = null;
    }
    //endregion

    //region Transaction Attempts
    public int getTransactionAttempt(PaymentMethod paymentMethod) {
        // Counts are kept per payment method id inside the custom attributes, so they survive a
        // save and reload. A method that was never tried returns 0.
        HashMap<Integer, Integer> transactionAttempts = getCustomAttributes().transactionAttempts;
        Integer attempt = transactionAttempts != null ? transactionAttempts.get(paymentMethod.getId()) : null;
        return attempt != null ? attempt : 0;
    }

    /**
     * Creates the map on first use and stores it in the attributes. Example: a method with no
     * entry goes to 1, and a second call returns 2.
     */
    public int incrementTransactionAttempt(PaymentMethod paymentMethod) {
        HashMap<Integer, Integer> transactionAttempts = getCustomAttributes().transactionAttempts;
        if (transactionAttempts == null) {
            transactionAttempts = new HashMap<>();
            getCustomAttributes().transactionAttempts = transactionAttempts;
        }

        Integer id = paymentMethod.getId();
        Integer currentAttempt = transactionAttempts.get(id);
        currentAttempt = currentAttempt == null ? 0 : currentAttempt;

        int newAttempt = currentAttempt + 1;
        transactionAttempts.put(id, newAttempt);

        return newAttempt;
    }
    //endregion

    public double getOrderPackageItemsQuantity(final Integer orderPackageItemId, final Long itemId) {
        // Sums the redemption quantities of other lines that redeem the same package item. The
        // line whose mobileId equals itemId is excluded, so a line being edited is not counted
        // against itself. Example: lines redeeming 2 and 3 of one package item, queried with the
        // first line's id, return 3.
        return ListHelper.sumDouble(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Double>() {
            @Override
            public Double getItem(DBOrderItem item) {
                if (item.isPrepaidPackageRedemption() &&
                        orderPackageItemId.equals(item.orderPackageItemId) &&
                        !item.mobileId.equals(itemId)) {
                    return item.redemptionQuantity;
                } else return 0.0;
            }
        });
    }

    /**
     * True when any line sells a prepaid package. Redemption lines are recognized separately by
     * isPrepaidPackageRedemption.
     */
    public boolean hasPrepaidPackages() {
        return ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.isPrepaidPackage();
            }
        }).size() > 0;
    }
    public boolean isUnfulfilled() {
        return isUnfulfilled(shippingOptionId, shippingStatusId);
    }
    public boolean isOnline() {
        return isOnline(orderSourceId);
    }
    /**
     * Unfulfilled means a shipping option id greater than None's plus a known status that is not
     * one of the completed statuses. Example: a shipped option with status NotYetShipped is
     * unfulfilled, the same option with Delivered is not, and a null status never is. The method
     * is static so OrderStatus.fromOrderCursor can use it on raw cursor values.
     */
    public static boolean isUnfulfilled(Integer shippingOption, Integer shippingStatus) {
        int noShipping = Shipping.Type.None.id;
        List<Integer> completedShippingStatuses = Arrays.asList(
                Shipping.Status.ShippingNotRequired.getId(),
                Shipping.Status.Shipped.getId(),
                Shipping.Status.Delivered.getId(),
                Shipping.Status.Canceled.getId(),
                Shipping.Status.Undeliverable.getId()
        );
        return shippingOption != null &&
                shippingOption > noShipping &&
                shippingStatus != null &&
                !completedShippingStatuses.contains(shippingStatus);
    }

    /**
     * Unknown ids fall back to AndroidPos in OrderSource.fromId and therefore count as not online.
     */
    public static boolean isOnline(Integer orderSourceId) {
        return orderSourceId != null && OrderSource.fromId(orderSourceId).isOnline();
    }

    /**
     * True when any active discount on the items has a limitation type other than Unlimited.
     * Records whose discount no longer exists are ignored.
     */
    public boolean containsDiscountsWithLimitations() {
        return ListHelper.firstOrDefault(getActiveOrderDiscounts(), new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBOrderDiscount item) {
                DBDiscount discount = item.getDiscount();
                return discount != null && discount.getLimitationType() != DBDiscount.LimitationType.Unlimited;
            }
        }) != null;
    }

	/**
	 * Requires a valid customer. In strict mode a product-bundle discount counts only if one of
	 * its products is in the order; otherwise any bundle discount with at least one product is
	 * enough.
	 */
	public boolean anyDataForHistoricalBasedDiscounts(boolean strict) {
		DBCustomer customer = getCustomer();
		if (!DBCustomer.isValidCustomer(customer)) {
			return false;
		}

		List<DBOrderItem> orderItems = getItems();
		List<DBDiscount> discounts = DBDiscount.getAutomatedDiscounts();

		for (DBDiscount discount : discounts) {
			if (discount.getAutomationSettings().type == DBDiscount.AutomationType.ProductBundle) {
				final List<DBDiscountAppliedToProductService> appliedProducts = discount.getAppliedProducts();

				if (strict) {
					DBOrderItem orderItem = ListHelper.firstOrDefault(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
						@Override
						public Boolean getItem(final DBOrderItem orderItem) {
							return ListHelper.firstOrDefault(appliedProducts, new ListHelper.ItemDelegate<DBDiscountAppliedToProductService, Boolean>() {
								@Override
								public Boolean getItem(DBDiscountAppliedToProductService discountAppliedToProductService) {
									return discountAppliedToProductService.productId.equals(orderItem.productId);
								}
							}) != null;
						}
					});

					if (orderItem != null) {
						return true;
					}
				} else if (!appliedProducts.isEmpty()) {
					return true;
				}
			}
		}

		return false;
	}

    public boolean isTaxCalculated() {
        return mTaxCalculated;
    }

    public boolean isChangesAllowed() {
        return changesAllowed != Boolean.FALSE;
    }

    public void setChangesAllowed(boolean value) {
        changesAllowed = value;
    }

    public Shipping.Status getShippingStatus() {
        return Shipping.Status.withId(shippingStatusId);
    }

    /**
     * Also copies the status onto every item, so the order status and the line statuses agree.
     */
    public void setShippingStatus(Shipping.Status value) {
        shippingStatusId = value.getId();

        for (DBOrderItem item : getItems()) {
            item.setShippingStatus(value);
        }
    }

    /**
     * The lock state is looked up in DBEntityLock by mobileId on every call, not cached.
     */
    public boolean isLocked() {
        return DBEntityLock.isEntityLocked(mobileId);
    }

    /**
     * Returns a new list, so callers may change it freely.
     */
    public List<DBOrderItem> getItemsWithEztProCheckIns() {
        List<DBOrderItem> result = new ArrayList<>();

        for (DBOrderItem item : getItems()) {
            if (item.hasEztProCheckIns()) {
                result.add(item);
            }
        }

        return result;
    }

    public static String getNextDefaultOrderNumber() {
        // Counts every DBOrder row on this device name whose createdOn is at or after the start of
        // today, with no filter for deleted or held rows, then adds the configured daily start
        // count plus one. Example: a DAILY_ORDER_START_COUNT of 100 with 4 rows today yields
        // "105".
        String currentDateString = String.format("%s", DateUtil.beginningOfDay(DateUtil.now()).getTime());
        String deviceName = ICDevice.getDeviceName();

        String[] args = {currentDateString, deviceName};

        // Recorded orders number since beginning of the day
        long ordersNumber = DatabaseUtils.queryNumEntries(ActiveAndroid.getDatabase(),
                "DBOrder",
                "createdOn >= ? AND deviceName = ?",
                args);

        // Initial daily order start count
        int initialCount = Settings.getInt("DAILY_ORDER_START_COUNT", 0);

        return String.valueOf(initialCount + ordersNumber + 1);
    }

    public static long getNotProcessedOnlineOrdersCount() {
        // Counts online orders that still need processing: not held, not deleted, with a shipping
        // option above None and a status of NotYetShipped. The source list comes from
        // OrderSource.ONLINE_IDS, formatted into the SQL.
        String orderSourcesIds = String.format("%s IN (%s)", "orderSourceId", OrderSource.ONLINE_IDS);

        return new Select()
                .from(DBOrder.class)
                .where("isOnHold = 0")
                .and("isDeleted = 0")
                .and("shippingOptionId > ?", Shipping.Type.None.id)
                .and("shippingStatusId = ?", Shipping.Status.NotYetShipped.getId())
                .and(orderSourcesIds)
                .count();
    }

    public static void finalizeCompletedOrdersIfNeeded() {
        // Recovery pass over held orders that are already marked as inserted. Each complete one is
        // finalized and saved, except the one whose temporaryOrderId matches the stored current
        // transaction id.
        final List<DBOrder> heldOrders = new Select()
                .from(DBOrder.class)
                .where("isOnHold = 1")
                .and("isInserted = 1")
                .and("isDeleted = 0")
                .execute();

        for (DBOrder order : heldOrders) {
            String currentOrderId = Settings.getString("CURRENT_TRANSACTION_ID");
            if (!order.temporaryOrderId.equals(currentOrderId)) {
                if (order.isComplete()) {
                    LogManager.log("Auto-finalizing completed order that failed to finalize: %s", order.getDebugDescription());
                    order.finalizeAndSave();
                }
            }
        }
    }

    public static DBOrder createEmptyOrder() {
        // Assigns the guest customer when one exists, and setCustomer then runs onOrderChanged.
        DBOrder newOrder = new DBOrder();

        DBCustomer customer = DBCustomer.getGuestCustomer();
        if (customer != null) {
            newOrder.setCustomer(customer);
        }

        return newOrder;
    }

    public static DBOrder createEmptyRestaurantOrder() {
        // setOrderType recalculates totals, and the reference is generated immediately, so a
        // restaurant ticket has a number before its first save.
        DBOrder newOrder = createEmptyOrder();
        newOrder.setOrderType(DBOrderType.getDefaultOrderType());
        newOrder.generateOrderReferenceIfNeeded();
        return newOrder;
    }

    /**
     * Also resets the finished flag and the next payment date, so changing the split restarts the
     * installment schedule. Example: passing 1 stores null and clears isPaymentsSplitted, while
     * passing 3 stores 3 and sets it.
     */
    public void setPaymentSplitNumber(Integer paymentsSplitNumber) {
        // make sure paymentsSplitNumber is null or at least 2
        this.paymentsSplitNumber = paymentsSplitNumber == null || paymentsSplitNumber <= 1
                ? null
                : paymentsSplitNumber;

        this.isPaymentsSplitted = this.paymentsSplitNumber != null;
        this.isPaymentsSplitFinished = false;
        this.nextPaymentDate = null;
    }

    public Integer getPaymentSplitNumber() {
        return this.paymentsSplitNumber;
    }

    /**
     * Installments need the company setting, a valid customer, a positive total, at least one
     * installment-qualified product and no rental or membership product. The check that runs after
     * totals in onOrderChanged applies the same item, total and customer rules to an existing
     * split.
     */
    public Boolean isInstallmentsAllowed() {
        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null || !currentCompany.isInstallmentsAllowed) {
            return false;
        }

        if (!DBCustomer.isValidCustomer(getCustomer())) {
            return false;
        }

        if (total <= 0) {
            return false;
        }

        boolean allowed = false;
        boolean hasRentalOrMembership = anyRentalOrMembershipItems();
        boolean hasInstallmentItems = anyInstallmentsItems();

        if (!hasRentalOrMembership && hasInstallmentItems) {
            allowed = true;
        }

        return allowed;
    }

    public boolean anyInstallmentsItems() {
        for (DBOrderItem item : getItems()) {
            if (item.getProductService() != null && item.getProductService().qualifiedForInstallment) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any product with a positive rmptProductTypeId counts, whatever type it is.
     */
    public boolean anyRentalOrMembershipItems() {
        for (DBOrderItem item : getItems()) {
            if (item.getProductService() != null &&
                    item.getProductService().rmptProductTypeId != null &&
                    item.getProductService().rmptProductTypeId > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Central recalculation, where each step reads what the previous one wrote. Discounts set the
     * item totals, tax records read the item tax maps, the service fee and discount read tax and
     * tips, and prepareTotals stores the order columns. The stored totals catch up with item edits
     * only when this method runs.
     */
    public void onOrderChanged() {
        // Passes DeviceManager.assertError the condition that the order is finalized or locked,
        // tagged as OrderEditingNotAllowed.
        DeviceManager.assertError(isFinalized() || !isChangesAllowed(),
                DeviceManager.AssertionType.OrderEditingNotAllowed);

        // Evaluated before recalculateDiscount, because that call clears mDiscountsToApply and the
        // cleared flag that this check reads.
        boolean discountProbablyNeedsRecalculation = willDiscountProbablyBeInvalidated();

        recalculateDiscount();

        // A manual discount may invalidate automated ones, so every item is marked as changed and
        // discounts run a second time on the new item state.
        if (discountProbablyNeedsRecalculation) {
            for (DBOrderItem item : getItems()) {
                item.onItemChanged();
            }

            recalculateDiscount();
        }

        generateOrderTaxRecords();
        recalculateServiceTaxes();
        applyCartRestrictions();
        prepareTotals();

        // Runs after prepareTotals because the installment check reads the fresh total.
        fixPossibleInstallmentsIssue();

        // Runs last, so the obligation payment is based on the final total.
        adjustObligationIfNeeded();

        LogManager.log("Order changed: %s", this);
    }

    /**
     * For a refund of an order that still had a balance, keeps one voided PayLater payment whose
     * amount is the refund's negative total, capped at that balance. Example: a refund total of
     * -30.00 against a balance of 20.00 gives 20.00, a total of -10.00 gives 10.00, and a positive
     * total gives 0.
     */
    public void adjustObligationIfNeeded() {
        DBOrder returnedOrder = getReturnedOrder();
        if (!isReturn || returnedOrder == null || returnedOrder.balance <= 0) {
            return;
        }

        DBPayment obligationPayment = ListHelper.firstOrDefault(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment obj) {
                return obj.getPaymentType() == PaymentMethod.Type.PayLater;
            }
        });

        if (obligationPayment == null) {
            obligationPayment = new DBPayment();
            obligationPayment.paymentMethodId = PaymentMethod.Type.PayLater.getId();
            // The new obligation payment is created voided and is added only to the cached list.
            // getPayments excludes voided rows when it reloads.
            obligationPayment.setIsVoid(true);
            getPayments().add(obligationPayment);
        }

        double allItemsTotal = getTotal();
        // Positive totals count as 0, so only money going back to the customer can offset the old
        // balance.
        if (allItemsTotal > 0) {
            allItemsTotal = 0;
        }

        obligationPayment.paymentAmount = Money.roundToCents(Math.min(Math.abs(allItemsTotal), returnedOrder.balance));
    }

    /**
     * Matters only when some automated discount is set to be invalidated by a manual discount. In
     * that case any queued or cleared cart-level discount, or any item-level discount change,
     * predicts that a second pass is needed.
     */
    private boolean willDiscountProbablyBeInvalidated() {
        DBDiscount automatedDiscountThatCanBeInvalidated =
                ListHelper.firstOrDefault(DBDiscount.getAutomatedDiscounts(), new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                    @Override
                    public Boolean getItem(DBDiscount obj) {
                        return obj.getAutomationSettings().invalidateByManualDiscount;
                    }
                });

        if (automatedDiscountThatCanBeInvalidated == null) {
            return false;
        }

        boolean hasCartLevelDiscount = mDiscountsToApply.size() > 0 || mIsDiscountsCleared;
        if (hasCartLevelDiscount) {
            return true;
        }

        DBOrderItem itemLevelDiscount =
                ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem obj) {
                        return obj.isItemLevelDiscountsCleared() || obj.anyItemLevelDiscountsToApply();
                    }
                });

        return itemLevelDiscount != null;
    }

    /**
     * Drops an installment split when the order no longer qualifies: no valid customer, a
     * non-positive total, a rental or membership product, or no installment product.
     */
    private void fixPossibleInstallmentsIssue() {
        boolean needToClear = false;

        if (isPaymentsSplitted) {
            if (!DBCustomer.isValidCustomer(getCustomer())) {
                needToClear = true;
            } else if (total <= 0) {
                needToClear = true;
            } else if (anyRentalOrMembershipItems()) {
                needToClear = true;
            } else if (!anyInstallmentsItems()) {
                needToClear = true;
            }
        }

        if (needToClear) {
            setPaymentSplitNumber(null);
        }
    }

    // Re-estimates the service fee and service discount for the order
    private void recalculateServiceTaxes() {
        // Passing null as the payment type estimates the discount without assuming a new
        // CDP-eligible payment, so only payments already on the order count.
        setServiceFee(getEstimatedServiceFee());
        setServiceDiscount(getEstimatedServiceDiscount(null));
    }

    /**
     * Acts only when the program is on. After a full recalculation, if payments exceed the total,
     * the first CDP-eligible payment hands the overpayment back as change, and the service fee is
     * shared out over the other payments. Returns the amount moved to change, or 0.
     */
    public double fixOverPaymentAmount() {
        double overPaymentAmount = 0;
        DBCompany currentCompany = DBCompany.currentCompany();

        if (currentCompany != null && isCdpEnabled()) {
            DBCompany.CdpSettings cdpSettings = currentCompany.getCdpSettings();

            recalculateTotal(true);
            prepareTotals();

            double paidTotal = getPaidTotal();
            double chargeTotal = getChargeTotal();

            // Compared with getTotal, which excludes the service fee and discount, while the
            // overpayment itself is measured against getChargeTotal, which includes them.
            if (paidTotal > getTotal()) {
                List<DBPayment> payments = getPayments();
                DBPayment cdpPayment = ListHelper.firstOrDefault(payments, new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                    @Override
                    public Boolean getItem(DBPayment obj) {
                        return obj.getPaymentType().isCdpEligible();
                    }
                });

                // Example: with 105.00 paid against a charge total of 102.00 and a service
                // discount present, the overpayment is 3.00, so a 105.00 eligible payment becomes
                // 102.00 and its change grows by 3.00.
                if (cdpPayment != null && getServiceDiscount() != 0) {
                    double change = cdpPayment.getChange();
                    overPaymentAmount = Money.roundToCents(paidTotal - chargeTotal);
                    cdpPayment.paymentAmount = Money.roundToCents(cdpPayment.paymentAmount - overPaymentAmount);
                    cdpPayment.setServiceDiscountChange(overPaymentAmount);
                    cdpPayment.setChange(Money.roundToCents(change + overPaymentAmount));
                }

                List<DBPayment> nonCpdPayments = ListHelper.filter(payments, new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                    @Override
                    public Boolean getItem(DBPayment obj) {
                        return !obj.getPaymentType().isCdpEligible();
                    }
                });
                double allNonCpdPaymentsAmount =
                        ListHelper.sumDouble(nonCpdPayments, new ListHelper.ItemDelegate<DBPayment, Double>() {
                            @Override
                            public Double getItem(DBPayment obj) {
                                return obj.paymentAmount + obj.overPaymentAmount;
                            }
                        });
                double taxPartToDistribute;

                // A percentage program distributes the fee minus the discount, and a flat program
                // distributes the whole fee.
                if (cdpSettings.isTaxPercentage) {
                    taxPartToDistribute = getServiceFee() - getServiceDiscount();
                } else {
                    taxPartToDistribute = getServiceFee();
                }

                // Each non-eligible payment records its share of the fee as overPaymentAmount and
                // charges the rest, with shares proportional to payment totals. Example: payments
                // of 60.00 and 40.00 with 5.00 to distribute become 57.00 with 3.00 over and 38.00
                // with 2.00 over.
                for (DBPayment payment : nonCpdPayments) {
                    double paymentTotal = payment.paymentAmount + payment.overPaymentAmount;
                    double amountToCharge = Money.roundToCents(paymentTotal - paymentTotal / allNonCpdPaymentsAmount * taxPartToDistribute);
                    double overPayment = Money.roundToCents(paymentTotal - amountToCharge);

                    // A negative share, which appears when the distributed part is below zero, is
                    // folded back so the payment charges its full total and records no
                    // overpayment. Example: a 50.00 payment with a -2.00 share first gives 52.00
                    // and then returns to 50.00, with overpayment 0.
                    if (overPayment < 0) {
                        amountToCharge = Money.roundToCents(amountToCharge + overPayment);
                        overPayment = 0;
                    }

                    payment.overPaymentAmount = overPayment;
                    payment.paymentAmount = amountToCharge;
                }
            }
        }

        return overPaymentAmount;
    }

    public void setTaxExempt(boolean taxExempt) {
        // Returns early only when both the flag and mTaxCalculated already match, so a call also
        // brings a stale mTaxCalculated back in line. Every item gets the exemption and is marked
        // changed before the order recalculates.
        if (isTaxExempt == taxExempt && mTaxCalculated == taxExempt) {
            return;
        }
        isTaxExempt = taxExempt;
        mTaxCalculated = taxExempt;
        for (DBOrderItem item : getItems()) {
            item.setTaxExempt(taxExempt);
            item.onItemChanged();
        }
        onOrderChanged();
    }

    public boolean isTaxExempt() {
        return isTaxExempt;
    }

    public boolean isDisableAutomatedDiscounts() {
        return this.isDiscountsAutomationDisabled;
    }

    public void setDisableAutomatedDiscounts(boolean isDisabled) {
        // No-op when the value is unchanged; otherwise recalculates so automated discounts appear
        // or disappear.
        if (this.isDiscountsAutomationDisabled == isDisabled) {
            return;
        }

        this.isDiscountsAutomationDisabled = isDisabled;
        onOrderChanged();
    }

    private String getOrderSelection() {
        // Children point at the order by mobile id before sync and by server id after it, so both
        // are matched. Example: mobileId 17 and id 500 give "(orderMobileId = 17 OR orderId =
        // 500)". The values are formatted straight into the SQL text, which works because both are
        // numbers.
        String orderSelection = String.format("orderMobileId = %s", mobileId);
        if (id != null) {
            orderSelection = String.format("(%s OR orderId = %s)", orderSelection, id);
        }
        return orderSelection;
    }

    public List<DBOrderItem> getItems() {
        // Non-deleted items, newest hold date first. The cached list is live: the public addItem
        // inserts at index 0 to keep new lines on top, and saveWithRelations writes whatever the
        // list holds.
        if (mItems == null) {
            mItems = new Select().from(DBOrderItem.class)
                    .where(getOrderSelection()).and("isDeleted = 0")
                    .orderBy("itemPutOnHoldDate DESC")
                    .execute();
        }
        return mItems;
    }

    private List<DBOrderItem> getVoidedItems() {
        // Voided lines are the soft-deleted rows. voidItem appends to this cache, and
        // toMapRepresentation sends these lines together with the active items.
        if (mVoidedItems == null) {
            mVoidedItems = new Select().from(DBOrderItem.class)
                    .where(getOrderSelection()).and("isDeleted = 1")
                    .orderBy("itemPutOnHoldDate DESC")
                    .execute();
        }
        return mVoidedItems;
    }

    public void reloadItems() {
        // Payments, taxes and tips keep their own caches and reload methods.
        mItems = null;
        mVoidedItems = null;
    }

    public List<DBOrderItem> restoreAccountReceivableItems() {
        // Builds unsaved lines for money this order collected against earlier orders. Payments are
        // grouped by originalOrderId, and each group becomes one line priced at the sum of its
        // amounts. Example: payments of 20.00 and 5.00 for order 42 yield one line of 25.00. The
        // result is cached for the life of this object.
        if (mAccountReceivableItems != null) {
            return mAccountReceivableItems;
        }

        mAccountReceivableItems = new ArrayList<>();
        List<DBPayment> paymentsWithOriginalOrder =
                ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                    @Override
                    public Boolean getItem(DBPayment obj) {
                        return obj.originalOrderId != null;
                    }
                });
        if (!paymentsWithOriginalOrder.isEmpty()) {
            Map<Integer, List<DBPayment>> paymentsByOrder =
                    ListHelper.groupBy(paymentsWithOriginalOrder, new ListHelper.ItemDelegate<DBPayment, Integer>() {
                        @Override
                        public Integer getItem(DBPayment obj) {
                            return obj.originalOrderId;
                        }
                    });

            for (Map.Entry<Integer, List<DBPayment>> entry : paymentsByOrder.entrySet()) {
                DBOrderItem orderFee = new DBOrderItem();
                orderFee.quantity = 1.0d;
                orderFee.itemSource = DBOrderItem.ItemSource.UnpaidBalance.getValue();
                orderFee.name = String.format(LocalizationManager.getString(R.string.unpaid_balance_for_order_format), entry.getKey());
                orderFee.total = orderFee.price = ListHelper.sumDouble(entry.getValue(), new ListHelper.ItemDelegate<DBPayment, Double>() {
                    @Override
                    public Double getItem(DBPayment obj) {
                        return obj.paymentAmount;
                    }
                });

                mAccountReceivableItems.add(orderFee);
            }
        }
        return mAccountReceivableItems;
    }

    public List<DBOrderDiscount> getOrderDiscounts() {
        // Includes every record each item reports, deleted or inactive; getActiveOrderDiscounts is
        // the filtered counterpart.
        List<DBOrderDiscount> orderDiscounts = new ArrayList<>();
        for (DBOrderItem item : getItems()) {
            orderDiscounts.addAll(item.getOrderDiscounts(null));
        }
        return orderDiscounts;
    }

    public List<DBOrderDiscount> getActiveOrderDiscounts() {
        List<DBOrderDiscount> orderDiscounts = new ArrayList<>();
        for (DBOrderItem item : getItems()) {
            orderDiscounts.addAll(item.getActiveOrderDiscounts(null));
        }
        return orderDiscounts;
    }

    public List<DBCustomerSale> getCustomerSales() {
        // Not cached; every call queries by mobile id, and also by server id once one is known.
        From query = new Select().from(DBCustomerSale.class).where("orderMobileId = ?", mobileId);
        if (id != null) {
            query.or("orderId = ?", id);
        }

        return query.execute();
    }

    public List<DBBooking> getBookings() {
        From query = new Select().from(DBBooking.class).where("orderMId = ?", mobileId);
        if (id != null) {
            query.or("orderId = ?", id);
        }

        return query.execute();
    }

    public List<DBWalkInCustomer> getCheckIns() {
        From query = new Select().from(DBWalkInCustomer.class).where("orderMId = ?", mobileId);
        if (id != null) {
            query.or("orderId = ?", id);
        }

        return query.execute();
    }

    public List<DBDiscount> getAppliedDiscounts() {
        // Rebuilds the ordered list of order-level discounts from the items. Records assigned to
        // the order are grouped by orderGroup, the groups are sorted ascending to restore the
        // order the discounts were applied in, and each group contributes its first record's
        // discount. Pending discounts come last. A new list is built on each call, so callers may
        // change it.
        List<DBDiscount> discounts = new ArrayList<>();
        List<DBOrderDiscount> fixedOrderDiscounts = new ArrayList<>();

        for (DBOrderItem item : getItems()) {
            fixedOrderDiscounts.addAll(
                    item.getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToOrder));
        }

        Map<Integer, List<DBOrderDiscount>> orderDiscountGroups =
                ListHelper.groupBy(fixedOrderDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Integer>() {
                    @Override
                    public Integer getItem(DBOrderDiscount obj) {
                        return obj.orderGroup;
                    }
                });

        List<Integer> keys = new ArrayList<>(orderDiscountGroups.keySet());
        Collections.sort(keys);

        for (Integer key : keys) {
            List<DBOrderDiscount> groupOrderDiscounts = orderDiscountGroups.get(key);
            DBDiscount discount = groupOrderDiscounts.get(0).getDiscount();
            if (discount != null) {
                discounts.add(discount);
            }
        }

        discounts.addAll(getPendingDiscounts());

        return discounts;
    }

    public Map<Integer, DiscountApplyDecision> getDiscountApplyDecisions() {
        // The map lives inside the custom attributes, so changes to it persist at the next save.
        return getCustomAttributes().discountApplyDecisions;
    }

    public Map<Integer, DiscountApplyDecision> getDiscountApplyDecisions(DiscountApplyDecision applyDecision) {
        // Returns a filtered copy; changing it does not change the stored decisions.
        Map<Integer, DiscountApplyDecision> decisions = new HashMap<>();
        for (Map.Entry<Integer, DiscountApplyDecision> entry : getDiscountApplyDecisions().entrySet()) {
            if (entry.getValue() == applyDecision) {
                decisions.put(entry.getKey(), entry.getValue());
            }
        }
        return decisions;
    }

    public void setDiscountApplyDecisions(Map<Integer, DiscountApplyDecision> discountApplyDecisions) {
        getCustomAttributes().discountApplyDecisions = discountApplyDecisions;
    }

    ///region Item management

    public void addItem(DBOrderItem item) throws Exception {
        // The first item on an unsaved order restarts createdOn, so the order's age counts from
        // its first line rather than from construction.
        if (getItems().isEmpty() && getId() == null) {
            createdOn = DateUtil.sqlNow();
        }

        addItem(item, 0);
    }

    private void addItem(DBOrderItem item, int position) throws Exception {
        addItem(item, position, true);
    }

    /**
     * Throws when the order is locked. The item is linked, inserted, given the order's tax,
     * salesperson and shipping defaults and refreshed before DBDiscount.createSaleDiscount runs on
     * it. With shouldRecalculate false the caller has to run onOrderChanged later.
     */
    public void addItem(DBOrderItem item, int position, boolean shouldRecalculate) throws Exception {
        if (!isChangesAllowed()) {
            LogManager.log("Failed to add item %s because no changes allowed in the order now", item);
            throw new Exception(LocalizationManager.getString(R.string.no_changes_allowed));
        }

        item.setOrder(this);
        getItems().add(position, item);
        applyAdditionalItemSetup(item);

        item.onItemChanged();

        LogManager.log("Item: %s added to order %s", item, this);

        DBDiscount.createSaleDiscount(item);

        if (shouldRecalculate) {
            onOrderChanged();
        }
    }

    public void addItems(DBOrderItem beforeItem, List<DBOrderItem> itemsToAdd, boolean shouldRecalculate) throws Exception {
        // Inserts the items one after another directly after beforeItem, or from the top when it
        // is null, and recalculates once at the end. Example: with beforeItem at index 2, three
        // items land at 3, 4 and 5.
        int i = beforeItem == null ? -1 : getItems().indexOf(beforeItem);
        for (DBOrderItem itemToAdd : itemsToAdd) {
            i++;
            addItem(itemToAdd, i, false);
        }

        if (shouldRecalculate) {
            onOrderChanged();
        }
    }

    public void removeItem(DBOrderItem item) {
        removeItem(item, true);
    }

    /**
     * Removes meal sides together with their meal, detaches bookings from service lines, deletes
     * the line, removes its walk-in check-in and refreshes the remaining items. An order that is
     * already saved is saved again so the deletion persists.
     */
    public void removeItem(DBOrderItem item, boolean shouldRecalculate) {
        if (item.isMeal) {
            for (DBOrderItem sideItem : getMealSidesItems(item.mealGroupNumber)) {
                sideItem.deleteWithRelations();
                getItems().remove(sideItem);
                LogManager.log("Meal side item: %s removed from order %s", sideItem, this);
            }
        }

        if (item.isService) {
            removeBookingFromItem(item);
        }

        item.deleteWithRelations();
        getItems().remove(item);
        LogManager.log("Item: %s removed from order %s", item, this);

        Integer productServiceId = item.getProductService() == null ? null : item.getProductService().id;
        DBWalkInCustomer.removeCheckInFromOrder(this.mobileId, item.customerId, item.customerMobileId,
                productServiceId);

        onAllItemsChanged();

        // When the removed line had the same shipping option as the order, the order's option is
        // recomputed from the remaining items.
        if (item.canBeProcessed() && this.shippingOptionId.intValue() == item.getShippingOption().id) {
            this.updateShippingOption(null);
        }

        if (shouldRecalculate) {
            onOrderChanged();
        }

        if (isSaved()) {
            saveWithRelations();
        }
    }

    private void removeBookingFromItem(DBOrderItem item) {
        // Bookings are unlinked and saved at once, then broadcast to local sync peers. They also
        // leave the checkout list, so finalization will not mark them checked out.
        List<DBBooking> bookings = item.getBookings();
        for (DBBooking booking : bookings) {
            booking.setOrder(null);
            booking.setOrderItem(null);
            booking.saveWithoutRelations();
            LocalSyncManager.getInstance().broadcastEntity(booking);

            List<DBBooking> bookingsToCheckout = getAppointmentsToCheckout();
            bookingsToCheckout.remove(booking);
        }
    }

    private void onAllItemsChanged() {
        for (DBOrderItem orderItem : getItems()) {
            orderItem.onItemChanged();
        }
    }

    /**
     * voidItem creates DBVoidReport and marks order item as deleted
     */
    public List<DBOrderItem> voidItem(DBOrderItem item, DBVoidReason reason, DBEmployee employee) {
        // Meal sides are voided with their meal, and each voided line gets its own void report.
        // The lines move from the active cache to the voided cache before the order is
        // recalculated and saved. Returns every line that was voided.
        List<DBOrderItem> itemsToVoid = new ArrayList<>();
        itemsToVoid.add(item);

        if (item.isMeal) {
            itemsToVoid.addAll(getMealSidesItems(item.mealGroupNumber));
        }

        for (DBOrderItem itemToVoid : itemsToVoid) {
            itemToVoid.voidItem();
            DBVoidReport.createForOrderItem(itemToVoid, reason, employee);
        }

        getVoidedItems().addAll(itemsToVoid);
        getItems().removeAll(itemsToVoid);

        onOrderChanged();
        saveWithRelations();

        return itemsToVoid;
    }

    //region Void Order

    public List<DBOrderItem> voidOrder(final DBVoidReason reason, DBEmployee employee) {
        // prepare items that have been sent to kitchen
        List<DBOrderItem> sentItems = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return !item.isDeleted && item.isSentToKitchen();
            }
        });

        // sentItems, captured before voiding, is the return value. Voided lines are put back into
        // the active list so they are marked together with the rest. The edits run through
        // forceOrderChanges so they proceed even when changesAllowed is false, and a missing order
        // type falls back to the default or the first available one. The order is then finalized,
        // saved and reported.
        getItems().addAll(getVoidedItems());

        forceOrderChanges(new Runnable() {
            @Override
            public void run() {
                if (getOrderType() == null) {
                    DBOrderType defaultOrderType = DBOrderType.getDefaultOrderType();

                    if (defaultOrderType == null) {
                        defaultOrderType = DBOrderType.getFirstAvailable();
                    }

                    if (defaultOrderType != null) {
                        orderTypeId = defaultOrderType.id;
                    }
                }

                for (DBOrderItem item : getItems()) {
                    item.setOrder(DBOrder.this);
                    item.voidItem();
                }

                markAsDeleted();
                clearOrderLevelDiscounts();
            }
        });

        finalizeAndSave();
        DBVoidReport.createForOrder(this, reason, employee);

        return sentItems;
    }

    //endregion

    //region Manage order items

    private int getNextMealGroupNumber() {
        // One above the highest meal group number in use, with missing numbers counted as 0.
        // Example: groups 1 and 3 give 4, and an empty order gives 1.
        int max = 0;
        if (getItems().size() > 0) {
            max = ListHelper.maxInt(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
                @Override
                public Integer getItem(DBOrderItem item) {
                    return item.mealGroupNumber == null ? 0 : item.mealGroupNumber;
                }
            });
        }

        return max + 1;
    }

    public DBOrderItem addProductService(DBProductService service, boolean addToOrder) throws Exception {
        // Grouping follows the company's shouldGroupOrderItems setting.
        DBCompany company = DBCompany.currentCompany();
        boolean groupItems = company != null && company.shouldGroupOrderItems();

        return addProductService(service, groupItems, addToOrder);
    }

    public DBOrderItem addProductService(DBProductService service, boolean groupItems, boolean addToOrder) throws Exception {
        // Throws when the order is locked. With grouping, an existing plain line of the same
        // product gets its quantity raised instead of a new line being added; a line with a
        // predefined subtotal, a kit, a meal group or already sent to the kitchen is never reused.
        // With addToOrder false the new line is prepared but not inserted, and the caller must
        // insert it.
        if (!isChangesAllowed()) {
            LogManager.log("Failed to add product/service %s because no changes allowed in the order now", service);
            throw new Exception(LocalizationManager.getString(R.string.no_changes_allowed));
        } else {
            DBOrderItem item = null;

            if (groupItems && productCanBeGrouped(service)) {
                item = getOrderItemWithProductServiceId(
                        service.id,
                        service.menuProduct != null ? service.menuProduct.menuId : null);
            }

            if (item == null || item.predefinedSubtotal != null || item.kitProductItemId != null || item.mealGroupNumber != null || item.isSentToKitchen()) {
                item = new DBOrderItem(this);
                item.setProductService(service);

                item.onItemChanged();

                if (item.isMeal) {
                    // Each new meal opens its own group, so its sides can later be found, voided
                    // and removed together.
                    item.mealGroupNumber = getNextMealGroupNumber();
                }

                applyPreDefinedPriceIfNeeded(item, service);
                applyItemSourceInfo(item, service);
                setPreSelectedModifiersIfNeeded(item, service);

                if (addToOrder) {
                    addItem(item);
                } else {
                    applyAdditionalItemSetup(item);
                }
            } else {
                // This path recalculates at once because the line is already part of the order.
                item.quantity++;

                item.onItemChanged();

                LogManager.log("Item: %s quantity increased in order %s", item, this);

                onOrderChanged();
            }

            return item;
        }
    }

    private void applyAdditionalItemSetup(DBOrderItem item) {
        // Applied to every inserted or prepared line: tax state first, then salesperson, then the
        // default shipping option.
        applyItemTaxSettings(item);
        applyItemSalesPerson(item);
        applyItemDefaultShippingOption(item);
    }

    private void applyItemSalesPerson(DBOrderItem item) {
        // Only fills an empty salesperson, so a choice made for a single line is never
        // overwritten.
        if (shouldApplySalespersonToAllItems() && item.getSalesPerson() == null) {
            item.setSalesPerson(getSalesperson());
        }
    }

    private void applyItemTaxSettings(DBOrderItem item) {
        // Taxes are reset before the exemption is applied again, so the line starts from its
        // default taxes.
        item.resetTaxes();
        if (isTaxExempt()) {
            item.setTaxExempt(isTaxExempt());
        }
    }

    private void applyItemDefaultShippingOption(DBOrderItem item) {
        // Picks a shipping option for a new line in this order of precedence: keep an existing
        // one, skip restaurants and items that cannot be processed, force the only applicable
        // type, force RequireAtCheckout when that is the company default, and otherwise copy the
        // order's option.
        if (item.shippingOptionId != null) {
            return; // already assigned
        }

        if (DBCompany.getCurrentBusinessType().isRestaurant() || !item.canBeProcessed()) {
            return; // not applied for restaurants or items that cannot be processed
        }

        List<Shipping.Type> applicableShippingTypes = item.getApplicableShippingTypes();

        if (applicableShippingTypes.isEmpty()) {
            return; // no shipping options available
        }

        if (applicableShippingTypes.size() == 1) {
            item.setShippingOption(applicableShippingTypes.get(0)); // single option, and it must be applied
            return;
        }

        DBCompany company = DBCompany.currentCompany();

        if (company != null && company.getDefaultShippingMethod() == Shipping.Type.RequireAtCheckout) {
            item.setShippingOption(Shipping.Type.RequireAtCheckout); // explicitly assigned always
            return;
        }

        item.setShippingOption(getShippingOption()); // otherwise - copy from the order (it may have previously assigned shipping options)
    }

    private void applyItemSourceInfo(DBOrderItem item, DBProductService service) {
        // Moves the one-shot source and ad info from the product onto the line and clears it on
        // the product, so the next add of the same product starts without it.
        if (service.itemSource != null) {
            item.itemSource = service.itemSource;
            item.adId = service.adId;
            service.clearItemSourceInfo();
        }
    }

    /**
     * Grouped products raise an existing line's quantity, so only products whose lines are
     * interchangeable and priced per unit qualify.
     */
    private static boolean productCanBeGrouped(DBProductService service) {
        if (!service.isGroupingEnabled()) {
            return false; // grouping is disabled
        }

        // Item cannot be grouped in any of these cases:
        return service.predefinedPrice == null && service.matrixCombination == null && service.kitProductItem == null
                && !service.isService
                && !service.isGiftCard
                && !service.isMeal
                && !service.enableSerialNumber
                && !service.isMeasurable()
                && !service.hasRequiredAttributes()
                && !service.hasRequiredModifiers(null)
                && !service.hasAttributes()
                && Double.compare(service.price, 0.0) != 0;
    }

    private void setPreSelectedModifiersIfNeeded(DBOrderItem item, DBProductService service) {
        // Copies only when the product defines pre-selected modifiers, so an empty map never
        // replaces existing selections.
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> preSelectedModifiersItems = service.getPreSelectedModifiers();
        if (preSelectedModifiersItems.size() > 0) {
            item.setMenuModifiersItems(preSelectedModifiersItems);
        }
    }

    private void applyPreDefinedPriceIfNeeded(DBOrderItem item, DBProductService service) {
        // Turns a price-based entry into a quantity. Example: a predefined 5.00 at a unit price of
        // 2.00 gives quantity 2.5 after roundDecimalQuantity, with the subtotal fixed at 5.00. The
        // predefined price is consumed from the product, and a zero price skips the step so
        // nothing is divided by zero.
        if (service.predefinedPrice != null && service.price != 0) {
            item.quantity = Money.roundDecimalQuantity(service.predefinedPrice / service.price);
            item.predefinedSubtotal = service.predefinedPrice;
            item.setTareWeight(null);
            service.predefinedPrice = null;
        }
    }

    private DBOrderItem getOrderItemWithProductServiceId(Integer productServiceId, Integer menuId) {
        // Returns the first line of the product, restricted to the menu when menuId is given.
        // Package, redemption and refund lines are skipped.
        for (DBOrderItem item : getItems()) {
            if (item.isPrepaidPackage() || item.isPrepaidPackageRedemption() || item.isRefund()) {
                continue; // packages and return items are always treated as different/separate line
            }

            if (item.productId.equals(productServiceId) && (menuId == null || menuId.equals(item.menuId))) {
                return item;
            }
        }

        return null;
    }

    //endregion

    //region Properties

    public Number getOrderId() {
        // Server id when present, otherwise the mobile id, so the displayed number changes once
        // the order syncs.
        return this.id != null ? this.id : this.mobileId;
    }

    public String getDisplayOrderId() {
        return String.format("#%s", getOrderId());
    }

    public DBCompany getCompany() {
        // Queried on every call by the stored companyId, which can differ from
        // DBCompany.currentCompany.
        return new Select()
                .from(DBCompany.class)
                .where("id = ?", this.companyId)
                .executeSingle();
    }

    public void reloadCustomerData() {
        // Refreshes the customer from the database without recalculating. A missing customer falls
        // back to the guest, a guest is left as is, and a customer that no longer exists locally
        // keeps the stale object.
        DBCustomer customer = getCustomer();
        if (customer == null) {
            DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
            if (guestCustomer != null) { // fall back to the guest customer
                setCustomer(guestCustomer);
            }
            return;
        }

        if (customer.isGuest) {//ignore guest
            return;
        }

        customer = DBCustomer.findByIdOrMobileId(DBCustomer.class, customer.id, customer.mobileId);

        //customer deleted
        if (customer == null) {
            return;
        }

        setCustomer(customer, false);
    }

    public void setCustomer(DBCustomer customer) {
        setCustomer(customer, true);
    }

    private void setCustomer(DBCustomer customer, boolean notifyChanges) {
        // The customer must not be null. A different mobileId counts as a change and clears
        // customer-specific data such as customer info, promotions, card token, rewards and the QR
        // flag. The two removal calls are joined with a non-short-circuit OR so both always run,
        // and the order recalculates if notifying was requested or either call changed something.
        boolean customerChanged = (customerMobileId == null || !customerMobileId.equals(customer.mobileId));

        // Discount decisions are reset only for changes made through the public setter, so
        // reloadCustomerData keeps them.
        if (notifyChanges && customerChanged) {
            setDiscountApplyDecisions(new HashMap<>());
        }

        DBCustomer previousCustomer = this.mCustomer;
        this.mCustomer = customer;

        customerId = customer.id;
        customerMobileId = customer.mobileId;

        LogManager.log("%s is set for order: %s", customer.toString(), super.toString());

        if (customerChanged) {
            // we need to clear all customer's related data only if customer is changed
            setCustomerInfo(null);
            marketingLogId = null;
            removeAppliedPromotions(null);
            setCreditCardToken(null);
            setUseRewards(false);
            setQrCodeScanned(false);
            setIsMemberPriceEligible(customer.hasActiveMembership());
            setAstroRewardsRequested(false);

            notifyChanges = notifyChanges | removeAstroRewards();
            notifyChanges = notifyChanges | applyCustomerGroupDiscountIfNeeded(customer, previousCustomer);
        }

        if (notifyChanges) {
            onOrderChanged();
        }
    }

    private boolean applyCustomerGroupDiscountIfNeeded(DBCustomer customer, DBCustomer previousCustomer) {
        // Swaps the group discount when the customer's group changes. The previous group's coupon
        // is removed from the applied list and the new group's coupon is added without duplicates.
        // Returns whether anything changed and does not recalculate.
        List<DBDiscount> appliedDiscounts = getAppliedDiscounts();

        DBGroup previousGroup = previousCustomer == null ? null : previousCustomer.getGroup();
        boolean previousGroupDiscountRemoved = false;

        if (previousGroup != null && !TextUtils.isEmpty(previousGroup.discountCode)) {

            DBDiscount previousDiscount = ListHelper.firstOrDefault(appliedDiscounts,
                    new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                        @Override
                        public Boolean getItem(DBDiscount appliedDiscount) {
                            return Objects.equals(appliedDiscount.couponCode, previousGroup.discountCode);
                        }
                    });

            if (previousDiscount != null) {
                appliedDiscounts.remove(previousDiscount);
                previousGroupDiscountRemoved = true;
            }
        }

        DBGroup group = customer.getGroup();
        if (group != null && !TextUtils.isEmpty(group.discountCode)) {
            // Example: moving from a group with coupon A to one with coupon B removes A and adds B
            // and returns true; if the previous group had no coupon and B is already applied,
            // nothing changes and it returns false.
            return addAndApplyDiscounts(Collections.singletonList(group.discountCode), appliedDiscounts, false, false) | previousGroupDiscountRemoved;
        } else if (previousGroupDiscountRemoved) {
            applyDiscounts(appliedDiscounts, false);
        }

        return previousGroupDiscountRemoved;
    }

    public void removeAppliedPromotions(final String couponCode) {
        // A null or empty couponCode removes the discounts of every scanned promotion and clears
        // the scanned list. A specific code removes only the matching discounts and that code. The
        // remaining discounts are applied again either way.
        final List<String> scannedPromotions = getScannedPromotions();
        if (scannedPromotions.isEmpty()) {
            return;
        }

        List<DBDiscount> appliedDiscounts = getAppliedDiscounts();
        List<DBDiscount> discountsToRemove = new ArrayList<>();
        for (final String promotionCode : scannedPromotions) {
            discountsToRemove.addAll(ListHelper.filter(appliedDiscounts,
                    new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                        @Override
                        public Boolean getItem(DBDiscount discount) {
                            return discount != null && promotionCode.equals(discount.couponCode)
                                    && (TextUtils.isEmpty(couponCode) || promotionCode.equals(couponCode));
                        }
                    }));
        }
        appliedDiscounts.removeAll(discountsToRemove);

        if (!TextUtils.isEmpty(couponCode)) {
            scannedPromotions.remove(couponCode);
        }
        setScannedPromotions(TextUtils.isEmpty(couponCode) ? null : scannedPromotions);
        applyDiscounts(appliedDiscounts);
    }

    private boolean removeAstroRewards() {
        // Walks a copy because removeItem changes the live list. Each removal recalculates the
        // order and may save it again.
        boolean rewardRemoved = false;
        for (DBOrderItem item : new ArrayList<>(getItems())) {
            if (item.isAstroReward()) {
                rewardRemoved = true;
                removeItem(item);
            }
        }
        return rewardRemoved;
    }

    public void setCustomer(final int groupNumber, final DBCustomer customer) {
        // Group 0 also sets the order's own customer. For full-service restaurants, the lines in
        // the group get the customer, and if the customer already owns another line the group
        // takes that line's number, so one customer keeps one check.
        if (groupNumber == 0) {
            setCustomer(customer);
        }
        if (DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant && !getItems().isEmpty()) {
            List<DBOrderItem> items = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {

                @Override
                public Boolean getItem(DBOrderItem item) {
                    return item.customerGroupNumber.intValue() == groupNumber;
                }
            });

            DBOrderItem customerItem = ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return Objects.equals(item.customerMobileId, customer.mobileId);
                }
            });

            for (DBOrderItem item : items) {
                item.setCustomer(customer);

                if (customerItem != null)
                    item.customerGroupNumber = customerItem.customerGroupNumber;
            }
        }

        pruneCustomerGroups();

        onOrderChanged();
    }

    public void pruneCustomerGroups() {
        // When all lines share one group number the split has no effect, so every line returns to
        // group 0. Example: groups 2, 2, 2 become 0, 0, 0, while groups 0 and 1 stay as they are.
        if (getItems().isEmpty()) {
            return;
        }

        boolean items_has_only_one_group = true;
        for (DBOrderItem item : getItems()) {
            if (!Objects.equals(item.customerGroupNumber, getItems().get(0).customerGroupNumber)) {
                items_has_only_one_group = false;
                break;
            }
        }

        if (items_has_only_one_group) {
            for (DBOrderItem item : getItems()) {
                item.customerGroupNumber = 0;
            }
        }
    }

    public DBCustomer getCustomer() {
        // Cached after the first lookup; null when neither id matches a stored customer.
        if (this.mCustomer == null) {
            this.mCustomer = DBCustomer.findByIdOrMobileId(DBCustomer.class, this.customerId, this.customerMobileId);
        }

        return this.mCustomer;
    }

    public DBCreditCardToken getCreditCardToken() {
        if (this.mCreditCardToken == null && this.creditCardTokenId != null) {
            this.mCreditCardToken = findById(DBCreditCardToken.class, this.creditCardTokenId);
        }

        return this.mCreditCardToken;
    }

    public void setCreditCardToken(DBCreditCardToken creditCardToken) {
        this.creditCardTokenId = (creditCardToken == null ? null : creditCardToken.id);
        this.mCreditCardToken = creditCardToken;
    }

    public String getCustomerRewardsNumber() {
        // Prefers the phone on the order's customer info over the customer's own phone, and
        // returns "" rather than null.
        String rewardsNumber = null;
        DBCustomer customer = getCustomer();
        OrderCustomerInfo customerInfo = getCustomerInfo();
        if (customerInfo != null && !TextUtils.isEmpty(customerInfo.cellPhone)) {
            rewardsNumber = customerInfo.cellPhone;
        } else if (DBCustomer.isValidCustomer(customer)) {
            rewardsNumber = customer.cellPhone;
        }
        return rewardsNumber != null ? rewardsNumber : "";
    }

    private void setCashRegister(DBCashRegister cashRegister) {
        if (cashRegister != null) {
            this.cashRegisterId = cashRegister.id;
            this.cashRegisterMobileId = cashRegister.mobileId;
        }
    }

    public void setPayments(List<DBPayment> payments) {
        // Adopts each payment, replaces the cache, and rebuilds tips from the payments that carry
        // a tip amount.
        for (DBPayment payment : payments) {
            payment.setOrder(this);
        }

        mPayments = payments;

        assignTipsFromPayments(getPaymentsWithTips());
    }

    public void removePayment(final DBPayment payment) {
        // Integrated card payments are kept as soft-deleted rows, while other saved payments are
        // deleted and unsaved ones are just dropped. Tips tied to the payment and its payment
        // discount are removed. Removing an EBT payment restores normal item taxes, and removing a
        // CDP-eligible one reruns the recalculation.
        getPayments().remove(payment);
        payment.isDeleted = true;

        if (payment.getId() != null) {
            if (payment.getPaymentType().isIntegratedCard()) {
                payment.saveWithoutRelations();
            } else {
                payment.deleteWithRelations();
            }
        }

        // Collects the tips to keep, meaning those not linked to the removed payment.
        final List<DBTip> paymentTips = new ArrayList<>();
        for (DBTip tip : getTips()) {
            if (!payment.mobileId.equals(tip.paymentMobileId)) {
                paymentTips.add(tip);
            }
        }

        forceOrderChanges(new Runnable() {
            @Override
            public void run() {
                setTips(paymentTips);
                removePaymentDiscount(payment);
            }
        });

        if (payment.getPaymentType() == PaymentMethod.Type.Ebt) {
            forceOrderChanges(
                    new Runnable() {
                        @Override
                        public void run() {
                            for (DBOrderItem item : getEbtItems()) {
                                item.setTaxExempt(isTaxExempt());
                                item.recalculateTotal(true);
                            }
                            onOrderChanged();
                        }
                    }
            );
        }

        if (isCdpEnabled() && payment.getPaymentType().isCdpEligible()) {
            forceOrderChanges(
                    new Runnable() {
                        @Override
                        public void run() {
                            onOrderChanged();
                        }
                    }
            );
        }

        LogManager.log("Payment: %s removed from order %s", payment, this);
    }

    public void forceOrderChanges(Runnable runnable) {
        forceOrderChanges(runnable, true);
    }

    public void forceOrderChanges(Runnable runnable, boolean notifyChangesAtEnd) {
        // Unlocks the order, runs the block, then restores the previous lock state, so a finalized
        // order stays locked afterwards.
        boolean changesAllowedBefore = isChangesAllowed();

        setChangesAllowed(true);
        runnable.run();
        setChangesAllowed(changesAllowedBefore);

        if (notifyChangesAtEnd) {
            broadcastEvent("ORDER_UPDATED");
        }
    }

    public List<DBOrder> getReturns() {
        // Orders whose previous-order link points here, matched by server id when known and always
        // by mobile id. Never returns null.
        String mobileIdPart = "previousOrderMobileId = ?";
        String idPart = id != null ? "previousOrderId = " + id.toString() + " OR " : "";

        List<DBOrder> result = new Select()
                .from(DBOrder.class)
                .where(idPart + mobileIdPart, mobileId)
                .execute();

        return result == null ? new ArrayList<DBOrder>() : result;
    }

    public DBOrder getReturnedOrder() {
        // Prefers the server id over the mobile id when both exist, and caches the result.
        if (this.previousOrderId == null && this.previousOrderMobileId == null) {
            return null;
        }

        if (this.mReturnOrder != null) {
            return this.mReturnOrder;
        }

        From query = new Select().from(DBOrder.class);
        if (this.previousOrderId != null) {
            query.where("id == ?", this.previousOrderId);
        } else {
            query.where("mobileId == ?", this.previousOrderMobileId);
        }

        this.mReturnOrder = (DBOrder) query.executeSingle();

        return this.mReturnOrder;
    }

    public List<DBPayment> getPayments() {
        // Loads payments that are neither deleted nor void. Some are read again through a payment
        // subclass found by the same mobileId, after the base-class instance is removed from the
        // cache: those with one fixed card provider id and a gift card, outside or reward points
        // type, and those whose devicePaymentMethodId equals one fixed value.
        if (mPayments != null)
            return mPayments;
        mPayments = new ArrayList<>();

        String selection = getOrderSelection() + " AND isDeleted = " + 0 + " AND isVoid = " + 0;

        List<DBPayment> payments = new Select().from(DBPayment.class).where(selection).execute();

        for (DBPayment payment : payments) {
            PaymentMethod.Type paymentMethod = payment.getPaymentType();
            if (Integer.valueOf(30).equals(payment.creditCardProviderId)
                    && (paymentMethod == PaymentMethod.Type.GiftCard || paymentMethod == PaymentMethod.Type.OutsidePayment || paymentMethod == PaymentMethod.Type.RewardPoints)
                    ) {
                payment.removeFromCache();
                mPayments.add((DBPayment) SyncableEntity.findByMobileId(DBLevelUpPayment.class, payment.mobileId));
            } else if (payment.getCustomAttributes().devicePaymentMethodId == 9) {
                payment.removeFromCache();
                mPayments.add((DBPayment) SyncableEntity.findByMobileId(DBAccountPayment.class, payment.mobileId));
            } else {
                mPayments.add(payment);
            }
        }
        return mPayments;
    }

    private List<DBPayment> getIntegratedCardPayments() {
        return ListHelper.filter(
                getPayments(),
                new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                    @Override
                    public Boolean getItem(DBPayment payment) {
                        return payment.getPaymentType().isIntegratedCard();
                    }
                }
        );
    }

    public List<DBPayment> getPaymentsWithCreditCardSlips() {
        return ListHelper.filter(
                getPayments(),
                new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                    @Override
                    public Boolean getItem(DBPayment payment) {
                        return payment.getPaymentType().isIntegratedCard() &&
                                !payment.getCreditCardReceiptHtml(ReceiptSettings.ReceiptType.MERCHANT_COPY).isEmpty();
                    }
                }
        );
    }

    public List<DBPayment> getPaymentsWithTips() {
        return ListHelper.filter(
                getPayments(),
                new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                    @Override
                    public Boolean getItem(DBPayment payment) {
                        return payment.getTipAmount() > 0;
                    }
                }
        );
    }

    public DBPayment getPaymentWithSignature() {
        // Returns the first payment with a non-empty signature, or null.
        for (DBPayment payment : getPayments()) {
            if (!TextUtils.isEmpty(payment.signature)) {
                return payment;
            }
        }
        return null;
    }

    //endregion

    public List<DBOrderItem> getSoldGiftCardItems() {
        return ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem orderItem) {
                return orderItem.getGiftCard() != null;
            }
        });
    }

    public void reloadPayments() {
        // The web-void list is derived from the payments, so it is reset together with them.
        mPayments = null;
        mWebPaymentsToVoidOnRefund = null;
    }

    public void reloadOrderTaxes() {
        mOrderTaxes = null;
    }

    public void reloadTips() {
        // Payments cache their own tips, so each of them is reloaded too.
        mTips = null;
        for (DBPayment payment : getPayments()) {
            payment.reloadTips();
        }
    }

    public void reloadCreditCardToken() {
        mCreditCardToken = null;
    }

    public List<DBOrderTax> getOrderTaxes() {
        // Includes soft-deleted tax records; the tax sums skip them through isDeleted.
        if (mOrderTaxes != null) {
            return mOrderTaxes;
        }

        String whereClause = (id != null ? "orderId = " + id.toString() + " OR " : "");
        mOrderTaxes = new Select()
                .from(DBOrderTax.class)
                .where(whereClause + "orderMobileId = ?", mobileId)
                .execute();

        if (mOrderTaxes == null) {
            mOrderTaxes = new ArrayList<>();
        }

        return mOrderTaxes;
    }

    public List<DBOrderEmailReceipt> getOrderEmailReceipts() {
        From query = new Select()
                .from(DBOrderEmailReceipt.class)
                .where("orderMobileId == ?", mobileId);
        if (id != null) {
            query.or("orderId == ?", id);
        }

        return query.execute();
    }

    public List<DBOrderSmsReceipt> getOrderSmsReceipts() {
        From query = new Select()
                .from(DBOrderSmsReceipt.class)
                .where("orderMobileId == ?", mobileId);
        if (id != null) {
            query.or("orderId == ?", id);
        }

        return query.execute();
    }

    public List<DBTip> getTips() {
        // All tip rows of the order, with no deleted filter.
        if (mTips == null) {
            mTips = new Select()
                    .from(DBTip.class)
                    .where(getOrderSelection())
                    .execute();
        }
        return mTips;
    }

    public boolean isMemberPriceEligible() {
        return this.isMemberPriceEligible;
    }

    public void setIsMemberPriceEligible(boolean isEligible) {
        // Updates item prices but does not recalculate; setCustomer recalculates when it notifies.
        if (this.isMemberPriceEligible == isEligible) {
            return;
        }
        this.isMemberPriceEligible = isEligible;
        for (DBOrderItem orderItem : getItems()) {
            orderItem.applyMemberPrice(this.isMemberPriceEligible);
        }
    }

    private void updateEmployeeTotalEntry(DBOrderItem orderItem, HashMap<DBEmployee, Double> totalByEmployee) {
        // Entries are keyed by DBEmployee, so lines of the same employee merge only when that
        // type's equality matches them.
        DBEmployee employee = orderItem.getSalesPerson();
        Double total = totalByEmployee.get(employee);
        if (total == null) {
            total = 0.0;
        }
        totalByEmployee.put(employee, Money.add(total, orderItem.getTipEligibleSubTotal()));
    }

    private HashMap<DBEmployee, Double> getTipEligibleSubTotalByEmployeeMap() {
        // For service businesses only service lines count, as long as any exist; otherwise all
        // lines with a salesperson count. Refunds and lines without a salesperson are ignored.
        // With no qualifying line, the order's or the current user's employee gets a 0 entry, so a
        // tip still has someone to go to.
        boolean isServiceJob = DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.Service;
        HashMap<DBEmployee, Double> serviceTotalByEmployee = new HashMap<>();
        HashMap<DBEmployee, Double> totalByEmployee = new HashMap<>();

        for (DBOrderItem orderItem : getItems()) {
            if (orderItem.getSalesPerson() == null || orderItem.isRefund()) {
                continue;
            }

            if (isServiceJob && orderItem.isService) {
                updateEmployeeTotalEntry(orderItem, serviceTotalByEmployee);
            }
            updateEmployeeTotalEntry(orderItem, totalByEmployee);
        }

        if (!serviceTotalByEmployee.isEmpty()) {
            return serviceTotalByEmployee;
        }

        if (!totalByEmployee.isEmpty()) {
            return totalByEmployee;
        }

        DBEmployee defaultSalesperson = getSalesperson() != null ? getSalesperson() : DBEmployee.getCurrentUser();
        if (defaultSalesperson != null) {
            totalByEmployee.put(defaultSalesperson, 0.0);
        }

        return totalByEmployee;
    }

    public void assignTipsFromPayments(List<DBPayment> payments) {
        // Rebuilds tips for the given payments. Tips of other payments are kept, payments that
        // already have tips keep them, and each remaining tip is divided among employees: an equal
        // split if any employee has a 0 subtotal, a proportional split when there are several
        // employees, and the whole tip when there is one. The rounding remainder goes to the
        // largest share.
        if (payments.isEmpty()) {
            return;
        }

        List<DBTip> oldTips = getTips();
        List<DBTip> newTips = new ArrayList<>();

        for (DBTip tip : oldTips) {
            if (!ListHelper.containsLong(tip.paymentMobileId, payments, new ListHelper.ItemDelegate<DBPayment, Long>() {
                @Override
                public Long getItem(DBPayment payment) {
                    return payment.mobileId;
                }
            })) {
                newTips.add(tip);
            }
        }

        List<DBTip> tmpTips = new ArrayList<>();
        HashMap<DBEmployee, Double> totalByEmployee = getTipEligibleSubTotalByEmployeeMap();

        double totalAmount = 0.0;
        for (Double amount : totalByEmployee.values()) {
            totalAmount = Money.add(totalAmount, amount);
        }

        for (final DBPayment payment : payments) {
            double paymentTip = payment.getTipAmount();
            if (paymentTip == 0.0) {
                continue;
            }

            List<DBTip> paymentTips = ListHelper.filter(oldTips, new ListHelper.ItemDelegate<DBTip, Boolean>() {
                @Override
                public Boolean getItem(DBTip item) {
                    return payment.mobileId.equals(item.paymentMobileId);
                }
            });
            if (!paymentTips.isEmpty()) {
                newTips.addAll(paymentTips);
                continue;
            }

            DBTip biggestTip = null;
            boolean useProportionalSplit = totalByEmployee.size() > 1;
            boolean useSplitEqually = ListHelper.firstOrDefault(new ArrayList<>(totalByEmployee.values()), new ListHelper.ItemDelegate<Double, Boolean>() {
                @Override
                public Boolean getItem(Double value) {
                    // any employee with a zero subtotal makes the tip split equally
                    return value == 0.0;
                }
            }) != null;

            double amountLeft = 0.0;
            for (Map.Entry<DBEmployee, Double> employeeEntry : totalByEmployee.entrySet()) {
                DBEmployee employee = employeeEntry.getKey();
                Double subTotal = employeeEntry.getValue();
                double amount = Money.roundToCents(paymentTip);

                // Example: a 10.00 tip with subtotals of 60 and 40 gives 6.00 and 4.00, and with
                // subtotals of 0 and 40 gives 5.00 each.
                if (useSplitEqually) {
                    amount = Money.roundToCents(paymentTip / totalByEmployee.size());
                } else if (useProportionalSplit && totalAmount > 0) {
                    amount = Money.roundToCents(subTotal / totalAmount * paymentTip);
                }

                DBTip newTip = new DBTip(this, employee, amount);
                newTip.paymentMobileId = payment.mobileId;
                newTip.splitBillNumber = payment.splitBillNumber;

                tmpTips.add(newTip);
                amountLeft = Money.add(amountLeft, amount);

                if (biggestTip == null || biggestTip.amount < amount) {
                    biggestTip = newTip;
                }
            }

            amountLeft = Money.subtract(paymentTip, amountLeft);
            // Example: 10.00 split three ways equally gives 3.33 each, and the missing 0.01 goes
            // to the first largest tip met, since only a strictly larger amount replaces it.
            if (amountLeft != 0 && biggestTip != null) {
                biggestTip.amount = Money.add(biggestTip.amount, amountLeft);
            }
        }

        // New tips come first, followed by the tips that were kept.
        tmpTips.addAll(newTips);

        setTips(tmpTips);
    }

    public void setTips(List<DBTip> tips) {
        // Deletes cached tips missing from the new list, then refreshes the tip column, the total
        // and the payments' tip caches. Kept tips are found with contains, so they must be the
        // same objects or compare equal.
        if (mTips != null) {
            for (DBTip oldTip : mTips) {
                if (!tips.contains(oldTip)) {
                    oldTip.deleteWithRelations();
                }
            }
        }
        mTips = tips;
        setPreparedTipTotal(getTipAmount());

        for (DBPayment payment : getPayments()) {
            payment.reloadTips();
        }
    }

    public boolean hasItemsWithMixedShippingOptions() {
        // Only processable lines count, and the method stops at the second distinct option.
        Set<Shipping.Type> shippingTypes = new HashSet<>();
        for (final DBOrderItem orderItem : getItems()) {

            if (orderItem.canBeProcessed()) {
                shippingTypes.add(orderItem.getShippingOption());
            }

            if (shippingTypes.size() > 1) {
                return true;
            }
        }
        return false;
    }

    public boolean hasHouseAccountItems() {
        boolean result = false;

        for (DBOrderItem orderItem : getItems()) {
            if (DBGiftCard.isPrepaidAccount(orderItem.getGiftCard())) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean hasRecurringItems() {
        boolean result = false;
        for (DBOrderItem orderItem : getItems()) {
            DBProductService productService = orderItem.getProductService();
            if (productService != null && productService.isMembership()) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean hasUnprocessedGiftCards() {
        // A gift card line counts until its card reports it has been processed; isComplete relies
        // on this.
        for (DBOrderItem orderItem : getItems()) {
            DBGiftCard giftCard = orderItem.getGiftCard();
            if (giftCard == null || giftCard.isProcessed()) { continue; }
            return true;
        }
        return false;
    }

    public void updateShippingOption(Shipping.Type optionType) {
        // Skipped for empty orders, restaurants, companies without order processing and orders
        // whose shipping method was confirmed. A null option is replaced by the highest shipping
        // option id among the lines.
        DBCompany company = DBCompany.currentCompany();
        if (getItems().isEmpty() || company == null || !company.isOrderProcessingEnabled() || company.getBusinessType().isRestaurant()) {
            return;
        }

        OrderCustomAttributes orderAttr = getCustomAttributes();
        if (orderAttr.confirmedShippingMethodId != null) {
            return;
        }

        if (optionType == null) {
            int maxShippingId = ListHelper.maxInt(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
                @Override
                public Integer getItem(DBOrderItem orderItem) {
                    return orderItem.shippingOptionId;
                }
            });

            optionType = Shipping.Type.withId(maxShippingId);
        }

        setShippingOption(optionType);
    }

    public Shipping.Type getShippingOption() {
        // Once the order is finalized or synced, or has no order type, the stored id is used. A
        // draft with an order type derives the option from that type, falling back to None when
        // the type record is missing.
        if (isFinalized() || isSynced() || orderTypeId == null) {
            return Shipping.Type.withId(shippingOptionId);
        }

        DBOrderType orderType = getOrderType();
        return orderType != null ? Shipping.Type.fromOrderType(orderType) : Shipping.Type.None;
    }

    public void setShippingOption(Shipping.Type shippingOption) {
        // Moving to a different option clears the shipping and processing dates, so dates set for
        // the previous option do not remain.
        if (!Objects.equals(shippingOptionId, shippingOption.id)) {
            setShippingDates(null, null, null);
        }

        shippingOptionId = shippingOption.id;
    }

    public void setShippingOption(Shipping.Type shippingOption, boolean allItems) {
        setShippingOption(shippingOption);
        if (allItems) {
            for (DBOrderItem orderItem : getItems()) {
                if (orderItem.getApplicableShippingTypes().contains(shippingOption)) {
                    orderItem.setShippingOption(shippingOption);
                }
            }
        }
    }

    public void setShippingDates(Date shippingDate, Date startDate, Date endDate) {
        // Start and end default to the shipping date; for example, a date given with no start or
        // end sets all three to it. The dates go into the columns and the serialized info, and
        // each line gets the shipping date.
        Shipping.Info info = getShippingInfo();
        this.shippingDate = shippingDate;
        this.processingStartDate = startDate != null ? startDate : shippingDate;
        this.processingEndDate = endDate != null ? endDate : shippingDate;
        info.date = this.shippingDate;
        info.processingStartDate = this.processingStartDate;
        info.processingEndDate = this.processingEndDate;

        setShippingInfo(info);

        for (DBOrderItem orderItem : getItems()) {
            orderItem.setShippingDate(shippingDate);
        }
    }

    public Shipping.Info getShippingInfo() {
        // A local draft with no stored details builds the info from the customer; otherwise the
        // stored details are parsed, with the column dates attached.
        if (TextUtils.isEmpty(shippingDetailsData) && !isFinalized() && !isSynced()) {
            return new Shipping.Info(getCustomer(), shippingDate, processingStartDate, processingEndDate);
        }

        return new Shipping.Info(shippingDetailsData, shippingDate, processingStartDate, processingEndDate);
    }

    public void setShippingInfo(Shipping.Info shippingInfo) {
        // An info whose JSON form is empty clears everything. Otherwise the dates are copied into
        // new objects, so later changes to the info do not reach the columns. Lines receive the
        // shipping date only if they have none, and a null date clears the lines' dates.
        if (shippingInfo != null && JsonParser.isEmptyJson(shippingInfo.toString())) {
            shippingInfo = null;
        }
        if (shippingInfo == null) {
            this.shippingDetailsData = null;
            this.processingStartDate = null;
            this.processingEndDate = null;
            this.shippingDate = null;
            for (DBOrderItem orderItem : getItems()) {
                orderItem.setShippingDate(null);
            }
        } else {
            this.shippingDetailsData = shippingInfo.toString();
            if (shippingInfo.processingStartDate != null) {
                this.processingStartDate = new Date(shippingInfo.processingStartDate.getTime());
            } else {
                this.processingStartDate = null;
            }
            if (shippingInfo.processingEndDate != null) {
                this.processingEndDate = new Date(shippingInfo.processingEndDate.getTime());
            } else {
                this.processingEndDate = null;
            }
            if (shippingInfo.date != null) {
                this.shippingDate = new Date(shippingInfo.date.getTime());
            } else {
                this.shippingDate = null;
            }
            for (DBOrderItem orderItem : getItems()) {
                if (shippingInfo.date != null) {
                    if (orderItem.shippingDate == null) {
                        orderItem.setShippingDate(new Date(shippingInfo.date.getTime()));
                    }
                } else {
                    orderItem.setShippingDate(null);
                }
            }
        }
    }

    public boolean shouldApplySalespersonToAllItems() {
        return this.shouldApplySalespersonToAllItems;
    }

    public int getCheckSplitCount() {
        // Example: null, 0 and -2 all count as one check.
        if (checkSplitCount == null || checkSplitCount <= 0) {
            return 1;
        }
        return checkSplitCount;
    }

    public void setCheckSplitCount(int count) {
        this.checkSplitCount = count;
    }

    public DBEmployee getDefaultSalesperson() {
        // The order-wide salesperson when it applies to all items, otherwise the customer's
        // preferred service provider, or null.
        DBCustomer customer = getCustomer();
        DBEmployee customSalesperson = shouldApplySalespersonToAllItems() ? getSalesperson() : null;

        return customSalesperson == null && customer != null ? customer.getPreferredServiceProvider(): customSalesperson;
    }

    public DBEmployee getSalesperson() {
        // Cached after the first query by assignedSalesPersonId.
        if (mSalesperson != null) {
            return mSalesperson;
        }

        if (assignedSalesPersonId != null) {
            mSalesperson = new Select().from(DBEmployee.class).where("id = ?", assignedSalesPersonId).executeSingle();
        }

        return mSalesperson;
    }

    public void setSalesperson(final DBEmployee employee, boolean applyToAllItems) {
        // Turning off apply-to-all also clears the assigned salesperson.
        this.shouldApplySalespersonToAllItems = applyToAllItems;
        this.setSalesperson(applyToAllItems ? employee : null);
    }

    public void setSalesperson(final DBEmployee employee) {
        // Items that already have a salesperson keep theirs.
        this.mSalesperson = employee;
        this.assignedSalesPersonId = employee != null ? employee.id : null;
        this.assignSalespersonToItemsIfNeeded();
    }

    public void assignSalesPerson(DBEmployee employee, boolean includeCustomAssignment) {
        // Auto-assignment needs the company setting, and it does not override a chosen order-wide
        // salesperson unless includeCustomAssignment is true.
        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.shouldAutoAssignSalesPerson() && (!this.shouldApplySalespersonToAllItems() || includeCustomAssignment)) {
            this.setSalesperson(employee, true);
        }
    }

    public Shipping.DeliveryProvider getDeliveryProvider() {
        return Shipping.DeliveryProvider.withId(deliveryProviderId);
    }

    public void setDeliveryProvider(Shipping.DeliveryProvider provider) {
        setDeliveryProviderId(provider == null ? null : provider.getId());
    }

    public void setDeliveryProviderId(Integer providerId) {
        deliveryProviderId = providerId;
    }

    public DBEmployee getDeliveryEmployee() {
        if (mDeliveryEmployee != null) { return mDeliveryEmployee; }
        if (deliveryEmployeeId != null) { mDeliveryEmployee = DBEmployee.findById(DBEmployee.class, deliveryEmployeeId); }

        return mDeliveryEmployee;
    }

    public void setDeliveryEmployee(DBEmployee employee) {
        setDeliveryEmployeeId(employee == null ? null : employee.id);
        mDeliveryEmployee = employee;
    }

    public void setDeliveryEmployeeId(Integer employeeId) {
        // Clears the cached employee, so getDeliveryEmployee loads the record for the new id.
        mDeliveryEmployee = null;
        deliveryEmployeeId = employeeId;
    }

    private List<DBBooking> getAppointmentsToCheckout() {
        // Only bookings linked by the order's mobile id are found. A null query result becomes an
        // empty list.
        if (mAppointmentsToCheckout == null) {
            mAppointmentsToCheckout = new Select()
                    .from(DBBooking.class)
                    .where("isDeleted = 0")
                    .and("orderMId = ?", mobileId)
                    .execute();
        }
        if (mAppointmentsToCheckout == null) {
            mAppointmentsToCheckout = new ArrayList<>();
        }
        return mAppointmentsToCheckout;
    }

    public void setAppointmentsToCheckout(List<DBBooking> appointments) {
        mAppointmentsToCheckout = appointments;
    }

    private double getPreparedTaxTotal() {
        // Reads whichever of the two tax columns the company's tax mode uses.
        DBCompany company = DBCompany.currentCompany();
        return company != null && company.useAvalaraTax
                ? tax
                : taxes;
    }

    private void setPreparedTaxTotal(Double value) {
        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.useAvalaraTax) {
            this.taxes = 0;
            this.tax = value;
        } else {
            this.tax = 0;
            this.taxes = value;
        }
    }

    private void setPreparedTipTotal(double tips) {
        // Skips when unchanged; otherwise recomputes total from the stored subtotal, discount and
        // tax. Example: subtotal 50.00, discount 5.00, tax 4.00 and tips 6.00 give 55.00.
        if (this.tips == tips) {
            return;
        }
        this.tips = tips;
        this.total = Money.roundToCents(subtotalExclTax - discount + getPreparedTaxTotal() + this.tips);
    }

    public double getSubTotalExclTax() {
        // Computed live from the lines, unlike the subtotalExclTax column.
        double amount = 0.0;
        for (DBOrderItem orderItem : getItems()) {
            amount = Money.add(amount, orderItem.getSubTotal());
        }
        return Money.roundToCents(amount);
    }

    public double getDiscountedSubTotal() {
        return Money.subtract(getSubTotalExclTax(), getDiscount());
    }

    public double getTipEligibleSubTotal() {
        double amount = 0.0;
        for (DBOrderItem orderItem : getItems()) {
            amount = Money.add(amount, orderItem.getTipEligibleSubTotal());
        }
        return Money.roundToCents(amount);
    }

    public double getAmountPayableByLoyalty() {
        // Negative line subtotals count as 0, so refund lines do not reduce the amount.
        double amount = 0.0;
        for (DBOrderItem orderItem : getItems()) {
            if (orderItem.isPayableByLoyalty()) {
                amount = Money.add(amount, Math.max(orderItem.getDiscountedSubtotal(), 0.0));
            }
        }
        return Money.roundToCents(amount);
    }

    public double getLoyaltyEligibleTotal() {
        double amount = 0.0;
        for (DBOrderItem orderItem : getItems()) {
            if (orderItem.isLoyaltyEligible()) {
                amount = Money.add(amount, Math.max(orderItem.getDiscountedSubtotal(), 0.0));
            }
        }
        return Money.roundToCents(amount);
    }

    public double getDiscount() {
        double discount = 0;
        for (DBOrderItem orderItem : getItems()) {
            discount = Money.add(discount, orderItem.getDiscountAmount());
        }
        return Money.roundToCents(discount);
    }

    public double getTaxAmount() {
        // With the external tax mode, tax comes from the item amounts; otherwise it comes from the
        // order tax records, skipping deleted ones.
        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.useAvalaraTax) {
            double tax = 0;
            for (DBOrderItem orderItem : getItems()) {
                tax += orderItem.getTaxAmount();
            }
            return Money.roundToCents(tax);
        }

        return Money.roundToCents(ListHelper.sumDouble(getOrderTaxes(), new ListHelper.ItemDelegate<DBOrderTax, Double>() {
            @Override
            public Double getItem(DBOrderTax item) {
                return item.isDeleted ? 0.0 : item.amount;
            }
        }));
    }

    public double getPendingTipAmount() {
        // Pending tips count only while no tip records exist, so a tip is never counted twice once
        // it has been assigned.
        if (getTipAmount() != 0) { return 0; }
        return ListHelper.sumDouble(getPaymentsWithTips(), new ListHelper.ItemDelegate<DBPayment, Double>() {
            @Override
            public Double getItem(DBPayment item) {
                return item.getTipAmount();
            }
        });
    }

    public double getTipAmount() {
        return sumTips(getTips());
    }

    public static double sumTips(List<DBTip> tips) {
        double tipAmount = 0.0;
        for (DBTip tip : tips) {
            tipAmount = Money.add(tipAmount, tip.amount);
        }
        return Money.roundToCents(tipAmount);
    }

    public double getTotal() {
        return total;
    }

    public double getCustomerTotal() {
        // Example: a total of 100.00 with a service fee of 3.00 and a service discount of 3.00
        // gives 100.00; with the fee alone it gives 103.00.
        return Money.roundToCents(getTotal() + getPendingTipAmount() + getServiceFee() - getServiceDiscount());
    }

    public double getChargeTotal() {
        // Example: 100.00 in 3 installments charges 33.33 now.
        double amount = getCustomerTotal();
        return isPaymentsSplitted
                ? Money.roundToCents(amount / getPaymentSplitNumber())
                : amount;
    }

    public void prepareTotals() {
        LogManager.log("Start prepare totals: %s", this);
        LogManager.log("Order totals BEFORE: total:%s, subtotal:%s, discount:%s, tax:%s, tip:%s",
            this.total, this.subtotalExclTax, this.discount, this.getPreparedTaxTotal(), this.tips);

        // Subtotal and discount are stored first because calculateTotal reads the stored columns.
        this.subtotalExclTax = this.getSubTotalExclTax();
        this.discount = this.getDiscount();
        this.total = this.calculateTotal(true);

        LogManager.log("Order totals AFTER: total:%s, subtotal:%s, discount:%s, tax:%s, taxes:%s tip:%s",
            this.total, this.subtotalExclTax, this.discount, this.tax, this.taxes, this.tips);
        LogManager.log("End prepare totals: %s", this);
    }

    private double calculateTotal(boolean includeTips) {
        // Side effect: writes the tax columns before the sum is taken.
        this.setPreparedTaxTotal(this.getTaxAmount());
        return this.getTotal(includeTips);
    }

    public double getTotal(boolean includeTips) {
        // Reads the stored columns, so the result is current only after prepareTotals.
        return Money.roundToCents(subtotalExclTax - discount + tax + taxes + (includeTips ? tips : 0));
    }

    public void setKioskDeviceId(Integer kioskDeviceId) {
        this.kioskDeviceId = kioskDeviceId;
    }

    public boolean isComplete() {
        // Complete when finalized, or when fully paid with at least one payment and no gift card
        // still waiting to be processed.
        return isFinalized() || (getTotalToPay() == 0 && !getPayments().isEmpty() && !hasUnprocessedGiftCards());
    }

    public boolean isFinalized() {
        // Finalized when stamped locally or when synced with a valid server id.
        return finalizedDate != null || SyncableEntity.isValidEntityId(id);
    }

    private void saveNewCustomerInfoIfNeeded() {
        // For orders without a valid customer or customer info, keeps contact details from the
        // first email receipt, the first SMS number and, with exactly one card payment, the
        // cardholder name. Example: "ROE/ALEX" gives first name ALEX and last name ROE, and a name
        // with no slash fills only the first name.
        if (!DBCustomer.isValidCustomer(getCustomer()) && (getCustomerInfo() == null)) {
            List<DBOrderEmailReceipt> emailReceipts = getOrderEmailReceipts();
            List<DBOrderSmsReceipt> smsReceipts = getOrderSmsReceipts();
            List<DBPayment> ccPayments = getIntegratedCardPayments();

            if (!emailReceipts.isEmpty() || !smsReceipts.isEmpty() || !ccPayments.isEmpty()) {
                OrderCustomerInfo customerInfo = new OrderCustomerInfo();
                boolean shouldSaveNewCustomer = false;
                if (!emailReceipts.isEmpty()) {
                    customerInfo.email = getOrderEmailReceipts().get(0).toEmail;
                    shouldSaveNewCustomer = true;
                }
                if (!smsReceipts.isEmpty()) {
                    customerInfo.cellPhone = getOrderSmsReceipts().get(0).phoneNumber;
                    shouldSaveNewCustomer = true;
                }
                if (ccPayments.size() == 1) {
                    String cardholderName = ccPayments.get(0).getPaymentTransactionInfo().mCardHolderName;

                    if (!TextUtils.isEmpty(cardholderName)) {
                        // Card holder names come as "LAST/FIRST"
                        String[] parts = cardholderName.split("/");
                        if (parts.length > 1) {
                            customerInfo.firstName = parts[1];
                            customerInfo.lastName = parts[0];
                        } else {
                            customerInfo.firstName = cardholderName;
                        }

                        shouldSaveNewCustomer = true;
                    }
                }
                if (shouldSaveNewCustomer) {
                    setCustomerInfo(customerInfo);
                }
            }
        }
    }

    public void finalizeAndSave() {
        // Does nothing when the order was already finalized. Otherwise it releases any hold,
        // records the register, flips refunded amounts, sets createdOn, saves, and may queue a
        // sync.
        if(!finalizeOrder()){
            return;
        }

        this.setOnHold(false, false);
        this.setCashRegister(DBCashRegister.getActiveCashRegister());

        List<DBPayment> payments = getPayments();
        for (DBPayment payment : payments) {
            // Example: a refunded payment stored as 25.00 becomes -25.00.
            if (payment.paymentAmount > 0 && payment.paymentStatusId == DBPayment.PaymentStatus.REFUNDED.id) {
                payment.paymentAmount = Money.roundToCents(payment.paymentAmount * -1);
            }
        }

        // createdOn becomes the first payment's creation time, or the finalization time when there
        // are no payments.
        createdOn = payments.isEmpty() ? finalizedDate : payments.get(0).createdOn;

        saveWithRelations();

        if (Settings.getBool("syncOrdersImmediately")) {
            SyncManager.getInstance().addSyncScenario(ICSyncScenario.orderSyncScenario(null));
        }
    }

    private boolean finalizeOrder() {
        // Locks the order first, even when it is already finalized and the method returns false.
        setChangesAllowed(false);

        if (isFinalized()) {
            LogManager.log("WARNING: Attempting to finalize order that has already been finalized!");
            LogManager.log("Order details: %s", getDebugDescription());
            return false;
        }

        saveNewCustomerInfoIfNeeded();

        finalizedDate = DateUtil.sqlNow();
        finalizedDeviceId = ICDevice.getDeviceId();
        finalizedDeviceName = ICDevice.getDeviceName();
        finalizedRegisterName = ICDevice.getUserDefinedName();

        if (orderSourceId == null) {
            orderSourceId = OrderSource.AndroidPos.getId();
        }

        if (isOnHold()) {
            setOnHoldDate(finalizedDate);
            lastPutOnHoldDate = null;
        }

        DBCompany currentCompany = DBCompany.currentCompany();
        // Without a company, the AddToOriginalTicket behavior applies.
        DBCompany.PayLaterBehavior payLaterBehavior =
            (currentCompany == null ? DBCompany.PayLaterBehavior.AddToOriginalTicket : DBCompany.PayLaterBehavior.fromId(currentCompany.payLaterBehavior));

        DBOrder parentOrder = findByIdOrMobileId(DBOrder.class, previousOrderId, previousOrderMobileId);

        double paidAmount = 0;

        // Tips are assigned before the pay-later settlement below deletes pay-later payments.
        assignTipsFromPayments(getPaymentsWithTips());

        // Pay-later amounts are not money received, so they stay out of paidAmount.
        for (DBPayment payment : getPayments()) {
            if (payment.getPaymentType() != PaymentMethod.Type.PayLater) {
                paidAmount = Money.add(paidAmount, payment.paymentAmount);
            }
        }

        // An additional payment under AddToOriginalTicket moves its real payments onto the
        // original order as receivable payments and deletes itself. Without a parent order,
        // nothing is moved or marked.
        if (isAdditionalPayment && payLaterBehavior == DBCompany.PayLaterBehavior.AddToOriginalTicket) {
            if (parentOrder != null) {
                List<DBPayment> parentPayments = new ArrayList<>();
                for (DBPayment payment : getPayments()) {
                    if (payment.getPaymentType() != PaymentMethod.Type.PayLater) {
                        payment.setAccountReceivable(true);
                        payment.setOrder(parentOrder);
                        payment.markAsInserted();

                        parentPayments.add(payment);
                    }
                }

                getPayments().clear();

                parentOrder.getPayments().addAll(parentPayments);

                deleteWithRelations();

                removeFromCacheWithRelations();

                LogManager.log("Order finalized: %s", parentOrder);
            }
        } else {
            // Normal path: marks the order inserted, stamps the salesperson and settles the order.
            markAsInserted();

            salesPersonId = UserSession.getInstance().getCurrentUserId();

            List<DBOrderItem> prepaidPackageItems = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return item.isPrepaidPackageRedemption();
                }
            });


            // Example: a package item with 10 uses left and a redemption of 2 goes down to 8.
            if (prepaidPackageItems.size() > 0) {
                for (DBOrderItem prepaidPackageItem : prepaidPackageItems) {
                    DBOrderPackageItem orderPackageItem = prepaidPackageItem.getOrderPackageItem();
                    if (orderPackageItem != null) {
                        orderPackageItem.quantity = Money.subtract(orderPackageItem.quantity, prepaidPackageItem.redemptionQuantity);
                        orderPackageItem.saveWithoutRelations();
                    }
                }
            }

            // The first installment schedules the next one: ten minutes ahead for one merchant
            // type and one month ahead otherwise.
            if (isPaymentsSplitted) {
                Calendar calendar = Calendar.getInstance();
                if (currentCompany != null && currentCompany.getMerchantType() == DBCompany.MerchantType.PayPal) {
                    calendar.add(Calendar.MINUTE, 10);
                } else {
                    calendar.add(Calendar.MONTH, 1);
                }
                nextPaymentDate = new Date(calendar.getTimeInMillis());
            }

            if (!isAdditionalPayment) {
                earnedRewardPoints = getEstimatedRewardPoints();
            }

            // Pay-later payments become balance on a normal order and reduce the total on an
            // additional payment; they are deleted either way.
            for (DBPayment payment : getPayments()) {
                if (payment.getPaymentType() == PaymentMethod.Type.PayLater) {
                    if (!isAdditionalPayment) {
                        balance = Money.add(balance, payment.paymentAmount);
                    } else {
                        total = Money.subtract(total, payment.paymentAmount);
                        subtotalExclTax = total;
                    }

                    payment.deleteWithRelations();
                }

                if(isAdditionalPayment){
                    payment.originalOrderId = previousOrderId;
                    payment.originalOrderMobileId = previousOrderMobileId;
                }
            }

            // The receivable flag follows the final balance.
            getCustomAttributes().accountReceivable = balance > 0;

            // Reserved discounts are dropped and action flags cleared. Additional-payment lines
            // are deleted, while other lines record their price and cost at this moment and
            // complete memberships and stock reservations.
            for (DBOrderItem item : getItems()) {
                item.removeReservedDiscounts();
                item.actionsRequired = false;

                if (isAdditionalPayment) {
                    item.deleteWithRelations();
                } else {
                    item.price = item.getPriceWithAttributes();

                    if (!item.isReturn()) {
                        item.cost = item.getCostWithIngredients();
                    }

                    item.completeMembershipActivationIfNeeded();
                    item.reserveQuantityIfNeeded();
                }
            }

            // Soft-deleted tax records are removed for good.
            for (DBOrderTax orderTax : getOrderTaxes()) {
                if (orderTax.isDeleted) {
                    orderTax.deleteWithRelations();
                }
            }

            // Void flags are cleared on the remaining payments, so getPayments includes them after
            // a reload.
            for (DBPayment payment : getPayments()) {
                payment.setIsVoid(false);
            }

            generateCustomerSalesIfNeeded();

            // Frees the restaurant tables linked to the order.
            updateRelatedTablesStatus(DBRestaurantObject.Status.Available);

            hasOfflinePayments = hasOfflinePayments();

            // Evicts the graph so later reads get the saved state.
            removeFromCacheWithRelations();

            LogManager.log("Order finalized: %s", this);
        }

        updateShippingInfo();

        // Example: a parent balance of 50.00 with 20.00 paid now leaves 30.00.
        if(null != parentOrder && isAdditionalPayment) {
            parentOrder.balance = Money.subtract(parentOrder.balance, paidAmount);
            parentOrder.markAsUpdated();
            parentOrder.saveWithRelations();
            parentOrder.removeFromCacheWithRelations();
        }

        return true;
    }

    private void generateCustomerSalesIfNeeded() {
        // Records each sale of a product-bundle product for the customer: one DBCustomerSale per
        // matching line and discount, skipping combinations already recorded. Nothing happens for
        // an invalid customer, an empty order or when no bundle discount exists.
        LogManager.log("Starting customer sales generation for order #%d", mobileId);

        DBCustomer customer = getCustomer();

        if (!DBCustomer.isValidCustomer(customer)) {
            LogManager.log("Customer sales generation skipped: customer is null or guest");
            return;
        }

        final List<DBOrderItem> items = getItems();

        if (items.isEmpty()) {
            LogManager.log("Customer sales generation skipped: no order items");
            return;
        }

        List<DBDiscount> discounts = DBDiscount.getAutomatedDiscounts(DBDiscount.AutomationType.ProductBundle);

        if (discounts.isEmpty()) {
            LogManager.log("Customer sales generation skipped: no frequent feeder programs found");
            return;
        }

        for (DBDiscount discount : discounts) {
            StringBuilder log = new StringBuilder(String.format("Discount: %s. ", discount.couponCode));

            List<DBDiscountAppliedToProductService> products = discount.getAppliedProducts();

            if (products.isEmpty()) {
                log.append("No products - skipping");
                LogManager.log(log.toString());
                continue;
            }

            for (final DBDiscountAppliedToProductService product : products) {
                log.append(String.format("Product: %s, ", product.productSku));

                List<DBOrderItem> affectedItems = ListHelper.filter(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem item) {
                        return product.productId.equals(item.productId);
                    }
                });

                if (affectedItems.isEmpty()) {
                    log.append("no items - skipping. ");
                    continue;
                }

                log.append(String.format("items found: %s. ", affectedItems.size()));

                for (DBOrderItem affectedItem : affectedItems) {
                    DBCustomerSale existingSale = new Select()
                            .from(DBCustomerSale.class)
                            .where("orderItemMobileId = ?", affectedItem.mobileId)
                            .and("customerMobileId = ?", customer.mobileId)
                            .and("discountId = ?", discount.id)
                            .executeSingle();

                    if (existingSale != null) {
                        log.append(String.format("Item: %s - duplicate", affectedItem.mobileId));
                        continue;
                    }

                    DBCustomerSale sale = new DBCustomerSale();
                    sale.setOrder(this);
                    sale.setOrderItem(affectedItem);
                    sale.setCustomer(customer);

                    sale.productId = affectedItem.productId;
                    sale.sku = affectedItem.sku;
                    sale.quantity = affectedItem.quantity;
                    sale.companyId = this.companyId;
                    sale.discountId = discount.id;
                    sale.discountCode = discount.couponCode;
                    sale.saveWithRelations();

                    log.append(String.format("Item: %s - created", affectedItem.mobileId));
                }
            }

            LogManager.log(log.toString());
        }

        LogManager.log("Customer sales generation finished");
    }

    public void applyCreditCardToken(DBCreditCardToken creditCardToken) {
        // Only membership activations that have no token yet get this one.
        for (DBOrderItem item : getItems()) {
            DBMembershipActivation membershipActivation = item.getMembershipActivation();
            if (membershipActivation != null && !isValidEntityId(membershipActivation.creditCardTokenMobileId) && !isValidEntityId(membershipActivation.creditCardTokenId)) {
                membershipActivation.creditCardTokenMobileId = creditCardToken.mobileId;
                membershipActivation.creditCardTokenId = creditCardToken.id;
            }
        }
    }

    public DBOrderItem getDeliveryFeeItem() {
        // The delivery fee line is recognized by its DeliveryFee item source.
        return ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.itemSource == DBOrderItem.ItemSource.DeliveryFee.getValue();
            }
        });
    }

    public void applyDeliveryFee(DeliveryFeeInfo feeInfo) throws Exception {
        // A non-zero fee creates or updates the fee line, which is appended at the end with the
        // given name and no modifiers. A null or zero fee removes any existing line. Throws when
        // the fee product's sku is unknown.
        DBOrderItem orderItem = getDeliveryFeeItem();

        if (feeInfo != null && feeInfo.amount != 0) {
            if (orderItem == null) {
                DBProductService deliveryFeeProduct = DBProductService.findBySku(feeInfo.sku, null);
                if (deliveryFeeProduct == null) {
                    throw new Exception(String.format(LocalizationManager.getString(R.string.delivery_fee_product_not_found_format), feeInfo.sku));
                }

                orderItem = addProductService(deliveryFeeProduct, false, false);
                orderItem.name = feeInfo.name;
                orderItem.itemSource = DBOrderItem.ItemSource.DeliveryFee.getValue();
                orderItem.setMenuModifiersItems(new HashMap<>());
                addItem(orderItem, getItems().size(), false);
            }

            // Example: changing the fee from 3.00 to 5.00 updates the same line's price and
            // recalculates.
            orderItem.price = feeInfo.amount;

            orderItem.onItemChanged();
            onOrderChanged();
        } else if (orderItem != null) {
            removeItem(orderItem);
        }
    }

    public boolean anyMembershipItems() {
        final List<DBOrderItem> items = getItems();

        for (DBOrderItem orderItem : items) {
            DBProductService productService = orderItem.getProductService();
            if (productService != null && productService.isMembership()) {
                return true;
            }
        }

        return false;
    }

    public boolean anyMembershipWithRenewItems() {
        // A membership renews when several terms are not charged in full or when the product
        // auto-renews.
        if (!anyMembershipItems()) {
            return false;
        }

        final List<DBOrderItem> items = getItems();

        for (DBOrderItem orderItem : items) {
            DBProductService productService = orderItem.getProductService();
            if (productService != null && productService.isMembership()) {

                boolean payedMultipleTermInFull = false;
                if (!productService.rmptChargeInFull && orderItem.getCustomAttributes().membershipTerm > 1) {
                    payedMultipleTermInFull = true;
                }

                boolean autoRenew = productService.rmptAutoRenew;

                if (payedMultipleTermInFull || autoRenew) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isEmpty() {
        return getItems().isEmpty();
    }

    private void broadcastEvent(String eventName) {
        // Puts the order itself under ORDER_KEY; it travels as a Serializable extra.
        Intent orderSavedEvent = new Intent(eventName);
        orderSavedEvent.putExtra("ORDER_KEY", this);
        BroadcastManager.sendBroadcast(orderSavedEvent);
    }

    @Override
    public boolean saveWithoutRelations() {
        // Writes the attribute cache into the JSON column, then drops the cache so the next read
        // reparses what was saved.
        if (mCustomAttributesCache != null) {
            customAttributes = mCustomAttributesCache.toJson();
        }
        reloadCustomAttributes();
        return super.saveWithoutRelations();
    }

    /**
     * The superclass maps fields by name, so the tableNumber key is moved to customReference
     * first.
     */
    @Override
    public void mapPropertyValuesFromJSON(JSONObject json) throws ParseException, IllegalAccessException {
        // The legacy "tableNumber" key is mapped to "customReference"
        if (json.has("tableNumber")) {
            try {
                json.putOpt("customReference", json.isNull("tableNumber") ? null : json.optString("tableNumber"));
                json.remove("tableNumber");
            } catch (JSONException ignored) {
            }
        }

        String prevCustomAttributes = customAttributes;

        super.mapPropertyValuesFromJSON(json);

        // The cache is reset only when the JSON changed, so unsaved edits survive an update that
        // did not touch the attributes.
        if (!Objects.equals(customAttributes, prevCustomAttributes)) {
            reloadCustomAttributes();
        }
    }

    /**
     * Saves the order and its children in one database transaction. Any exception is logged,
     * recorded and shown as an alert on the main thread, and the method returns false with the
     * transaction ended without being marked successful.
     */
    @Override
    public boolean saveWithRelations() {
        ActiveAndroid.beginTransaction();

        try {
            // Customer info is deserialized apart from the rest of the attributes, so it is copied
            // in before the JSON is written.
            getCustomAttributes().customerInfo = getCustomerInfo();

            generateOrderReferenceIfNeeded();

            super.saveWithRelations();

            final List<DBOrderItem> orderItems = getItems();

            int itemsCount = orderItems.size();
            if (itemsCount > 0) {
                LogManager.log("Saving items: %d", itemsCount);
            }

            // Each child is linked to the order again before saving, so new children pick up its
            // ids.
            for (DBOrderItem orderItem : orderItems) {
                orderItem.setOrder(this);
                orderItem.saveWithRelations();
            }

            List<DBPayment> payments = getPayments();
            int paymentsCount = payments.size();
            if (paymentsCount > 0) {
                LogManager.log("Saving payments: %d", paymentsCount);
            }

            for (DBPayment payment : payments) {
                payment.setOrder(this);
                payment.saveWithRelations();
            }

            List<DBTip> tips = getTips();
            int tipsCount = tips.size();
            if (tipsCount > 0) {
                LogManager.log("Saving tips: %d", tipsCount);
            }

            for (DBTip tip : tips) {
                tip.setOrder(this);
                tip.saveWithRelations();
            }

            List<DBOrderTax> taxes = getOrderTaxes();
            int taxesCount = taxes.size();
            if (taxesCount > 0) {
                LogManager.log("Saving order taxes: %d", taxesCount);
            }

            for (DBOrderTax orderTax : taxes) {
                orderTax.setOrder(this);
                orderTax.saveWithRelations();
            }

            LogManager.log("Updating CDP program discount...");
            // Runs after the children are saved; it may save items and the order row again.
            updateCdpProgramDiscount();

            LogManager.log("Updating the first sales person name...");
            updateFirstSalesPersonName();

            LogManager.log("Processing the associated appointments...");
            checkoutAssociatedAppointments();

            LogManager.log("Broadcasting the order save event...");
            broadcastEvent("ORDER_DID_SAVE");

            LogManager.log("Marking the transaction as successful...");
            ActiveAndroid.setTransactionSuccessful();

            return true;
        } catch (Exception ex) {
            LogManager.log(ex, String.format("Order failed to save: %s", this));
            DeviceManager.recordException("Order failed to save");
            DeviceManager.recordAnalyticsEvent("db_order_save_failed", mobileId.toString());
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ICAlertDialog.error("Order failed to save!");
            }
        } finally {
            // Logged in finally, so it appears on both success and failure.
            LogManager.log("Saving order %s...", this);
            ActiveAndroid.endTransaction();
            LogManager.log("%s saving transaction has been finished", this);
        }

        return false;
    }

    @Override
    public boolean deleteWithRelations() {
        ActiveAndroid.beginTransaction();

        try {
            markAsDeleted();

            for (DBPayment payment : getPayments()) {
                payment.deleteWithRelations();
            }

            for (DBOrderItem orderItem : getItems()) {
                orderItem.deleteWithRelations();
            }

            for (DBOrderTax orderTax : getOrderTaxes()) {
                orderTax.deleteWithRelations();
            }

            for (DBTip tip : getTips()) {
                tip.deleteWithRelations();
            }

            for (DBOrderEmailReceipt emailReceipt : getOrderEmailReceipts()) {
                emailReceipt.deleteWithRelations();
            }

            for (DBOrderSmsReceipt smsReceipt : getOrderSmsReceipts()) {
                smsReceipt.deleteWithRelations();
            }

            saveWithoutRelations();

            broadcastEvent("ORDER_DELETED");

            ActiveAndroid.setTransactionSuccessful();
            return true;
        } catch (Exception ex) {
            LogManager.log(ex);
        } finally {
            ActiveAndroid.endTransaction();
        }

        return false;
    }

    @Override
    public void markAsDeleted() {
        super.markAsDeleted();

        clearAssociatedAppointments();

        updateRelatedTablesStatus(DBRestaurantObject.Status.Available);

        for (DBPayment payment : getPayments()) {
            payment.markAsDeleted();
        }
        for (DBOrderItem item : getItems()) {
            item.markAsDeleted();
        }
        for (DBOrderTax tax : getOrderTaxes()) {
            tax.markAsDeleted();
        }
        for (DBTip tip : getTips()) {
            tip.markAsDeleted();
        }
    }

    public void clearModifiedState() {
        // Clears pending sync flags without touching the data.
        isInserted = false;
        isUpdated = false;
    }

    public void resume() {
        // Reopens a held order: unlocks it, links lines and payments to it again, reapplies the
        // tax exemption, restores walk-in customers and recalculates.
        setChangesAllowed(true);
        setAstroRewardsRequested(false);

        List<DBOrderItem> allItems = getItems();
        for (DBOrderItem orderItem : allItems) {
            orderItem.setOrder(this);
            orderItem.setTaxExempt(isTaxExempt());
            orderItem.resume();
        }

        List<DBPayment> payments = getPayments();
        for (DBPayment payment : payments) {
            payment.setOrder(this);
        }

        // Copy actual tip amount into total tip amount
        tips = getTipAmount();

        DBWalkInCustomer.resumeWalkInCustomerForOrder(this);

        onOrderChanged();

        LogManager.log("Order resumed: %s", getDebugDescription());
    }

    public String getDuration() {
        // Example: 3725 seconds gives "1 h 2 min", and under a minute gives "". Open orders are
        // measured up to now, and createdOn must be set.
        java.util.Date createdOnJava = new java.util.Date(createdOn.getTime());
        java.util.Date finalizedDateJava = (finalizedDate != null) ? new java.util.Date(finalizedDate.getTime()) : new java.util.Date();

        int totalSeconds = (int) ((finalizedDateJava.getTime() - createdOnJava.getTime()) / 1000);
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;

        List<String> result = new ArrayList<>();

        if (hours > 0) {
            result.add(String.format(Locale.US, "%d h", hours));
        }

        if (minutes > 0) {
            result.add(String.format(Locale.US, "%d min", minutes));
        }

        return TextUtils.join(" ", result);
    }

    private void updateCdpProgramDiscount() {
        // Applies the part of the service discount that exceeds the fee as real item discounts,
        // once, on a finalized order. Lines get shares proportional to their subtotals and the
        // last line takes the rounding remainder. Example: 1.00 over three 10.00 lines gives 0.33,
        // 0.33 and 0.34.
        if (!isFinalized()) {
            return;
        }

        DBOrderItem serviceDiscountItem = ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                DBOrderDiscount serviceOrderDiscount = item.getServiceOrderDiscount();
                return item.getCustomAttributes().serviceDiscount != 0
                        || serviceOrderDiscount != null && !serviceOrderDiscount.isDeleted;
            }
        });
        // A line that already carries a service discount shows it was applied before.
        if (serviceDiscountItem != null) {
            return;
        }

        if (getServiceFee() < getServiceDiscount()) {
            final double realDiscountAmount = Money.roundToCents(getServiceDiscount() - getServiceFee());

            final DBDiscount discount = new DBDiscount(realDiscountAmount, DBDiscount.AmountType.Amount,
                    LocalizationManager.getString(R.string.service_discount), "_ServiceFee_");

            this.discount = Money.roundToCents(this.discount + realDiscountAmount);
            this.total = Money.roundToCents(this.total - realDiscountAmount);

            double orderSubTotalExclTax = getSubTotalExclTax();
            double scaledItemDiscountSum = 0;

            for (int i = 0; i < getItems().size(); i++) {
                final DBOrderItem item = getItems().get(i);
                double scaledItemDiscount = Money.roundToCents(realDiscountAmount / orderSubTotalExclTax * item.getSubTotal());

                if (i == getItems().size() - 1) {
                    scaledItemDiscount = Money.roundToCents(realDiscountAmount - scaledItemDiscountSum);
                }

                item.discount = Money.roundToCents(item.discount + scaledItemDiscount);
                item.total = Money.roundToCents(item.total - scaledItemDiscount);
                item.setServiceDiscount(scaledItemDiscount);

                scaledItemDiscountSum = Money.roundToCents(scaledItemDiscountSum + scaledItemDiscount);

                item.saveWithRelations();

                DBOrderDiscount orderDiscount = item.getServiceOrderDiscount();
                if (orderDiscount == null) {
                    orderDiscount = new DBOrderDiscount(discount, item, this);
                }

                orderDiscount.amount = scaledItemDiscount;
                orderDiscount.setAssignmentType(DBOrderDiscount.AssignmentType.AssignedAutomatically);
                orderDiscount.isDeleted = false;
                orderDiscount.saveWithRelations();
                LogManager.log("Additional order-level service discount applied to item: %s", item);
                LogManager.log("Real item discount: %s, new item total: %s", scaledItemDiscount, item.total);
            }

            super.saveWithRelations();
        }
    }

    private void checkoutAssociatedAppointments() {
        // Acts only after finalization. Each booking is checked out, broadcast and uploaded, and
        // the list is reset.
        if (getAppointmentsToCheckout().isEmpty() || !isFinalized()) {
            return;
        }

        for (DBBooking booking : getAppointmentsToCheckout()) {
            booking.setOrder(this);
            booking.saveWithStatus(DBBooking.BookingStatus.CheckedOut);
            LocalSyncManager.getInstance().broadcastEntity(booking);
        }
        mAppointmentsToCheckout = null;

        WalkInAndBookingSyncManager.uploadBookingChanges();
        IntentBuilder.dataDidChange(DBBooking.class).broadcast();
    }

    public void clearAssociatedAppointments() {
        // Unlinks and saves every booking, then forgets the list.
        for (DBBooking booking : getAppointmentsToCheckout()) {
            booking.setOrder(null);
            booking.setOrderItem(null);
            booking.saveWithoutRelations();
        }
        mAppointmentsToCheckout = null;
    }

    private void generateOrderTaxRecords() {
        // Marks every existing record as deleted and then regenerates. Records for taxes still
        // present are revived with isDeleted false; the others stay deleted until finalization
        // removes them.
        final List<DBOrderTax> oldOrderTaxes = getOrderTaxes();
        for (DBOrderTax tax : oldOrderTaxes) {
            tax.markAsDeleted();
        }

        // The EBT adjustment runs before the taxes are read from the items.
        if (hasEbtPayments()) {
            fixTaxesForEbtItems();
        }

        mOrderTaxes = generateItemsTaxes(getItems(), oldOrderTaxes);

        double totalTaxSaved = 0;
        for (DBOrderTax orderTax : getOrderTaxes()) {
            totalTaxSaved = Money.roundToCents(totalTaxSaved + (!orderTax.isDeleted ? orderTax.amount : 0.0));
        }
        LogManager.log("Order taxes generated, total tax: %s", totalTaxSaved);
    }

    private void fixTaxesForEbtItems() {
        // EBT funds cover lines with the highest additional tax first. Fully covered lines become
        // tax exempt, and the first partly covered line is taxed only on its uncovered taxable
        // amount. Example: 15.00 of EBT over lines of 10.00 and 8.00 exempts the first and taxes
        // the second on its taxable amount minus 5.00.
        final List<DBPayment> ebtPayments = getEbtPayments();

        if (ebtPayments.isEmpty()) {
            return;
        }

        double totalCashPaid = 0;
        for (DBPayment ebtPayment : ebtPayments) {
            totalCashPaid = Money.add(totalCashPaid, ebtPayment.paymentAmount);
        }

        final List<DBOrderItem> ebtItems = getEbtItems();
        Collections.sort(ebtItems, new Comparator<DBOrderItem>() {
            @Override
            public int compare(DBOrderItem item1, DBOrderItem item2) {
                return Double.compare(item2.additionalTaxesValue, item1.additionalTaxesValue);
            }
        });

        for (DBOrderItem ebtOrderItem : ebtItems) {
            if (ebtOrderItem.getProductService() == null) {
                continue;
            }

            if (!(totalCashPaid >= ebtOrderItem.total)) {
                final double unpaidTotal = Money.subtract(ebtOrderItem.getTaxableAmount(), totalCashPaid);
                ebtOrderItem.recalculateTaxForAmount(unpaidTotal);
                break;
            }
            else {
                totalCashPaid = Money.subtract(totalCashPaid, ebtOrderItem.total);
                ebtOrderItem.setTaxExempt(true);
                ebtOrderItem.recalculateTax();
            }
        }
    }

    public static List<DBOrderTax> generateItemsTaxes(List<DBOrderItem> items, List<DBOrderTax> existingTaxes) {
        // Static so createBillInfo can build a bill's taxes. Item maps are keyed by tax id as a
        // string; amounts are summed per id at four decimals and rounded to cents at the end.
        // Existing records are reused by tax id, and new ones take name and rate from DBTax.
        // Example: 0.125 and 0.0625 for the same tax give 0.1875, stored as 0.19.
        List<DBOrderTax> result = new ArrayList<>();

        if (existingTaxes != null) {
            result.addAll(existingTaxes);
        }

        if (items == null) {
            return result;
        }

        SparseArray<Double> itemIdToAmountMap = new SparseArray<>();
        DBOrder order = null;

        for (DBOrderItem item : items) {
            // The order comes from the first line.
            if (order == null) {
                order = item.getOrder();
            }

            final HashMap<String, String> amountByTaxMap = item.getAmountByTaxMap();
            if (amountByTaxMap == null) {
                continue;
            }

            for (Map.Entry<String, String> entry : amountByTaxMap.entrySet()) {
                Integer nextItemId = Integer.valueOf(entry.getKey());
                Double nextItemAmount = Double.valueOf(entry.getValue());

                Double amountForItemId = itemIdToAmountMap.get(nextItemId);
                if (amountForItemId == null) {
                    amountForItemId = 0.0;
                }
                nextItemAmount = Money.round(amountForItemId + nextItemAmount, 4);

                itemIdToAmountMap.put(nextItemId, nextItemAmount);
            }
        }

        for (int i = 0; i < itemIdToAmountMap.size(); i++) {
            final Integer nextItemId = itemIdToAmountMap.keyAt(i);
            final Double nextItemAmount = itemIdToAmountMap.get(nextItemId);

            DBOrderTax orderTax = ListHelper.firstOrDefault(result, new ListHelper.ItemDelegate<DBOrderTax, Boolean>() {
                @Override
                public Boolean getItem(DBOrderTax item) {
                    return item.taxId.equals(nextItemId);
                }
            });

            if (orderTax == null) { // Tax was not in the list, create new
                orderTax = new DBOrderTax();
                orderTax.taxId = nextItemId;

                if (order != null) {
                    orderTax.setOrder(order);
                }

                DBTax tax = SyncableEntity.findById(DBTax.class, nextItemId);

                if (tax != null) {
                    orderTax.name = tax.name;
                    orderTax.rate = tax.rate;
                    orderTax.isTaxPercentage = tax.isTaxPercentage;
                    orderTax.taxType = tax.taxType;
                }

                result.add(orderTax);
            }

            orderTax.amount = nextItemAmount;
            orderTax.isDeleted = false;
        }

        // Round all taxes
        for (DBOrderTax orderTax : result) {
            orderTax.amount = Money.roundToCents(orderTax.amount);
        }

        return result;
    }

    @Override
    protected void onPermanentIdAssigned(Integer newId) {
        final Integer previousOrderId = newId;
        super.onPermanentIdAssigned(previousOrderId);

        final List<DBOrder> returns = getReturns();
        for (DBOrder returnedOrder : returns) {
            returnedOrder.previousOrderId = previousOrderId;
            returnedOrder.previousOrderMobileId = this.mobileId;
            returnedOrder.saveWithoutRelations();
        }

        final List<DBPayment> payments = getPayments();
        for (DBPayment payment : payments) {
            payment.orderId = previousOrderId;
            payment.orderMobileId = this.mobileId;
            payment.saveWithoutRelations();
        }

        final List<DBOrderItem> items = new Select().from(DBOrderItem.class)
                .where("orderMobileId = ?", this.mobileId)
                .execute();
        for (DBOrderItem item : items) {
            item.orderId = previousOrderId;
            item.orderMobileId = this.mobileId;
            item.saveWithoutRelations();

            final List<DBOrderItemMenuModifier> menuModifiers = item.getMenuModifiers();
            for (DBOrderItemMenuModifier menuModifier : menuModifiers) {
                menuModifier.orderId = previousOrderId;
                menuModifier.orderMobileId = this.mobileId;
                menuModifier.saveWithoutRelations();
            }

            final DBMembershipActivation activation = item.getMembershipActivation();
            if (activation != null) {
                activation.orderId = previousOrderId;
                activation.saveWithoutRelations();
            }
        }

        final List<DBOrderTax> taxes = getOrderTaxes();
        for (DBOrderTax tax : taxes) {
            tax.orderId = previousOrderId;
            tax.orderMobileId = this.mobileId;
            tax.saveWithoutRelations();
        }

        final List<DBTip> tips = getTips();
        for (DBTip tip : tips) {
            tip.orderId = previousOrderId;
            tip.orderMobileId = this.mobileId;
            tip.saveWithoutRelations();
        }

        final List<DBOrderEmailReceipt> emailReceipts = getOrderEmailReceipts();
        for (DBOrderEmailReceipt emailReceipt : emailReceipts) {
            emailReceipt.orderId = previousOrderId;
            emailReceipt.orderMobileId = this.mobileId;
            emailReceipt.saveWithoutRelations();
        }

        final List<DBOrderSmsReceipt> smsReceipts = getOrderSmsReceipts();
        for (DBOrderSmsReceipt smsReceipt : smsReceipts) {
            smsReceipt.orderId = previousOrderId;
            smsReceipt.orderMobileId = this.mobileId;
            smsReceipt.saveWithoutRelations();
        }

        final List<DBOrderDiscount> orderDiscounts = getOrderDiscounts();
        for (DBOrderDiscount discount : orderDiscounts) {
            discount.orderId = previousOrderId;
            discount.orderMobileId = this.mobileId;
            discount.saveWithoutRelations();
        }

        for (DBBooking booking : getBookings()) {
            booking.setOrder(this);
            booking.saveWithoutRelations();
        }

        for (DBWalkInCustomer walkInCustomer : getCheckIns()) {
            walkInCustomer.setOrder(this);
            walkInCustomer.saveWithoutRelations();
        }

        for (DBCustomerSale customerSale : getCustomerSales()) {
            customerSale.setOrder(this);
            customerSale.saveWithoutRelations();
        }

        // Void reports are looked up by the order's mobile id with a fixed first argument.
        final List<DBVoidReport> voidReports = DBVoidReport.getAllWithEntityMobileId(0, this.mobileId);
        for (DBVoidReport report : voidReports) {
            report.entityId = previousOrderId;
            report.saveWithoutRelations();
        }
    }

    @Override
    public Map<String, Object> toMapRepresentation() {
        final Map<String, Object> map = super.toMapRepresentation();

        final DBCustomer customer = getCustomer();
        if (DBCustomer.isValidCustomer(customer)) {
            map.put("customer", customer.toMapRepresentation(true));
        }

        final DBCreditCardToken creditCardToken = getCreditCardToken();
        if (creditCardToken != null) {
            map.put("creditCardToken", creditCardToken.toMapRepresentation());
        }

        List<Object> params = new ArrayList<>();

        final List<DBOrderItem> items = getItems();
        for (DBOrderItem item : items) {
            params.add(item.toMapRepresentation());
        }

        final List<DBOrderItem> voidedItems = getVoidedItems();
        for (DBOrderItem item : voidedItems) {
            params.add(item.toMapRepresentation());
        }

        map.put("items", params);

        params = new ArrayList<>();

        final List<DBPayment> payments = getPayments();
        for (DBPayment payment : payments) {
            params.add(payment.toMapRepresentation());
        }

        map.put("payments", params);

        params = new ArrayList<>();

        final List<DBOrderTax> taxes = getOrderTaxes();
        for (DBOrderTax tax : taxes) {
            params.add(tax.toMapRepresentation());
        }

        map.put("orderTaxes", params);

        params = new ArrayList<>();

        final List<DBTip> tips = getTips();
        for (DBTip tip : tips) {
            params.add(tip.toMapRepresentation());
        }

        map.put("orderTips", params);

        return map;
    }

    public void setTax(ArrayList<? extends DBOrderItem.ItemTaxProvider> itemTaxes) {
        // Sets each line's tax from an external result matched by line mobileId, with null counted
        // as 0; unknown lines are skipped. mTaxCalculated is set after the recalculation because
        // recalculateDiscount resets it.
        for (final DBOrderItem.ItemTaxProvider itemTax : itemTaxes) {
            final DBOrderItem item = ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return item.mobileId.equals(itemTax.getId());
                }
            });
            if (item != null) {
                item.tax = itemTax.getTax() == null ? 0 : itemTax.getTax();
            }
        }

        onOrderChanged();

        mTaxCalculated = true;
    }

    private void recalculateDiscount() {
        // Returns at once while isDisabled is set.
        if (isDisabled) {
            return;
        }

        mTaxCalculated = isTaxExempt();

        // Automated discounts are settled before any order-level discount.
        tryApplyAutomatedDiscounts();

        final List<DBOrderItem> items = getItems();

        //Check if any item fingerprint has been changed, if yes, we must recalculate the order discount.
        boolean needsRecalculation = false;
        for (DBOrderItem item: items) {
            if (item.isItemChanged() || item.isDiscountChanged() || item.isDiscountAmountChanged()) {
                item.recalculateItemLevelDiscounts();
                needsRecalculation = true;
            }
        }

        if (needsRecalculation || mDiscountsToApply.size() > 0) {
            // With nothing queued, the discounts already applied are recalculated against the new
            // subtotals.
            List<DBDiscount> discountsToApply = mDiscountsToApply;
            if (discountsToApply.size() == 0) {
                discountsToApply = getAppliedDiscounts();
            }

            // Pending discounts are rebuilt during this pass.
            setPendingDiscounts(null);

            final LongSparseArray<Double> itemBaseSubTotals = new LongSparseArray<>();
            final LongSparseArray<Double> itemDiscountMap = new LongSparseArray<>();
            final LongSparseArray<Double> itemSubTotals = new LongSparseArray<>();
            for (DBOrderItem item : items) {
                // The base for order discounts is the subtotal minus automatic and item-level
                // discounts. Example: 50.00 with a 5.00 item discount gives 45.00.
                final double itemSubTotal = Money.subtract(item.getSubTotal(), Money.add(item.getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedAutomatically), item.getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedToItem)));
                itemBaseSubTotals.append(item.mobileId, itemSubTotal);
                itemSubTotals.append(item.mobileId, itemSubTotal);
                itemDiscountMap.append(item.mobileId, 0.0);
            }

            // Same object as itemBaseSubTotals, so each discount lowers the base of the next.
            // Example: 20% then 10% on 100.00 gives 20.00 and then 8.00.
            LongSparseArray<Double> itemSubTotalsForPercentDiscount = itemBaseSubTotals;

            int discountIndex = 0;
            int orderDiscountIndex = 0;
            for (final DBDiscount discount : discountsToApply) {
                if (discount != null && discount.getAmountType() != null) {
                    // Lines that accept the discount and still have a non-zero base.
                    final List<DBOrderItem> itemsWithNonZeroSubtotal = ListHelper.filter(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                        @Override
                        public Boolean getItem(DBOrderItem item) {
                            return item.isDiscountApplicable(discount)
                                    && itemSubTotalsForPercentDiscount.get(item.mobileId) != 0;
                        }
                    });
                    final double sumItemSubTotals = ListHelper.sumDouble(itemsWithNonZeroSubtotal, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                        @Override
                        public Double getItem(DBOrderItem item) {
                            return itemSubTotalsForPercentDiscount.get(item.mobileId);
                        }
                    });

                    // With no eligible line, the discount is parked as pending.
                    if (itemsWithNonZeroSubtotal.size() == 0) { // No applicable item with a non-zero subtotal
                        addPendingDiscount(discount);
                        continue;
                    } else {
                        double discountSum = 0, regularDiscountAmount = 0, realDiscountAmount;
                        // Every line gets an order discount record, worth zero on lines that are
                        // not eligible, so groups and indexes stay aligned.
                        for (DBOrderItem item : items) {
                            if (ListHelper.containsLong(item.mobileId, itemsWithNonZeroSubtotal, new ListHelper.ItemDelegate<DBOrderItem, Long>() {
                                @Override
                                public Long getItem(DBOrderItem item) {
                                    return item.mobileId;
                                }
                            })) {

                                final double itemSubTotal = itemSubTotalsForPercentDiscount.get(item.mobileId);
                                final double nextItemSubTotal = itemSubTotals.get(item.mobileId);
                                final double itemDiscount = itemDiscountMap.get(item.mobileId);

                                switch (discount.getAmountType()) {
                                    case Percentage:
                                        regularDiscountAmount = DBDiscount.calculatePercentDiscountAmount(discount.amount, itemSubTotal);
                                        break;
                                    case PriceOverride: {
                                        double units = item.getUnits().isMeasurement() ? 1.0 : item.quantity;
                                        regularDiscountAmount = DBDiscount.calculatePriceOverrideDiscountAmount(discount.amount, units, itemSubTotal);
                                        break;
                                    }
                                    case CostPlus: {
                                        double itemCost = item.cost == null ? 0.0 : item.cost;
                                        regularDiscountAmount = DBDiscount.calculateCostPlusDiscountAmount(discount.amount, itemCost, item.quantity, itemSubTotal);
                                        break;
                                    }
                                    case Amount:
                                    case AmountPerItem:
                                        // Fixed amounts are split in proportion to the base, and
                                        // the last line takes the remainder. Example: 10.00 over
                                        // bases of 30 and 70 gives 3.00 and 7.00. AmountPerItem
                                        // then multiplies by quantity.
                                        final boolean isLastItem = itemsWithNonZeroSubtotal.indexOf(item) == itemsWithNonZeroSubtotal.size() - 1;
                                        final double regularAmount = sumItemSubTotals == 0.0 ? 0 : Money.roundToCents(itemSubTotal / sumItemSubTotals * discount.amount);
                                        regularDiscountAmount = isLastItem ? Money.subtract(discount.amount, discountSum) : regularAmount;
                                        regularDiscountAmount = DBDiscount.calculateDiscountAmount(regularDiscountAmount * (discount.getAmountType() == DBDiscount.AmountType.Amount ? 1.0 : item.quantity), itemSubTotal);
                                        break;
                                    case Custom:
                                        regularDiscountAmount = DBDiscount.calculateCustomDiscountAmount(discount, item, item.quantity, itemSubTotal);
                                        break;
                                    default:
                                        regularDiscountAmount = 0.0;
                                        break;
                                }

                                realDiscountAmount = regularDiscountAmount;
                                // Caps the total discount on a line at its base subtotal. Example:
                                // a base of 5.00 with 3.00 already taken allows at most 2.00 more.
                                if (Math.abs(itemDiscount + realDiscountAmount) > Math.abs(nextItemSubTotal)) {
                                    realDiscountAmount = Money.subtract(nextItemSubTotal, itemDiscount);
                                }

                                final double newDiscountSum = Money.add(itemDiscount, realDiscountAmount);
                                itemDiscountMap.append(item.mobileId, newDiscountSum);

                                final double newNextItemSubTotal = Money.subtract(itemSubTotal, realDiscountAmount);
                                itemSubTotalsForPercentDiscount.append(item.mobileId, newNextItemSubTotal);
                            } else {
                                realDiscountAmount = 0.0;
                            }

                            final DBOrderDiscount orderDiscount = DBOrderDiscount.getForOrder(discount, realDiscountAmount, item, this, orderDiscountIndex, discountIndex);
                            item.addOrderLevelDiscountToApply(orderDiscount);

                            discountSum = Money.add(realDiscountAmount, discountSum);
                        }
                    }
                }

                // Indexes advance even for skipped or parked discounts, so group numbers follow
                // list position.
                discountIndex++;
                orderDiscountIndex++;
            }
        }

        for (DBOrderItem item : items) {
            // Lines apply new order-level discounts only when they were recomputed, and every line
            // recalculates its total.
            if (needsRecalculation || mDiscountsToApply.size() > 0) {
                // Apply the recalculated order level discounts
                item.applyOrderLevelDiscounts();
            }

            item.recalculateTotal();
        }

        // The queue and the cleared flag are reset so the next call starts clean.
        mDiscountsToApply.clear();
        mIsDiscountsCleared = false;
    }

    private void tryApplyAutomatedDiscounts() {
        // Takes a snapshot of each line's active automated discount, evaluates every automated
        // discount with its stored or default decision, and finally removes automated discounts
        // that no longer apply.
        LongSparseArray<KeyValueHolder<Boolean, DBOrderDiscount>> previousDiscounts = new LongSparseArray<>();
        for (DBOrderItem orderItem : getItems()) {
            DBOrderDiscount orderDiscount = orderItem.getAutomatedOrderDiscount();
            previousDiscounts.append(orderItem.mobileId, new KeyValueHolder<>(orderDiscount != null && !orderDiscount.isDeleted, orderDiscount));
        }

        if (!isDisableAutomatedDiscounts()) {
            List<DBDiscount> availableAutomatedDiscounts = DBDiscount.getAutomatedDiscounts();
            Map<Integer, DiscountApplyDecision> discountApplyDecisions = getDiscountApplyDecisions();

            for (DBDiscount discount : availableAutomatedDiscounts) {
                DBDiscount.AutomationSettingsBase automationSettings = discount.getAutomationSettings();

                if (automationSettings.type != DBDiscount.AutomationType.None) {
                    DBCustomer customer = getCustomer();
                    // Guests apply automatically, while known customers start as Pending unless a
                    // decision is stored.
                    DiscountApplyDecision decisionForDiscount = customer != null && customer.isGuest
                            ? DiscountApplyDecision.Apply
                            : DiscountApplyDecision.Pending;

                    if (discountApplyDecisions.containsKey(discount.id)) {
                        decisionForDiscount = discountApplyDecisions.get(discount.id);
                    }

                    if (automationSettings.tryToApplyDiscount(this, decisionForDiscount)) {
                        // Full-value product bundle discounts are recorded in the decisions so a
                        // choice can be made for them.
                        if (automationSettings.type == DBDiscount.AutomationType.ProductBundle
                                && discount.getAmountType() == DBDiscount.AmountType.Percentage && discount.amount == 100) {
                            if (decisionForDiscount == null) {
                                decisionForDiscount = DiscountApplyDecision.Pending;
                            }
                            discountApplyDecisions.put(discount.id, decisionForDiscount);
                        }
                    } else {
                        // When a discount no longer applies, lines that had it lose it and its
                        // decision is removed.
                        for (DBOrderItem orderItem : getItems()) {
                            KeyValueHolder<Boolean, DBOrderDiscount> previousDiscount = previousDiscounts.get(orderItem.mobileId);

                            if (previousDiscount != null && previousDiscount.getKey() && previousDiscount.getValue() != null) {
                                DBDiscount storedDiscount = previousDiscount.getValue().getDiscount();
                                if (storedDiscount != null && storedDiscount.equals(discount)) {
                                    orderItem.setAutomatedOrderDiscount(null);
                                }
                            }
                        }
                        discountApplyDecisions.remove(discount.id);
                    }
                }
            }

            setDiscountApplyDecisions(discountApplyDecisions);
        }

        // Lines that had an automated discount but no longer do are cleared and flagged as
        // changed.
        for (DBOrderItem orderItem : getItems()) {
            KeyValueHolder<Boolean, DBOrderDiscount> previousDiscount = previousDiscounts.get(orderItem.mobileId);
            if (previousDiscount != null && previousDiscount.getKey() && !orderItem.isAutomatedDiscountApplied()) {
                orderItem.setAutomatedOrderDiscount(null);
                orderItem.onDiscountAmountChanged();
            }
        }
    }

    private void applyCartRestrictions() {
        // Clears everything and reapplies every restriction whose type is not None.
        clearAppliedRestrictions();
        for (DBCartRestriction restriction : DBCartRestriction.getCartRestrictions()) {
            DBCartRestriction.RestrictionSettingsBase restrictionSettings = restriction.getRestrictionSettings();
            if (restrictionSettings.type != DBDiscount.AutomationType.None) {
                restrictionSettings.applyCartRestrictions(this);
            }
        }
    }

    public List<DBDiscount> getDecisionPendingDiscounts() {
        // Resolves discounts whose decision is Pending; discounts missing locally are skipped.
        List<DBDiscount> availableDiscounts = new ArrayList<>();
        for (Map.Entry<Integer, DiscountApplyDecision> decisionEntry: getDiscountApplyDecisions().entrySet()) {
            Integer discountId = decisionEntry.getKey();
            if (decisionEntry.getValue() == DiscountApplyDecision.Pending) {
                DBDiscount discount = DBDiscount.findById(DBDiscount.class, discountId);
                if (discount != null) {
                    availableDiscounts.add(discount);
                }
            }
        }
        return availableDiscounts;
    }

    public void setDiscountApplyDecision(int discountId, DiscountApplyDecision applyDecision) {
        // Only discounts that already have a decision can change. After the change, lines are
        // marked changed and the order recalculates.
        Map<Integer, DiscountApplyDecision> discountApplyDecisions = getDiscountApplyDecisions();
        if (discountApplyDecisions.containsKey(discountId)) {
            discountApplyDecisions.put(discountId, applyDecision);
            setDiscountApplyDecisions(discountApplyDecisions);
            onAllItemsChanged();
            onOrderChanged();
        }
    }

    private void assignSalespersonToItemsIfNeeded() {
        // Acts only with apply-to-all on and a salesperson set.
        if (!shouldApplySalespersonToAllItems() || getSalesperson() == null) {
            return;
        }

        for (DBOrderItem item : getItems()) {
            if (item.getSalesPerson() != null) {
                continue;
            }

            item.setSalesPerson(getSalesperson());
        }
    }

    public double getPaidTotal() {
        // Includes overpayments, and the sign is flipped for refunds. Example: refund payments of
        // -30.00 give 30.00.
        double total = ListHelper.sumDouble(getPayments(), new ListHelper.ItemDelegate<DBPayment, Double>() {
            @Override
            public Double getItem(DBPayment invoicePayment) {
                return Money.roundToCents(invoicePayment.paymentAmount + invoicePayment.overPaymentAmount);
            }
        });

        return Money.roundToCents(isReturn ? total * -1.0 : total);
    }

    /**
     *
     * @return The order total now minus paid money
     */
    public double getTotalToPay() {
        // Example: a charge of 100.00 with 60.00 paid leaves 40.00, and an overpaid order gives a
        // negative amount.
        return Money.roundToCents(getChargeTotal() - getPaidTotal());
    }

    public DBOrderItem duplicateOrderItem(DBOrderItem orderItem) throws Exception {
        return duplicateOrderItem(orderItem, 0);
    }

    public List<DBOrderItem> getEbtItems() {
        return ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem dbOrderItem) {
                DBProductService productService=dbOrderItem.getProductService();
                return productService!=null && productService.ebtQualified;
            }
        });
    }

    public DBOrderItem duplicateOrderItem(DBOrderItem orderItem, int orderPosition) throws Exception {
        // Rebuilds the product from its menu when the line came from one, copies quantity, price,
        // customer and options, and inserts the copy at the given position. Meal sides are
        // duplicated recursively after it and join the copy's new group. Returns null when the
        // line has no product.
        DBOrderItem duplicatedItem = null;
        DBProductService productService = orderItem.getProductService();
        if (productService != null) {
            if (orderItem.menuId != null) {
                DBMenuProduct.MenuProductItem menuProductItem = DBMenuProduct.getMenuProductItem(orderItem.menuId, orderItem.productId);
                if (menuProductItem != null) {
                    productService = DBProductService.createFromMenuProductItem(menuProductItem);
                }
            }
            duplicatedItem = addProductService(productService, false, false);
            duplicatedItem.quantity = orderItem.quantity;
            duplicatedItem.price = orderItem.price;
            duplicatedItem.actionsRequired = orderItem.actionsRequired;
            duplicatedItem.customerGroupNumber = orderItem.customerGroupNumber;
            duplicatedItem.customerId = orderItem.customerId;
            duplicatedItem.customerMobileId = orderItem.customerMobileId;
            duplicatedItem.setAttributes(orderItem.getAttributes());
            duplicatedItem.setMenuModifiersItems(orderItem.getMenuModifiersItems());
            addItem(duplicatedItem, orderPosition);
            if (orderItem.isMeal) {
                List<DBOrderItem> sideItems = getMealSidesItems(orderItem.mealGroupNumber);
                int startOrderPosition = getItems().indexOf(duplicatedItem) + 1;

                for (DBOrderItem sideItem : sideItems) {
                    DBOrderItem duplicatedSideItem = duplicateOrderItem(sideItem, startOrderPosition);
                    if (duplicatedSideItem != null) {
                        duplicatedSideItem.mealGroupNumber = duplicatedItem.mealGroupNumber;
                        duplicatedSideItem.isMeal = false;
                    }
                }
            }
            duplicatedItem.onItemChanged();
            onOrderChanged();
        }

        return duplicatedItem;
    }

    private void recalculateTotal(boolean resetTaxes) {
        // Marks every line changed, optionally resetting taxes first, then recalculates the order.
        for (DBOrderItem orderItem : getItems()) {
            if (resetTaxes) {
                orderItem.resetTaxes();
            }
            orderItem.onItemChanged();
        }

        onOrderChanged();
    }

    public DBOrderType getOrderType() {
        return orderTypeId == null ? null : DBOrderType.findById(DBOrderType.class, orderTypeId);
    }

    public void setOrderType(DBOrderType orderType) {
        // Also derives the shipping option from the type and recalculates with taxes reset.
        orderTypeId = orderType == null ? null : orderType.id;

        setShippingOption(Shipping.Type.fromOrderType(orderType));
        recalculateTotal(true);
    }

    public List<DBOrderItem> getMealSidesItems(final Integer mealGroupNumber) {
        // Sides only; the meal line itself is excluded.
        return ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem orderItem) {
                return Objects.equals(orderItem.mealGroupNumber, mealGroupNumber) && !orderItem.isMeal;
            }
        });
    }

    public boolean isShippingInfoSupported() {
        return !isFullRefund() && !isAdditionalPayment;
    }

    public boolean isPreparable() {
        return isShippingInfoSupported() && getShippingOption().isPreparable();
    }

    public boolean isFullRefund() {
        // An empty order is not a full refund.
        List<DBOrderItem> orderItems = getItems();
        if (orderItems.isEmpty()) {
            return false;
        }

        for (DBOrderItem orderItem : orderItems) {
            if (!orderItem.isRefund()) {
                return false;
            }
        }

        return true;
    }

    public boolean isRefundable() {
        for (DBOrderItem orderItem : getItems()) {
            boolean refundable = orderItem.isRefundable();
            if (refundable) {
                return true;
            }
        }

        return false;
    }

    public boolean isReturnableById(PaymentMethod onlineMethod) {
        // Returnable through the online method only with exactly one positive integrated card
        // payment from that method's provider.
        boolean returnable = getPayments().size() == 1;
        if (returnable) {
            Integer providerId = onlineMethod.getMerchantProviderId();
            DBPayment payment = getPayments().get(0);

            PaymentMethod.Type paymentMethodType = payment.getPaymentType();
            returnable  = paymentMethodType != null && paymentMethodType.isIntegratedCard() && payment.paymentAmount > 0
                    && providerId != null && providerId != 0 && providerId.equals(payment.creditCardProviderId);
        }

        return returnable;
    }

    public List<OrderTotal> getOrderTotals() {
        // Subtotal, tax and total are always shown. Discount appears when non-zero or when any
        // automated discount exists, tip when there is one, and CDP when the company uses it.
        List<OrderTotal> totals = new ArrayList<>();

        OrderTotal subtotal = new OrderTotal(OrderTotal.Type.SUBTOTAL);
        subtotal.mTitle = LocalizationManager.getString(R.string.receipt_subtotal);
        subtotal.mValue = getSubTotalExclTax();
        totals.add(subtotal);

        double discountAmount = getDiscount();
        boolean displayAutomatedDiscountsTotal = DBDiscount.getAutomatedDiscounts().size() > 0;
        if (discountAmount != 0 || displayAutomatedDiscountsTotal) {
            OrderTotal discount = new OrderTotal(OrderTotal.Type.DISCOUNT);
            discount.mTitle = LocalizationManager.getString(R.string.receipt_discount);
            discount.mValue = discountAmount;
            totals.add(discount);
        }

        OrderTotal tax = new OrderTotal(OrderTotal.Type.TAX);
        tax.mTitle = LocalizationManager.getString(R.string.receipt_tax);
        tax.mValue = Money.roundToCents(getTaxAmount());
        totals.add(tax);

        double tip = getTipAmount() + getPendingTipAmount();
        if (tip != 0) {
            OrderTotal orderTip = new OrderTotal(OrderTotal.Type.TIP);
            orderTip.mTitle = LocalizationManager.getString(R.string.receipt_tip);
            orderTip.mValue = tip;
            totals.add(orderTip);
        }

        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany != null && currentCompany.isCdpEnabled()) {
            OrderTotal cdp = new OrderTotal(OrderTotal.Type.CDP);
            cdp.mTitle = LocalizationManager.getString(R.string.receipt_cdp);
            cdp.mValue = getServiceFee() - getServiceDiscount();
            totals.add(cdp);
        }

        OrderTotal grandTotal = new OrderTotal(OrderTotal.Type.TOTAL);
        grandTotal.mTitle = LocalizationManager.getString(R.string.receipt_total);
        grandTotal.mValue = getCustomerTotal();
        totals.add(grandTotal);

        return totals;
    }

    public void validate() throws OrderInvalidException {
        // Throws OrderInvalidException for the first failed check; which checks run depends on the
        // validation parameter.
        boolean isRestaurant = DBCompany.getCurrentBusinessType().isRestaurant();

        DBOrderType orderType = getOrderType();
        Shipping.Type shippingOption = getShippingOption();
        Shipping.Info shippingInfo = getShippingInfo();

        if (isAdditionalPayment && shippingOption.isPreparable()) {
            throwInvalidOrderException(OrderInvalidException.Type.InvalidOrderType, null);
            return;
        }

        int validationParams = getValidationParam();
        // beforeSave needs every bit, beforePayment needs bit 0x1, and the EBT check needs bit
        // 0x2.
        boolean beforeSave = (validationParams & Integer.MAX_VALUE) == Integer.MAX_VALUE;
        boolean beforePayment = (validationParams & 1) == 1;
        boolean validateEbt = (validationParams & 2) == 2;

        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null) {
            throwInvalidOrderException(OrderInvalidException.Type.CompanyInfoMissing, null);
            return;
        }

        List<DBOrderItem> orderItems = getItems();
        boolean emptyCart = orderItems.isEmpty();
        // Tips-only means no lines but recorded tips.
        boolean tipsOnlyTransaction = emptyCart && getTipAmount() != 0;
        double totalToPay = getTotalToPay();

        if (orderType == null && isRestaurant && (beforeSave || beforePayment)) {
            throwInvalidOrderException(OrderInvalidException.Type.OrderTypeMissing, null);
        }

        if (emptyCart && totalToPay == 0 && (beforeSave || beforePayment)) {
            throwInvalidOrderException(OrderInvalidException.Type.CartIsEmpty, null);
        }

        if (beforeSave && tipsOnlyTransaction && !DBTipSettings.currentTipSettings().allowTipOnlyTransaction) {
            throwInvalidOrderException(OrderInvalidException.Type.TipsOnlyNotAllowed, null);
        }

        Object actionObject = null;
        // For restaurants, lines still missing required modifiers are flagged and collected, and
        // the list is thrown with ItemsNeedAction.
        if (isRestaurant && (beforeSave || beforePayment)) {
            actionObject = ListHelper.filter(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem orderItem) {
                    return orderItem.actionsRequired;
                }
            });

            for (DBOrderItem orderItem : orderItems) {
                if (!orderItem.actionsRequired && !orderItem.getItemSource().isSystem()) {
                    DBProductService productService = orderItem.getProductService();
                    if (productService == null) {
                        continue;
                    }

                    Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifiers = orderItem.getMenuModifiersItems();
                    List<DBMenuModifierSet.ModifierSetItem> requiredModifiers = productService.getRequiredModifiers(this);
                    for (DBMenuModifierSet.ModifierSetItem modifierSetItem : requiredModifiers) {
                        List<DBMenuModifier.ModifierItem> modifierItems = modifiers.get(modifierSetItem);
                        int modifierCount = modifierItems == null ? 0 : modifierItems.size();

                        // A line needs action when a required set has fewer choices than its
                        // minimum. Example: a minimum of 2 with 1 choice.
                        orderItem.actionsRequired = modifierSetItem.getMinRequiredModifiers() > modifierCount;
                        if (orderItem.actionsRequired) {
                            ((List<DBOrderItem>)actionObject).add(orderItem);
                            break;
                        }
                    }
                }
            }

            if (((List<DBOrderItem>)actionObject).isEmpty()) {
                actionObject = null;
            } else {
                throwInvalidOrderException(OrderInvalidException.Type.ItemsNeedAction, actionObject);
            }
        }

        if (beforeSave || beforePayment) {
            // Restrictions are applied fresh, and all of their descriptions are joined into one
            // message.
            applyCartRestrictions();
            Map<DBCartRestriction, List<DBOrderItem>> appliedRestrictions = getAppliedRestrictions();
            if (!appliedRestrictions.isEmpty()) {
                List<String> descriptions = new ArrayList<>();
                for (Map.Entry<DBCartRestriction, List<DBOrderItem>> appliedItem : appliedRestrictions.entrySet()) {
                    descriptions.add(appliedItem.getKey().getDescription(appliedItem.getValue()));
                }
                String description = ListHelper.join(descriptions, "\n\n");
                description = String.format(LocalizationManager.getString(R.string.cart_restriction), description);
                throw new OrderInvalidException(OrderInvalidException.Type.RestrictionsApplied, description, actionObject);
            }
        }

        if (currentCompany.isSalesPersonRequired && beforeSave) {
            for (DBOrderItem orderItem : orderItems) {
                if (orderItem.getSalesPerson() == null && !orderItem.getItemSource().isSystem()) {
                    throwInvalidOrderException(OrderInvalidException.Type.SalesPersonMissing, orderItem);
                    actionObject = orderItem;
                }
            }
        }

        // For retail orders with order processing: shipping details must be confirmed, delivery
        // and shipping must not be mixed, lines must not conflict, and at least one line must use
        // the order's method.
        if (currentCompany.isOrderProcessingEnabled() && !isRestaurant && !isFullRefund() && beforeSave) {
            boolean isPreparableOrder = shippingOption.isPreparable();
            boolean hasShippingDetails = getCustomAttributes().confirmedShippingMethodId != null && !TextUtils.isEmpty(shippingDetailsData) && shippingInfo.validate(shippingOption);

            if (isPreparableOrder && !hasShippingDetails) {
                throwInvalidOrderException(OrderInvalidException.Type.ShippingInfoMissing, shippingOption);
            }

            boolean orderHasDeliveryItems = false;
            boolean orderHasShippingItems = false;
            boolean orderHasPickupItems = false;
            for (DBOrderItem orderItem : orderItems) {
                if (orderItem.getItemSource().isSystem()) {
                    if (!orderHasPickupItems) {
                        orderHasPickupItems = orderItem.getItemSource().shouldSkipOrderTypeValidation();
                    }
                    continue;
                }
                Shipping.Type optionForItem = orderItem.getShippingOption();

                orderHasDeliveryItems |= optionForItem == Shipping.Type.Deliver;
                orderHasShippingItems |= optionForItem == Shipping.Type.Ship;

                // Example: a Ship line after a Deliver line, or the reverse, fails.
                if (optionForItem == Shipping.Type.Ship && orderHasDeliveryItems
                        || optionForItem == Shipping.Type.Deliver && orderHasShippingItems) {
                    throwInvalidOrderException(OrderInvalidException.Type.ShippingOptionsAreMixed, orderItem);
                }

                if (orderItem.hasConflictingShippingOption()) {
                    throwInvalidOrderException(OrderInvalidException.Type.ConflictedShippingMethods, orderItem);
                }

                if (optionForItem == shippingOption) {
                    // Set when any line matches the order's option; system lines can also set it.
                    orderHasPickupItems = true;
                }
            }

            if (!orderHasPickupItems && !tipsOnlyTransaction) {
                throwInvalidOrderException(OrderInvalidException.Type.NoItemsForShippingMethod, shippingOption);
            }
        }

        // Full-service restaurants skip the general customer checks below.
        boolean shouldRequireCustomer = currentCompany.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant;
        boolean hasValidCustomer = DBCustomer.isValidCustomer(getCustomer());
        if (orderType != null && !isFullRefund() && beforeSave) {
            if (!hasValidCustomer && orderType.requireCustomer) {
                throwInvalidOrderException(OrderInvalidException.Type.CustomerMissing, actionObject);
            }

            if (shippingOption.isPreparable()) {
                if (shippingInfo.date == null || (shippingOption.isShippable() && !shippingInfo.hasFullAddress())) {
                    throwInvalidOrderException(OrderInvalidException.Type.OrderTypeInfoMissing, actionObject);
                }
            }
        }

        if (!shouldRequireCustomer && beforeSave) {
            if (currentCompany.isCustomerRequired && !hasValidCustomer) {
                throwInvalidOrderException(OrderInvalidException.Type.CustomerMissing, actionObject);
            }

            if (customerId == null && customerMobileId == null) {
                throwInvalidOrderException(OrderInvalidException.Type.CustomerIdMissing, actionObject);
            }
        }

        if (beforeSave) {
            for (DBOrderItem orderItem : orderItems) {
                if ((orderItem.isPrepaidPackage() || orderItem.isMembership) && !hasValidCustomer) {
                    throwInvalidOrderException(OrderInvalidException.Type.CustomerMissing, actionObject);
                }

                if (orderItem.getShippingOption() == Shipping.Type.RequireAtCheckout) {
                    throwInvalidOrderException(OrderInvalidException.Type.ShippingOptionMissing, orderItem);
                    actionObject = orderItem;
                }

                DBGiftCard giftCard = orderItem.getGiftCard();
                if (giftCard != null) {
                    if (!currentCompany.isGiftCardProcessingEnabled()) {
                        throwInvalidOrderException(OrderInvalidException.Type.GiftCardProviderMissing, actionObject);
                    }

                    if (giftCard.amount == 0) {
                        throwInvalidOrderException(OrderInvalidException.Type.GiftCardBalanceInvalid, orderItem);
                    }

                    if (!giftCard.isValidated()) {
                        throwInvalidOrderException(OrderInvalidException.Type.GiftCardNotValidated, orderItem);
                    }
                }

                DBProductService productService = orderItem.getProductService();
                if (orderItem.quantity > 0 && orderItem.getShippingOption() == Shipping.Type.StorePickup && productService != null) {
                    if (!productService.allowNegativeInventory && orderItem.getStock() <= 0) {
                        throwInvalidOrderException(OrderInvalidException.Type.OutOfStockItems, orderItem);
                        actionObject = orderItem;
                    }
                }

                // The age check depends only on the order, so it gives the same result for every
                // line.
                int legalAge = getMaxAgeRestriction();
                if (isAgeVerificationRequired(legalAge)) {
                    throwInvalidOrderException(OrderInvalidException.Type.AgeVerificationRequired, legalAge);
                }
            }
        }

        // Runs before save or when the EBT flag is requested.
        if ((beforeSave || validateEbt) && !validateEbtRestrictions()) {
            throwInvalidOrderException(OrderInvalidException.Type.EbtRestrictions, actionObject);
        }
    }

    private void throwInvalidOrderException(OrderInvalidException.Type type, Object data) throws OrderInvalidException {
        // The out-of-stock message is formatted with the item name.
        String message = type.toString();

        if (type == OrderInvalidException.Type.OutOfStockItems && data instanceof DBOrderItem) {
            message = String.format(message, ((DBOrderItem)data).name);
        }

        throw new OrderInvalidException(type, message, data);
    }

    public List<DBOrderItem> getDiscountItems() {
        // Groups active discounts into display lines when the company groups discounts. The key is
        // the discount id, else the mobile id, or for discounts without an id but with a name, the
        // name's hash plus the amount type. Example: two records of one discount with 1.50 and
        // 2.50 become one line of -4.00.
        List<DBOrderItem> discountItems = new ArrayList<>();
        DBCompany mCompany = DBCompany.currentCompany();
        if (mCompany == null || !mCompany.shouldGroupDiscounts()) return discountItems;

        // Group the active discounts by discount, summing their amounts
        LongSparseArray<Pair<DBDiscount, Double>> groupedDiscounts = new LongSparseArray<>();
        for (DBOrderDiscount orderDiscount : getActiveOrderDiscounts()) {
            if (orderDiscount.amount == 0) continue;

            DBDiscount discount = orderDiscount.getDiscount();
            if (discount == null) continue;

            long key;
            if (orderDiscount.discountId != null) {
                key = orderDiscount.discountId;
            } else {
                key = orderDiscount.discountMobileId;
            }
            if (orderDiscount.discountId == null && !TextUtils.isEmpty(orderDiscount.name)) {
                key = orderDiscount.name.hashCode() + orderDiscount.amountType;
            }

            Pair<DBDiscount, Double> existing = groupedDiscounts.get(key);
            double groupedAmount = (existing != null ? existing.second : 0) + orderDiscount.amount;
            groupedDiscounts.put(key, new Pair<>(discount, groupedAmount));
        }

        for (int i = 0; i < groupedDiscounts.size(); i++) {
            DBOrderItem item = new DBOrderItem(1);
            Pair<DBDiscount, Double> group = groupedDiscounts.valueAt(i);
            double groupedAmount = group.second;
            item.name = group.first.getGroupedName(groupedAmount);
            item.total = -groupedAmount;
            discountItems.add(item);
        }

        return discountItems;
    }

    public boolean needsReferencePrompt() {
        // Prompts when the setting is on, the order is not a full refund and the reference was not
        // already asked for.
        DBCompany mCompany = DBCompany.currentCompany();
        boolean isOrderReferencePromptEnabled = mCompany != null && mCompany.isOrderReferencePromptEnabled();
        return isOrderReferencePromptEnabled && !isFullRefund() && !getCustomAttributes().referenceRequested;
    }

    private void generateOrderReferenceIfNeeded() {
        // Always assigns; a synced order keeps its stored reference.
        customReference = getNextOrderReference();
    }

    public String getNextOrderReference() {
        // Synced orders keep their reference, and unsynced food-business orders without one get
        // the next daily number.
        if (this.id != null) return getOrderReference();
        String numberToUse = this.customReference;
        if (TextUtils.isEmpty(numberToUse) && DBCompany.getCurrentBusinessType().isFoodBusiness()) {
            numberToUse = getNextDefaultOrderNumber();
        }
        return numberToUse;
    }

    public String getOrderReference() {
        // Falls back to the attribute reference and caches it in the field.
        if (!TextUtils.isEmpty(customReference)) return customReference;
        customReference = getCustomAttributes().reference;
        if (!TextUtils.isEmpty(customReference)) return customReference;
        return null;
    }

    public void setOrderReference(String reference) {
        // Empty input regenerates the reference. The result is stored and marked as requested.
        if (!TextUtils.isEmpty(reference)) {
            this.customReference = reference;
        } else {
            generateOrderReferenceIfNeeded();
        }
        getCustomAttributes().reference = this.customReference;
        getCustomAttributes().referenceRequested = true;
    }

    public String getFormattedNotes(String notes) {
        if (TextUtils.isEmpty(notes)) return "";
        return String.format("%s\n%s\n", LocalizationManager.getString(R.string.receipt_order_notes), notes);
    }

    public String getKitchenNotes() {
        String notes = getOrderNotes();
        // Notes containing "Loyalty points" are kept off kitchen output.
        if (TextUtils.isEmpty(notes) || notes.contains("Loyalty points")) {
            return "";
        }

        return notes;
    }

    public String getOrderNotes() {
        return getCustomAttributes().notes;
    }

    public void setOrderNotes(String notes) {
        getCustomAttributes().notes = notes;
    }

    public Double getServiceFee() {
        // Backed by a primitive double, so it is never null.
        return getCustomAttributes().serviceFee;
    }

    public void setServiceFee(Double serviceFee) {
        getCustomAttributes().serviceFee = serviceFee;
    }

    public Double getServiceDiscount() {
        return getCustomAttributes().serviceDiscount;
    }

    public void setServiceDiscount(Double serviceDiscount) {
        getCustomAttributes().serviceDiscount = serviceDiscount;
    }

    public boolean isQrCodeScanned() {
        return getCustomAttributes().qrCodeScanned;
    }

    public void setQrCodeScanned(boolean qrCodeScanned) {
        getCustomAttributes().qrCodeScanned = qrCodeScanned;
    }

    public void setAutomaticPaymentsProcessed(boolean automaticPaymentsProcessed) {
        getCustomAttributes().automaticPaymentsProcessed = automaticPaymentsProcessed;
    }

    public boolean isAutomaticPaymentsProcessed() {
        return getCustomAttributes().automaticPaymentsProcessed;
    }

    public boolean shouldProcessAutomaticPayments() {
        // True when a QR code was scanned and its payments are not yet processed.
        return isQrCodeScanned() && !isAutomaticPaymentsProcessed();
    }

    public List<String> getScannedPromotions() {
        // A missing list gives a new empty list, which is not stored.
        List<String> result = getCustomAttributes().scannedPromotions;
        return result != null ? result : new ArrayList<String>();
    }

    public void setScannedPromotions(List<String> promotions) {
        // An empty list is stored as null.
        if (promotions != null && promotions.isEmpty()) {
            promotions = null;
        }
        getCustomAttributes().scannedPromotions = promotions;
    }

    public boolean useRewards() {
        return getCustomAttributes().useRewards;
    }

    public void setUseRewards(boolean useRewards) {
        getCustomAttributes().useRewards = useRewards;
    }

    public boolean isAstroRewardsRequested() {
        return getCustomAttributes().astroRewardsRequested;
    }

    public void setAstroRewardsRequested(boolean astroRewardsRequested) {
        getCustomAttributes().astroRewardsRequested = astroRewardsRequested;
    }

    public OrderCustomerInfo getCustomerInfo() {
        // customerInfo is skipped when the attributes are deserialized, so it is read separately
        // from the raw JSON on first access.
        OrderCustomAttributes attributes = getCustomAttributes();
        if (attributes.customerInfo == null) {
            attributes.customerInfo = OrderCustomerInfo.fromJson(this.customAttributes);
        }
        return attributes.customerInfo;
    }

    public void setCustomerInfo(OrderCustomerInfo customInfo) {
        // For a saved order, clearing replaces existing info with an empty object instead of null;
        // the raw JSON is checked to see whether info existed.
        OrderCustomAttributes attributes = getCustomAttributes();
        if (this.isSaved() && customInfo == null) {
            attributes.customerInfo = null;
            OrderCustomerInfo currentInfo = getCustomerInfo();
            customInfo = currentInfo != null ? new OrderCustomerInfo() : null;
        }
        attributes.customerInfo = customInfo;
    }

    public double getEstimatedServiceFee() {
        // Percentage programs take a share of the discounted total plus tax and tips, and flat
        // programs use a fixed amount. Example: 3% of 100.00 gives 3.00.
        DBCompany mCompany = DBCompany.currentCompany();
        if (mCompany == null || !this.isCdpEnabled()) return 0;
        double subTotal = this.getSubTotalExclTax();
        DBCompany.CdpSettings cdpSettings = mCompany.getCdpSettings();
        if (subTotal <= 0) return 0;
        double amountToSubtractFrom = Money.roundToCents(subTotal - this.getDiscount() + this.getTaxAmount() + this.getTipAmount());
        return Money.roundToCents(cdpSettings.isTaxPercentage ? amountToSubtractFrom * cdpSettings.tax / 100 : cdpSettings.tax);
    }

    public double getEstimatedServiceDiscount(final PaymentMethod.Type paymentType) {
        // The estimate is proportional to the CDP-eligible money. Example: base 100.00, fee 3.00,
        // eligible payments of 103.00 and a 3% discount give 100.00 × 3% = 3.00.
        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null || !isCdpEnabled()) return 0;

        DBCompany.CdpSettings cdpSettings = currentCompany.getCdpSettings();
        double subTotal = this.getSubTotalExclTax();

        if (subTotal <= 0) return 0;

        // Calculate estimated amount to pay and estimated service fee
        double amountToSubtractFrom = Money.roundToCents(subTotal - getDiscount() + getTaxAmount() + getTipAmount());
        double serviceFee = getEstimatedServiceFee();

        // Calculate total amount to apply discount
        List<DBPayment> payments = getPayments();
        DBPayment nonCdpPayment = ListHelper.firstOrDefault(payments, new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment obj) {
                return !obj.getPaymentType().isCdpEligible();
            }
        });
        // Applies to the full amount when the new payment is eligible and there is either no
        // non-eligible payment or a percentage program.
        boolean applyToFullAmount = paymentType != null && paymentType.isCdpEligible() && (nonCdpPayment == null || cdpSettings.isTaxPercentage);
        // A flat program with a non-eligible payment already present skips the payment sum.
        boolean needToCheckForPayments = applyToFullAmount || nonCdpPayment == null || cdpSettings.isTaxPercentage;
        Double amountToApplyDiscount = 0D;
        if (needToCheckForPayments) {
            amountToApplyDiscount = ListHelper.sumDouble(payments, new ListHelper.ItemDelegate<DBPayment, Double>() {
                @Override
                public Double getItem(DBPayment obj) {
                    if (obj.getPaymentType().isCdpEligible()) {
                        return obj.paymentAmount + obj.getServiceDiscountChange();
                    }
                    return 0D;
                }
            });

            if (applyToFullAmount) {
                amountToApplyDiscount = getTotalToPay();
            }
        }

        if (amountToApplyDiscount == 0) return 0;

        // Calculate the service discount to apply for this payment
        double serviceDiscount = amountToApplyDiscount / (amountToSubtractFrom + serviceFee) * amountToSubtractFrom;

        // A flat discount is fixed whatever the share.
        return Money.roundToCents(cdpSettings.isDiscountPercentage ? serviceDiscount * cdpSettings.discount / 100 : cdpSettings.discount);
    }

    private void setOnHoldDate(Date onHoldDate) {
        // An order put on hold for the first time gets the on-hold date as its creation date
        if (this.lastPutOnHoldDate == null) {
            this.createdOn = onHoldDate;
        }
        this.lastPutOnHoldDate = onHoldDate;

        List<DBOrderItem> items = this.getItems();
        for (DBOrderItem item : items) {
            item.orderLastPutOnHoldDate = this.lastPutOnHoldDate;
            if (item.itemPutOnHoldDate == null) {
                item.itemPutOnHoldDate = this.lastPutOnHoldDate;
            }
        }
    }

    public boolean isOnHold() {
        return this.isOnHold;
    }

    public void saveAsOnHoldAndNotify() {
        // Holds the order, saves it and broadcasts it to local sync peers.
        setOnHold(true, true);
        this.saveWithRelations();

        LocalSyncManager.getInstance().broadcastEntity(this);
    }

    public void setOnHold(boolean isPutOnHold, boolean updatePutOnHoldDate) {
        // Refuses to hold a finalized order, releases only an order that is held, and evicts the
        // graph afterwards.
        if (isPutOnHold && isFinalized()) return;
        if (!isPutOnHold && !this.isOnHold) return;

        this.isOnHold = isPutOnHold;
        if (isPutOnHold && updatePutOnHoldDate) {
            setOnHoldDate(DateUtil.sqlNow());
        }

        removeVirtualPaymentsIfNeeded();

        LogManager.lineSeparator();
        LogManager.log("Order set on hold %s %s", isPutOnHold, this.getDebugDescription());

        removeFromCacheWithRelations();
    }

    public String getFormattedOrderDate(boolean timeRequired) {
        // Held orders show their last hold date. The format uses one of two fixed flag values
        // chosen by timeRequired.
        Date dateToFormat = this.isOnHold() && this.lastPutOnHoldDate != null ? this.lastPutOnHoldDate : this.createdOn;
        return LocalizationManager.formatDate(dateToFormat, timeRequired ? 131093 : 131089);
    }

    public boolean isFromCurrentCompany() {
        DBCompany currentCompany = DBCompany.currentCompany();
        return currentCompany != null && Objects.equals(currentCompany.id, companyId);
    }

    @Override
    public void removeFromCacheWithRelations() {
        // The getters may load lists from the database just to evict them.
        super.removeFromCacheWithRelations();

        removeChildEntitiesFromCache(getItems());
        removeChildEntitiesFromCache(getPayments());
        removeChildEntitiesFromCache(getOrderDiscounts());
        removeChildEntitiesFromCache(getOrderTaxes());
        removeChildEntitiesFromCache(getTips());
        removeChildEntitiesFromCache(getOrderEmailReceipts());
        removeChildEntitiesFromCache(getOrderSmsReceipts());

        LogManager.log("Order removed from cache %s", this);
    }

    public void removeChildEntitiesFromCache(List<? extends OrderChildObject> childEntities) {
        for (SyncableEntity childEntity : childEntities) {
            childEntity.removeFromCacheWithRelations();
        }
    }

    public ArrayList<Double> getSplitTotals(int splits) {
        // Splits into whole cents. Example: 10.00 into 3 gives 1000 cents with a remainder of 1,
        // so two parts of 3.33 and one of 3.34. Negative amounts keep their sign, and fewer than 2
        // splits return the whole amount.
        double amountToSplit = getChargeTotal();
        ArrayList<Double> splitTotals = new ArrayList<>();

        if (splits < 2) {
            splitTotals.add(amountToSplit);
            return splitTotals;
        }
        int sign = amountToSplit >= 0 ? 1 : -1;

        // Calculate int value of total
        int intTotal = (int) Math.round(Money.roundToCents(Math.abs(amountToSplit)) * 100);
        int remainder = intTotal % splits;
        double regularAmount = (intTotal - remainder) / (splits * 100.0);
        for (int i = 0; i < splits - remainder; i++) {
            splitTotals.add(Money.roundToCents(regularAmount * sign));
        }

        double oneCentMorePerRemainder = (regularAmount + 0.01) * sign;
        for (int i = 0; i < remainder; i++) {
            splitTotals.add(Money.roundToCents(oneCentMorePerRemainder));
        }

        return splitTotals;
    }

    public boolean hasItemsSentToKitchen() {
        return ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem obj) {
                return obj.isSentToKitchen();
            }
        }) != null;
    }

    public boolean hasItemsNeededToBeSentToKitchen() {
        return ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem obj) {
                return obj.isPrintableToKitchen(true) && !obj.isSentToKitchen();
            }
        }) != null;
    }

    public boolean mustBeVoided() {
        // Must be voided when something went to the kitchen or any line was already voided.
        return hasItemsSentToKitchen() || !getVoidedItems().isEmpty();
    }

    public boolean hasCashPayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.paymentMethodId == PaymentMethod.Type.Cash.getId()) {
                return true;
            }
        }

        return false;
    }

    public boolean hasOfflinePayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.isOffline) {
                return true;
            }
        }

        return false;
    }

    public boolean hasRewardPointsPayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.paymentMethodId == PaymentMethod.Type.RewardPoints.getId()) {
                return true;
            }
        }

        return false;
    }

    public boolean hasSignatureBasedPayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.getPaymentType().isSignatureBased()) {
                return true;
            }
        }

        return false;
    }

    public boolean hasTipAdjustablePayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.isTipAdjustable()) {
                return true;
            }
        }

        return false;
    }

    public boolean isLevelUpReturn() {
        // A refund with a stored external transaction in the custom attributes.
        return this.isReturn && isLevelUpTransactionAttached();
    }

    public boolean isLevelUpTransactionAttached() {
        return getCustomAttributes().levelUpTransaction != null;
    }

    public boolean hasEbtPayments() {
        return !getEbtPayments().isEmpty();
    }

    public List<DBPayment> getEbtPayments() {
        return ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment obj) {
                return obj.getPaymentType() == PaymentMethod.Type.Ebt;
            }
        });
    }

    public boolean qualifiesForSynergyRewards() {
        return DBLoyaltyProgram.isSynergy() && !hasRewardPointsPayments() && !hasEarnedSynergyRewards() && getLoyaltyEligibleTotal() > 0;
    }

    public boolean hasEarnedSynergyRewards() {
        return DBLoyaltyProgram.isSynergy() && !TextUtils.isEmpty(getCustomAttributes().synergyInfo);
    }

    public int getMaxAgeRestriction() {
        // Only lines with a positive quantity count.
        int result = 0;
        for (DBOrderItem item : getItems()) {
            DBProductService service = item.getProductService();
            if (item.quantity > 0 && service != null) {
                result = Math.max(result, service.getAgeRestriction());
            }
        }

        return result;
    }

    public boolean isAgeVerificationRequired(int requiredAge) {
        // Example: a required age of 21 with a verified age of 18 needs verification, and a
        // required age of 0 never does.
        AgeVerificationInfo verificationInfo = getCustomAttributes().ageVerificationInfo;
        return requiredAge > 0 && (verificationInfo == null || verificationInfo.verifiedAge == null || verificationInfo.verifiedAge < requiredAge);
    }

    public List<DBOrderItem> findGiftCardsToActivate() {
        // Non-gift-card types always qualify; gift cards qualify unless the provider is External.
        List<DBOrderItem> giftCards = new ArrayList<>();
        DBCompany mCompany = DBCompany.currentCompany();
        if (mCompany == null) return giftCards;

        for (DBOrderItem item : getItems()) {
            DBGiftCard itemGiftCard = item.getGiftCard();
            if (itemGiftCard != null &&
                    (itemGiftCard.type != DBGiftCard.Type.GiftCard.ordinal() ||
                            mCompany.getGiftCardProvider() != DBCompany.GiftCardProvider.External)) {
                giftCards.add(item);
            }
        }

        return giftCards;
    }

    public List<DBOrderItem> findPrepaidPackageItemsToProcess() {
        // Package and redemption lines not yet processed.
        List<DBOrderItem> packageItems = new ArrayList<>();
        for (DBOrderItem item : getItems()) {
            boolean needToBeProcessed = (item.isPrepaidPackage() || item.isPrepaidPackageRedemption())
                    && !item.isOrderPackageItemProcessed();

            if (needToBeProcessed) {
                packageItems.add(item);
            }
        }

        return packageItems;
    }

    public List<DBOrderDiscount> findStoredDiscountsToProcess() {
        // Active discounts with a Store decision whose package item is not yet processed.
        List<DBOrderDiscount> discounts = new ArrayList<>();
        Map<Integer, DiscountApplyDecision> decisions = getDiscountApplyDecisions(DiscountApplyDecision.Store);

        for (DBOrderDiscount orderDiscount : getActiveOrderDiscounts()) {
            if (orderDiscount.discountId != null &&
                    decisions.containsKey(orderDiscount.discountId) &&
                    !orderDiscount.isOrderPackageItemProcessed()) {
                discounts.add(orderDiscount);
            }
        }

        return discounts;
    }

    private void updateShippingInfo() {
        // Sets the final shipping state at finalization.
        Shipping.Type newShippingOption = Shipping.Type.None;
        Shipping.Status status = Shipping.Status.ShippingNotRequired;
        if (!isShippingInfoSupported()) {
            setShippingOption(newShippingOption);
            setShippingStatus(status);
            setShippingInfo(null);
            return;
        }

        Shipping.Type currentShippingOption = getShippingOption();
        Shipping.Info shippingInfo = getShippingInfo();

        if (DBCompany.getCurrentBusinessType().isRestaurant()) {
            // Set shipping date to all order items when the shipping option is preparable
            if (currentShippingOption.isPreparable() && shippingInfo.date != null) {
                for (DBOrderItem item : getItems())
                    item.setShippingDate(new Date(shippingInfo.date.getTime()));
            }
        }

        if (currentShippingOption.isPreparable()) {
            status = Shipping.Status.NotYetShipped;

            DBCustomer updatedCustomer = DBCustomer.createOrUpdateFromShippingInfo(getCustomer(), shippingInfo);
            if (updatedCustomer != null) {
                setCustomer(updatedCustomer, false);
            }

            shippingInfo.updateForType(currentShippingOption);
        } else {
            setShippingInfo(null);
        }

        setShippingOption(currentShippingOption);
        setShippingStatus(status);
    }

    public double getEstimatedRewardPoints() {
        // Only for a valid customer and the built-in program. Example: dollarsForPurchase 1 and
        // pointsForPurchase 1 give a divisor of 1, so a 50.00 eligible line with rate 1 and
        // multiplier 1 earns 50 points.
        final DBLoyaltyProgram currentProgram = DBLoyaltyProgram.currentProgram();
        if (!DBCustomer.isValidCustomer(getCustomer())
                || currentProgram == null
                || currentProgram.getProvider() != DBLoyaltyProgram.Provider.BuiltIn) {
            return 0;
        }

        double dollarsForPoints = currentProgram.dollarsForPurchase * (currentProgram.pointsForPurchase == null ? 0 : currentProgram.pointsForPurchase);
        double loyaltyRate = getLoyaltyRate();
        if (Double.compare(loyaltyRate, 0) == 0 || Double.compare(dollarsForPoints, 0) == 0 || Double.isNaN(dollarsForPoints) || Double.isInfinite(dollarsForPoints)) {
            return 0;
        }

        double pointsMultiplier = currentProgram.getExchangeRate();
        LogManager.log("Loyalty program exchange rate: %s", pointsMultiplier);

        double result = 0;
        for (DBOrderItem item : getItems()) {
            if (item.isLoyaltyEligible()) {
                double pointsForItem = item.total / dollarsForPoints;
                if (!Double.isInfinite(pointsForItem) && !Double.isNaN(pointsForItem)) {
                    result += pointsForItem * (pointsMultiplier * loyaltyRate);
                }
            }
        }

        return result;
    }

    private double getLoyaltyRate() {
        // Share of the total paid with loyalty-eligible payments. Example: 80.00 of 100.00 gives
        // 0.8.
        double sum = 0;
        for (DBPayment orderPayment : getPayments()) {
            if (orderPayment.isLoyaltyEligible()) {
                sum += orderPayment.paymentAmount;
            }
        }
        return Double.compare(getTotal(), 0) == 0 ? 0 : sum / getTotal();
    }

    public List<DBOrderItem.RestaurantOrderItem> getRestaurantOrderItems() {
        // Check 0 gets a header with the order customer or the guest. Lines are grouped by
        // customer group, and lines in group 0 or with no customer are reassigned to that header
        // customer.
        DBCompany company = DBCompany.currentCompany();
        List<DBOrderItem.RestaurantOrderItem> restaurantOrderItems = new ArrayList<>();
        if (company == null) {
            return restaurantOrderItems;
        }

        Map<Integer, List<DBOrderItem.RestaurantOrderItem>> sortedItems = new HashMap<>();
        List<DBOrderItem> modifiedItems = this.getItems();

        DBCustomer guestCustomer = DBCustomer.getGuestCustomer();

        // If order have assigned customer add him as owner of all items in check number 0
        DBCustomer orderCustomer = this.getCustomer();
        if (orderCustomer != null) {
            guestCustomer = orderCustomer;
        }

        // Add item for check number 0 to sort all items attached to the order
        sortedItems.put(0, new ArrayList<>());
        sortedItems.get(0).add(new DBOrderItem.RestaurantOrderItem(0, guestCustomer));

        for (DBOrderItem item : modifiedItems) {
            if (item.isDeleted) {
                continue;
            }
            Integer customerGroupNumber = item.customerGroupNumber;
            boolean hasAssignedCustomer = item.customerId != null || item.customerMobileId != null;

            // If customer or customer group not assigned, add this item to the check number 0 to sort all items attached to the order
            if (customerGroupNumber == 0 || !hasAssignedCustomer) {
                item.setCustomer(guestCustomer);
            }

            DBCustomer itemCustomer = item.getCustomer();

            if (!sortedItems.containsKey(customerGroupNumber)) {
                sortedItems.put(customerGroupNumber, new ArrayList<>());

                if (itemCustomer != null) {
                    sortedItems.get(customerGroupNumber).add(new DBOrderItem.RestaurantOrderItem(customerGroupNumber, itemCustomer));
                }
            }

            sortedItems.get(customerGroupNumber).add(new DBOrderItem.RestaurantOrderItem(customerGroupNumber, item));
        }

        for (List<DBOrderItem.RestaurantOrderItem> items : sortedItems.values()) {
            restaurantOrderItems.addAll(items);
        }

        return restaurantOrderItems;
    }

    @Override
    public String toString() {
        return String.format("%s%s%s:ref:%s:cr:%s:items:%s:disc:%s:tax:%s:total:%s",
                super.toString(),
                isFinalized() ? ":f" : "",
                !isChangesAllowed() ? ":cna" : "",
                getOrderReference(),
                cashRegisterId,
                getItems().size(),
                discount,
                getPreparedTaxTotal(),
                getTotal());
    }

    public String getDebugDescription() {
        // Sums tax and discount records so the stored and live values can be compared in logs.
        double itemsDiscountSum = 0;
        double itemsTaxSum = 0;

        for (DBOrderTax item : getOrderTaxes()) {
            if (!item.isDeleted) {
                itemsTaxSum = Money.add(itemsTaxSum, item.amount);
            }
        }

        for (DBOrderDiscount item : getOrderDiscounts()) {
            if (!item.isDeleted) {
                itemsDiscountSum = Money.add(itemsDiscountSum, item.amount);
            }
        }

        return String.format("%s:subtotal:%s:tip:%s:taxOn:%s:tax:%s:dbTax:%s:automationOn:%s:discount:%s:dbDiscount:%s",
                this.toString(),
                getSubTotalExclTax(),
                getTipAmount(),
                !isTaxExempt,
                getTaxAmount(),
                itemsTaxSum,
                !isDiscountsAutomationDisabled,
                getDiscount(),
                itemsDiscountSum);
    }

    public String getLineItemsDescription(int level) {
        StringBuilder sb = new StringBuilder();
        for (DBOrderItem item : getItems()) {
            sb.append(item.toString(level));
            sb.append("\r\n");
        }
        return sb.toString().trim();
    }

    public String getTotalsDescription(int level) {
        StringBuilder sb = new StringBuilder();
        for (OrderTotal total : getOrderTotals()) {
            sb.append(total.toString(level));
            sb.append("\r\n");
        }
        return sb.toString().trim();
    }

    public int getItemsAbsCount() {
        // Example: quantity -3 counts as 3, and lines with display units count as 1.
        return ListHelper.sumInt(this.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
            @Override
            public Integer getItem(DBOrderItem model) {
                return model.getDisplayUnits().isEmpty() ? (int) Math.abs(model.quantity) : 1;
            }
        });
    }

    private void updateFirstSalesPersonName() {
        // Uses the first service line that has a salesperson.
        for (DBOrderItem item : getItems()) {
            if (!item.isService) {
                continue;
            }
            DBEmployee salesPerson = item.getSalesPerson();
            if (salesPerson != null) {
                this.firstSalesPersonName = salesPerson.getFirstNameWithLastInitial();
                break;
            }
        }
    }

    public List<DBPayment> getWebPaymentsToVoidOnRefund() {
        // Builds unsaved void copies for two web payment types; cached until reloadPayments.
        if (mWebPaymentsToVoidOnRefund != null) return mWebPaymentsToVoidOnRefund;

        mWebPaymentsToVoidOnRefund = new ArrayList<>();

        for (DBPayment payment : getPayments()) {
            WebPaymentTask.WebPaymentType paymentType = payment.getWebPaymentType();
            boolean isWebPayment = paymentType != null && (paymentType == WebPaymentTask.WebPaymentType.SynergyRewardPoints ||
                    paymentType == WebPaymentTask.WebPaymentType.SynergyGiftCard);
            if (isWebPayment) {
                DBPayment voidPayment = new DBPayment();
                voidPayment.paymentAmount = payment.paymentAmount;
                voidPayment.approvedAmount = payment.getApprovedAmount();
                voidPayment.paymentMethodId = payment.paymentMethodId;
                voidPayment.customAttributes = payment.customAttributes;
                voidPayment.externalTransactionData = payment.externalTransactionData;
                voidPayment.setIsVoid(true);
                // Generate description for Synergy void payment.
                voidPayment.paymentDescription = String.format("%s %s", payment.getMethodName(), LocalizationManager.getString(R.string.will_be_voided_suffix));

                mWebPaymentsToVoidOnRefund.add(voidPayment);
            }
        }

        return mWebPaymentsToVoidOnRefund;
    }

    private static String localOrdersWithUnadjustedTipPredicate() {
        // Orders finalized on this device, unsynced, not held, and paid with tip-adjustable
        // methods or carrying a balance.
        return String.format("isTipAdjusted = 0 and isOnHold = 0 and isDeleted = 0 and id is null and (exists(select * from DBPayment where paymentMethodId in (%s) and orderMobileId = DBOrder.mobileId)" +
                        "or balance > 0) and finalizedDeviceId = '%s'",
                ListHelper.join(
                        ListHelper.select(PaymentMethod.Type.tipAdjustableTypes(), new ListHelper.ItemDelegate<PaymentMethod.Type, Integer>() {
                            @Override
                            public Integer getItem(PaymentMethod.Type type) {
                                return type.getId();
                            }
                        })),
                ICDevice.getDeviceId());
    }

    public static boolean anyLocalWithUnadjustedTip() {
        return new Select().from(DBOrder.class)
                .where(localOrdersWithUnadjustedTipPredicate())
                .exists();
    }

    public boolean isTipAdjustable() {
        // Complete, unsynced, not yet adjusted, and with an adjustable payment or a balance.
        return isComplete()
                && id == null
                && !isTipAdjusted
                && (hasTipAdjustablePayments() || balance > 0);
    }

    /**
     * Method is validating order based on EBT restrictions.
     * Return true if there is no possibility of having the order with positive (normal) and negative (returned)
     * quantities of items with ebtQualified == true
     *
     * @return true if there is no possibility of having the order with positive (normal) and negative (returned) quantities of items with ebtQualified == true
     */
    public boolean validateEbtRestrictions() {
        // Returns false only when at least one line is EBT-qualified and, among all lines with a
        // product, there is at least one positive-quantity line and one with quantity zero or
        // less.
        boolean hasEbtQualifiedItem = false;
        int givenItemsCount = 0;
        int returnedItemsCount = 0;

        for (DBOrderItem item : getItems()) {
            DBProductService productService = item.getProductService();
            if (productService == null) {
                continue;
            }
            boolean ebtQualified = productService.ebtQualified;

            if (ebtQualified) {
                hasEbtQualifiedItem = true;
            }
            if (item.quantity > 0) {
                ++givenItemsCount;
            } else {
                ++returnedItemsCount;
            }
        }

        return !hasEbtQualifiedItem || givenItemsCount <= 0 || returnedItemsCount <= 0;
    }

    public static List<OrderRegisterInfo> getAvailableRegisters() {
        // Unnamed registers are shown as "Unknown", and this device's name is added at position 0
        // or 1 when it is missing.
        Cursor cursor = getAvailableRegistersCursor();
        List<OrderRegisterInfo> result = ListHelper.processCursor(OrderRegisterInfo.class, cursor, new ListHelper.ICursorMapper<OrderRegisterInfo>() {
            @Override
            public void mapEntity(OrderRegisterInfo result, Cursor cursor1) {
                result.mapFromCursor(cursor1);
            }
        });

        OrderRegisterInfo unnamedCashRegisterInfo = ListHelper.firstOrDefault(result, new ListHelper.ItemDelegate<OrderRegisterInfo, Boolean>() {
            @Override
            public Boolean getItem(OrderRegisterInfo cashRegisterInfo) {
                return TextUtils.isEmpty(cashRegisterInfo.name);
            }
        });

        if (unnamedCashRegisterInfo != null) {
            unnamedCashRegisterInfo.name = "Unknown";
        }

        final String currentRegisterName = ICDevice.getUserDefinedName();

        OrderRegisterInfo registerInfo = ListHelper.firstOrDefault(result, new ListHelper.ItemDelegate<OrderRegisterInfo, Boolean>() {
            @Override
            public Boolean getItem(OrderRegisterInfo r) {
                return r.name.equals(currentRegisterName);
            }
        });

        if (registerInfo == null) {
            int position = unnamedCashRegisterInfo == null ? 0 : 1;
            result.add(position, new OrderRegisterInfo(currentRegisterName));
        }

        return result;
    }

    public static Cursor getAvailableRegistersCursor() {
        SQLiteDatabase database = ActiveAndroid.getDatabase();
        String query = getAvailableRegistersQuery();
        return database.rawQuery(query, null);
    }

    private static String getAvailableRegistersQuery() {
        // Distinct register names, used as both id and label.
        StringBuilder query = new StringBuilder();
        query.append("SELECT DISTINCT O.[registerName] _id, O.[registerName] name ");
        query.append("FROM [DBOrder] O");

        query.append(" ORDER BY O.[registerName]");

        return query.toString();
    }

    public boolean isPrintableInFuture() {
        // Only preparable options qualify. With no date the order counts as future.
        boolean canHaveProcessingDate = getShippingOption().isPreparable();
        if (!canHaveProcessingDate) {
            return false;
        }

        Date targetDate = (processingStartDate != null) ? processingStartDate : shippingDate;
        return targetDate == null || targetDate.getTime() > DateUtil.now().getTime();
    }

    public void updateRelatedTablesStatus(DBRestaurantObject.Status newStatus) {
        // Freeing a table also unlinks the order; each table is saved and broadcast.
        List<DBRestaurantObject> relatedTables = DBRestaurantObject.findAllWithOrder(this);

        if (relatedTables == null || relatedTables.isEmpty()) {
            return;
        }

        for (DBRestaurantObject relatedTable : relatedTables) {
            if (newStatus == DBRestaurantObject.Status.Available) {
                relatedTable.setOrder(null);
            }
            relatedTable.setStatus(newStatus);
            relatedTable.saveWithoutRelations();

            LocalSyncManager.getInstance().broadcastEntity(relatedTable);
        }

        IntentBuilder.dataDidChange(DBRestaurantObject.class).broadcast();
    }

    public DBOrder getPreviousOrder() {
        // Only resolved for returns.
        if (mPreviousOrder == null
                && isReturn
                && (previousOrderId != null || previousOrderMobileId != null)) {
            mPreviousOrder = findByIdOrMobileId(DBOrder.class, previousOrderId, previousOrderMobileId);
        }
        return mPreviousOrder;
    }

    public List<DBPayment> getPreviousOrderPayments(PaymentMethod.Type type, Integer creditCardProviderId, DBPayment.PaymentStatus paymentStatus) {
        // Filters the previous order's payments by type, and optionally by provider and status.
        DBOrder previousOrder = getPreviousOrder();
        if (previousOrder == null) {
            return new ArrayList<>();
        }

        return ListHelper.filter(previousOrder.getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment dbPayment) {
                boolean result = dbPayment.getPaymentType() == type && !dbPayment.isDeleted;
                if (creditCardProviderId != null) {
                    result &= creditCardProviderId.equals(dbPayment.creditCardProviderId);
                }
                if (paymentStatus != null) {
                    result &= (paymentStatus.id == dbPayment.paymentStatusId.intValue());
                }
                return result;
            }
        });
    }

    public DBPayment getPreviousOrderPaymentWithMaxAmount(PaymentMethod.Type type, Integer creditCardProviderId, DBPayment.PaymentStatus paymentStatus) {
        // Ties keep the earlier payment.
        List<DBPayment> payments = getPreviousOrderPayments(type, creditCardProviderId, paymentStatus);
        if (payments.isEmpty()) {
            return null;
        }

        double maxAmount = Double.MIN_NORMAL;
        DBPayment resultPayment = null;

        for (DBPayment payment : payments) {
            if (payment.paymentAmount > maxAmount) {
                maxAmount = payment.paymentAmount;
                resultPayment = payment;
            }
        }

        return resultPayment;
    }

    public double getPreviousOrderPaymentsAmount(PaymentMethod.Type type) {
        // Sum of the previous order's payments of the type.
        List<DBPayment> previousOrderPayments = getPreviousOrderPayments(type, null, null);
        if (previousOrderPayments.isEmpty()) {
            return 0;
        }
        return ListHelper.sumDouble(previousOrderPayments, new ListHelper.ItemDelegate<DBPayment, Double>() {
            @Override
            public Double getItem(DBPayment dbPayment) {
                return dbPayment.paymentAmount;
            }
        });
    }

    public void updateOrderShippingDetails(UpdateShippingDetailsTask.RequestData requestData) {
        // Applies only the fields present in the request.
        Shipping.Status shippingStatus = getShippingStatus();
        Shipping.Status newShippingStatus = shippingStatus;
        if (requestData.getShippingStatusId() != null) {
            newShippingStatus = Shipping.Status.withId(requestData.getShippingStatusId());
            setShippingStatus(newShippingStatus);
        }
        if (requestData.getShippingDate() != null) {
            // For future orders we should move both processing start and processing end dates accordingly
            // to the shipping date.
            // When processing dates are empty, just set shipping date.
            // E.g. Shipping date was 5am.
            // The first time this method is called it changes the date to 6am.
            // Processing dates should be also changed to 5:30 and 6:30 accordingly.
            // Then user triggers shipping change form again changing the time to 7am.
            // In this case - 6:30 and 7:30 should be set.
            Date currentShipDate = this.shippingDate;
            Date newShipDate = requestData.getShippingDate();

            long shiftTimeMillis = 0;
            if (currentShipDate != null) {
                shiftTimeMillis = newShipDate.getTime() - currentShipDate.getTime();
            }

            Date newProcessingStartDate = this.processingStartDate;
            if (this.processingStartDate != null && shiftTimeMillis != 0) {
                newProcessingStartDate = new Date(this.processingStartDate.getTime() + shiftTimeMillis);
            }

            Date newProcessingEndDate = this.processingEndDate;
            if (this.processingEndDate != null && shiftTimeMillis != 0) {
                newProcessingEndDate = new Date(this.processingEndDate.getTime() + shiftTimeMillis);
            }

            setShippingDates(newShipDate, newProcessingStartDate, newProcessingEndDate);
        }
        if (requestData.getDeliveryProviderId() != null) {
            setDeliveryProviderId(requestData.getDeliveryProviderId());
        }
        if (requestData.getDeliveryEmployeeId() != null) {
            setDeliveryEmployeeId(requestData.getDeliveryEmployeeId());
        }
        if (!TextUtils.isEmpty(requestData.getNotes())) {
            // Appends the new notes under a header that also shows a status change when there was
            // one.
            String existingNotes = getOrderNotes();
            String newNotes = "";
            if (existingNotes != null) {
                newNotes += existingNotes;
            }

            String shippingNotesFormat = LocalizationManager.getString(R.string.shipping_notes_header);
            if (shippingStatus.getId() != newShippingStatus.getId()) {
                shippingNotesFormat = LocalizationManager.getString(R.string.shipping_notes_with_status_format, shippingStatus, newShippingStatus);
            }
            newNotes += !TextUtils.isEmpty(newNotes) ? "\n" + shippingNotesFormat : shippingNotesFormat;

            newNotes += requestData.getNotes();
            setOrderNotes(newNotes);
        }
    }

    public DBOrder createRefundOrder() {
        // Builds a refund order mirroring this one; lines that cannot be refunded are skipped.
        DBOrder newOrder = DBOrder.createEmptyRestaurantOrder();
        newOrder.isReturn = true;
        newOrder.previousOrderId = this.id;
        newOrder.previousOrderMobileId = this.mobileId;
        newOrder.customReference = this.customReference;
        newOrder.orderSourceId = this.orderSourceId;

        DBCustomer currentCustomer = this.getCustomer();
        if (currentCustomer != null) {
            newOrder.setCustomer(currentCustomer);
        }

        DBOrderType orderType = this.getOrderType();
        if (orderType != null) {
            newOrder.setOrderType(orderType);
        }

        boolean refundAllOrder = true; // item quantities match current order
        double refundItemsDiscountSum = 0.0;

        for (DBOrderItem orderItem : this.getItems()) {
            DBOrderItem newItem = orderItem.createRefundOrderItem(newOrder);
            if (newItem == null) {
                refundAllOrder = false;
                continue;
            }

            if (orderItem.quantity != Math.abs(newItem.quantity)) {
                refundAllOrder = false;
            }

            newItem.additionalTaxes = orderItem.additionalTaxes;
            newItem.additionalTaxesValue = orderItem.additionalTaxesValue;

            try {
                newOrder.addItem(newItem);
            } catch (Exception e) {
                LogManager.log(e);
                continue;
            }

            refundItemsDiscountSum += orderItem.getDiscountAmount();
        }

        if (Double.compare(Math.abs(this.discount), Math.abs(refundItemsDiscountSum)) != 0) {
            newOrder.discount = this.discount;
        }

        List<DBTip> tips = new ArrayList<>();
        for (DBTip tip : this.getTips()) {
            DBTip newTip = new DBTip(newOrder, tip);
            tips.add(newTip);
        }
        if (!tips.isEmpty()) {
            newOrder.setTips(tips);
        }

        // Copy the LevelUp transaction to the refund order
        OrderCustomAttributes customAttributes = newOrder.getCustomAttributes();
        customAttributes.levelUpTransaction = this.getCustomAttributes().levelUpTransaction;

        newOrder.onOrderChanged();

        if (!refundAllOrder) {
            return newOrder;
        }

        // If order total and newOrder total are different, manually adjust total for newOrder
        double totalDiff = Money.add(newOrder.total, this.total);
        if (totalDiff != 0 && !newOrder.getItems().isEmpty()) {
            // Find the order item with the highest total
            // to apply the total diff between this order and newOrder
            DBOrderItem referenceItem = null;
            for (DBOrderItem item : newOrder.getItems()) {
                if (referenceItem != null && !(referenceItem.total < item.total)) {
                    continue;
                }
                referenceItem = item;
            }

            // Apply total diff to the reference item
            if (referenceItem != null) {
                referenceItem.total = Money.subtract(referenceItem.total, totalDiff);
            }

            // The refund total mirrors the total of this order
            newOrder.total = -this.total;
        }

        return newOrder;
    }

    public boolean isFinalizedOnThisDevice() {
        // Matches the device id or MAC address.
        if (TextUtils.isEmpty(this.finalizedDeviceId)) {
            return false;
        }
        return this.finalizedDeviceId.equals(ICDevice.getDeviceId()) || this.finalizedDeviceId.equals(ICDevice.getMacAddress());
    }

    public static List<Class<? extends OrderChildObject>> getChildClasses() {
        // The child record types owned by an order.
        return Arrays.asList(
                DBPayment.class,
                DBOrderTax.class,
                DBOrderItem.class,
                DBOrderEmailReceipt.class,
                DBOrderSmsReceipt.class,
                DBOrderDiscount.class,
                DBTip.class,
                DBOrderItemMenuModifier.class
        );
    }

    public double getReturnedBalanceAmount() {
        // Example: returns with balances -20.00 and -5.00 give 25.00.
        double returnedBalance = 0.0;
        for (DBOrder order : getReturns()) {
            returnedBalance = returnedBalance + order.balance;
        }
        returnedBalance *= -1;
        return Money.roundToCents(returnedBalance);
    }

    public boolean isDebtCovered() {
        // Covered when the returned balance reaches the order's balance.
        return getReturnedBalanceAmount() >= balance;
    }

    public Map<DBProductService, Integer> getSpecialReceipts() {
        // A running count of tee sheet tickets above 8 returns no special receipts.
        Map<DBProductService, Integer> result = new HashMap<>();
        int ticketsPrinted = 0;
        for (DBOrderItem item : getItems()) {
            List<TeeSheetCustomer> teeSheetCustomers = item.getCustomAttributes().teeSheetCustomersInfo;
            if (teeSheetCustomers != null) {
                ticketsPrinted += teeSheetCustomers.size();
            }
            List<EZLinksSyncManager.EZTeeProCheckIn> ezTeeProCheckIns = item.getCustomAttributes().ezTeeProCheckIns;
            if (ezTeeProCheckIns != null) {
                ticketsPrinted += ezTeeProCheckIns.size();
            }
            if (ticketsPrinted > 8) {
                // too many tee sheet tickets: no special receipts at all
                result.clear();
                return result;
            }
            DBProductService productService = item.getProductService();
            if (productService != null && !TextUtils.isEmpty(productService.specialReceiptText)) {
                Integer count = result.get(productService);
                if (count == null) {
                    count = 0;
                }
                result.put(productService, count + (int) item.quantity);
            }
        }

        return result;
    }

    public DBExternalMapping getExternalMapping(int connectionType) {
        // Mapping lookup with a fixed entity type.
        return new Select()
                .from(DBExternalMapping.class)
                .where("entityId = ?", id)
                .and("entityType = ?", 14)
                .and("connectionType = ?", connectionType)
                .executeSingle();
    }

    public static void markAllAsTipAdjusted() {
        // Marks every matching local order as adjusted in one update.
        new Update(DBOrder.class)
                .set("isTipAdjusted = 1")
                .where(localOrdersWithUnadjustedTipPredicate())
                .execute();

        LogManager.log(String.format("All orders are marked as tip adjusted"));
    }

    //region Nested types

    public static class OrderInvalidException extends Exception {
        /**
         * Carries the failure type, a message and the object the user must act on.
         */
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
            // Falls back to the type's text when the message is empty.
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
            /**
             * Each type has a message resource.
             */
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
                // Service businesses get a different salesperson message.
                if (this == SalesPersonMissing) {
                    if (DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.Service) {
                        return LocalizationManager.getString(R.string.salesperson_required_warning_service);
                    }
                }
                return LocalizationManager.getString(mTitleRes);
            }

            public String getAlertTitle() {
                // Titles are grouped into action-required and validation-failed.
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
                // Only ConflictedShippingMethods needs no user action.
                return this != ConflictedShippingMethods;
            }
        }
    }

    public enum OrderStatus {
        /**
         * Filter statuses for order lists.
         */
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
            // UNKNOWN_STATUS_ID and unknown ids give null.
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
            // The stored default filter.
            return fromId(Settings.getInt("DEFAULT_ORDER_STATUS_FILTER", UNKNOWN_STATUS_ID));
        }

        public static OrderStatus fromOrderCursor(Cursor cursor) {
            // Precedence is hold, then unsaved, refund, online, balance, unfulfilled, and complete
            // last.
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
            // Same precedence for an order object.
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
            // Drops WithBalance and Unfulfilled when the company lacks those features.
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
        /**
         * One row of the totals summary.
         */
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
            // Example: width 20 with a 5-character value gives a 14-character label column; longer
            // labels are cut to 13 characters and padded.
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
        /**
         * Pending waits for a choice, Apply applies, and Store is handled by
         * findStoredDiscountsToProcess.
         */
        Pending,
        Apply,
        Store
    }

    public enum OrderSource {
        /**
         * Unknown ids map to AndroidPos.
         */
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

        /**
         * Example: yields "3, 4, 5, 6, 8, 10, 11, 12".
         */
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
		/**
		 * One check's share of the order.
		 */
		public final int billNumber;

		public List<DBOrderItem> orderItems;
		public List<DBTip> tips;
		public List<DBPayment> payments;
		public List<DBOrderTax> orderTaxes;
		public double tipsAmount;

		public double chargeTotal;
		public DBOrder billTempOrder;

		public BillInfo(int billNumber) {
			this.billNumber = billNumber;
		}
	}

    public static class AgeVerificationInfo implements Serializable {
        /**
         * Serialized under the "avi" key.
         */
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
            // Returns null when the key is missing or parsing fails.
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
            // Null clears all three.
            this.dateOfBirth = driverLicense != null ?
                    driverLicense.dateOfBirth : null;

            this.documentExpDate = driverLicense != null ?
                    driverLicense.expDate : null;

            this.documentHash = driverLicense != null ?
                    driverLicense.getHash() : null;
        }
    }

    public static class OrderCustomerInfo implements Serializable {
        /**
         * -1 marks an invalid reward amount.
         */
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
            // Fills only blank contact fields.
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
            // Null and -1 are invalid.
            return rewardAmount != null && !rewardAmount.equals(INVALID_REWARDS_AMOUNT);
        }

        public static OrderCustomerInfo fromJson(String json) {
            // Read from the customerInfo key.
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
        /**
         * JSON attributes under short keys.
         */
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
        public LevelUpPaymentTask.LevelUpResponse levelUpTransaction;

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
            // Tries one mode and then the other, and never returns null.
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
        /**
         * Equal when the _id hashes match.
         */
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
        /**
         * Input for applyDeliveryFee.
         */
        public String name;
        public String sku;
        public double amount;
    }

    //endregion
}
