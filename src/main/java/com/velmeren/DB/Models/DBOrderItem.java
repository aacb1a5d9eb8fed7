/*
 * Order line that snapshots a product with quantity and money fields, and lazily loads its
 * product, customer, discounts, menu modifiers and membership activation into private caches.
 * Totals follow one chain: subtotal from price, modifiers and quantity, less active discount
 * amounts, plus tax from the applicable taxes; recalculateTotal writes discount and total back
 * into columns. Staged discounts reach the cached list only through recalculateItemLevelDiscounts
 * or applyOrderLevelDiscounts. Custom attributes live in a JSON column decoded on first use and
 * written back before saving, mapping or cloning.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.velmeren.isskit.Helpers.LogManager;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBMenuModifierIngredientMap;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCustomer;
import com.velmeren.isskit.Helpers.DateUtil;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Date;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;

@Table(name = "DBOrderItem", id = "_id")
public class DBOrderItem extends OrderChildObject {
    @Column public Integer productId;
    @Column public Integer menuId;
    @Column public String name;
    @Column public String sku;
    /**
     * Unit price before modifiers; setProductService and applyMemberPrice overwrite it.
     */
    @Column public double price;
    /**
     * A negative quantity marks a refund line.
     */
    @Column public double quantity;
    @Column public Double cost;
    /**
     * Sum of active discount amounts as of the last recalculateTotal.
     */
    @Column public double discount;
    /**
     * Sum of item taxes rounded to cents, written by recalculateTaxForAmount.
     */
    @Column public double tax;
    /**
     * Subtotal minus discount plus tax, rounded to cents, as of the last recalculateTotal.
     */
    @Column public double total;
    /**
     * JSON map from tax id to that tax's amount as text, rounded to 4 places.
     */
    @Column public String taxes;
    @Column public String additionalTaxes;
    /**
     * Added on top of the computed taxes unless the item is exempt or has taxes disabled.
     */
    @Column public double additionalTaxesValue;
    @Column public boolean isTaxExempt;
    @Column public boolean isMeal;
    @Column public boolean isService;
    @Column public boolean isMembership;
    @Column public boolean actionsRequired;
    @Column public Integer mealGroupNumber;
    @Column public Integer customerGroupNumber;
    @Column public Integer customerId;
    @Column public Long customerMobileId;
    @Column public Integer salesPersonId;
    @Column public Integer stylistId;
    @Column public Integer giftCardId;
    @Column public Long giftCardMobileId;
    @Column public Integer kitProductItemId;
    @Column public Integer orderPackageItemId;
    @Column public Double redemptionQuantity;
    /**
     * When set, replaces price times quantity in getSubTotal; modifier prices are still added.
     */
    @Column public Double predefinedSubtotal;
    @Column public Double tareWeight;
    /**
     * Raw ItemSource value; read it through getItemSource so unknown values map to Regular.
     */
    @Column public int itemSource;
    @Column public Integer adId;
    @Column public Integer shippingOptionId;
    @Column public Integer shippingStatusId;
    @Column public Date shippingDate;
    @Column public Date itemPutOnHoldDate;
    @Column public Date orderLastPutOnHoldDate;
    @Column public Date createdOn;
    @Column public Integer returnItemId;
    @Column public Long returnItemMobileId;
    @Column public boolean returnToStock;
    @Column public Integer splitBillNumber;
    @Column public String serialNumber;
    @Column public boolean isDisableAutomatedDiscounts;
    @Column public boolean isDisableTaxes;
    @Column public boolean isPrepaidPackage;
    /**
     * JSON form of OrderItemCustomAttributes; the cached object is the working copy, and this
     * column is refreshed from it only by storeCustomAttributes.
     */
    @Column public String customAttributes;

    /**
     * Stored by explicit value, not ordinal. System sources keep lines out of processing, loyalty,
     * discounts and tips in this class.
     */
    public enum ItemSource {
        Regular(0, false), Advertisement(1, false), Related(2, false), UnpaidBalance(3, true), DeliveryFee(4, true);

        private final int mValue;
        private final boolean mIsSystem;

        ItemSource(int value, boolean isSystem) {
            mValue = value;
            mIsSystem = isSystem;
        }

        public int getValue() {
            return mValue;
        }

        public boolean isSystem() {
            return mIsSystem;
        }

        /**
         * Same flag as isSystem.
         */
        public boolean shouldSkipOrderTypeValidation() {
            return mIsSystem;
        }

        /**
         * Linear search over the constants; null or unmatched values give Regular, so 7 maps to
         * Regular.
         */
        public static ItemSource fromValue(Integer value) {
            for (ItemSource source : values()) {
                if (value != null && source.mValue == value) {
                    return source;
                }
            }
            return Regular;
        }
    }

    public interface ItemTaxProvider {
        Long getId();

        Double getTax();
    }

    /**
     * Extra per-item data kept as one JSON document in the customAttributes column.
     */
    public static class OrderItemCustomAttributes {
        public double refundedQuantity;
        public String notes;
        public String attributes;
        public String receiptText;
        public String membershipId;
        public int membershipTerm;
        public String astroRewardId;
        public String astroItemId;
        public double serviceDiscount;
        public List<TeeSheetCustomer> teeSheetCustomersInfo;
        public List<EZLinksSyncManager.EZTeeProCheckIn> ezTeeProCheckIns;

        /**
         * Never returns null: empty input, or a parse result of null, yields a fresh object with
         * default values.
         */
        public static OrderItemCustomAttributes fromJson(String json) {
            OrderItemCustomAttributes attributes = TextUtils.isEmpty(json) ? null : JsonParser.fromJson(json, OrderItemCustomAttributes.class);
            return attributes != null ? attributes : new OrderItemCustomAttributes();
        }

        public String toJson() {
            return JsonParser.toJson(this);
        }
    }

    /**
     * Row for grouped restaurant listings: item holds an order item, a customer or another object,
     * told apart by itemType.
     */
    public static class RestaurantOrderItem {
        public static final int TYPE_ITEM = 0;
        public static final int TYPE_CUSTOMER = 1;
        public static final int TYPE_DISCOUNT = 2;

        public final Object item;
        public final int itemType;
        public final int customerGroupNumber;

        /**
         * This constructor leaves the group number at 0.
         */
        public RestaurantOrderItem(Object item, int itemType) {
            this.item = item;
            this.itemType = itemType;
            this.customerGroupNumber = 0;
        }

        public RestaurantOrderItem(int customerGroupNumber, DBCustomer customer) {
            this.item = customer;
            this.itemType = TYPE_CUSTOMER;
            this.customerGroupNumber = customerGroupNumber;
        }

        public RestaurantOrderItem(int customerGroupNumber, DBOrderItem orderItem) {
            this.item = orderItem;
            this.itemType = TYPE_ITEM;
            this.customerGroupNumber = customerGroupNumber;
        }
    }

    /**
     * Lazy relation caches: each getter fills its cache on first call and each setter replaces it,
     * so changing a foreign key column directly does not refresh the cached object.
     */
    private DBProductService mProductService;
    private DBCustomer mCustomer;
    private DBEmployee mSalesPerson;
    private DBGiftCard mGiftCard;
    private DBMembershipActivation mMembershipActivation;
    /**
     * Null until the first getOrderDiscounts call; it holds soft-deleted rows as well, so readers
     * filter.
     */
    private List<DBOrderDiscount> mOrderDiscounts;
    private List<DBOrderItemMenuModifier> mMenuModifiers;
    private OrderItemCustomAttributes mCustomAttributes;
    /**
     * Staged discounts that recalculateItemLevelDiscounts and applyOrderLevelDiscounts merge into
     * mOrderDiscounts.
     */
    private final List<DBOrderDiscount> mItemLevelDiscountsToApply = new ArrayList<>();
    private final List<DBOrderDiscount> mOrderLevelDiscountsToApply = new ArrayList<>();
    private final List<DBCartRestriction> mAppliedRestrictions = new ArrayList<>();
    /**
     * Set when an empty or null list was staged, so the next recalculation still removes existing
     * item-level discounts.
     */
    private boolean mItemLevelDiscountsCleared;
    private boolean mDiscountChanged;
    private boolean mDiscountAmountChanged;
    /**
     * Last fingerprint seen by onItemChanged; mItemChanged starts true so the first isItemChanged
     * call reports a change.
     */
    private String mFingerprint;
    private boolean mItemChanged = true;

    /**
     * New items start with quantity 1 and the current time as createdOn.
     */
    public DBOrderItem() {
        super();
        createdOn = DateUtil.sqlNow();
        quantity = 1;
    }

    public DBOrderItem(double quantity) {
        this();
        this.quantity = quantity;
    }

    public DBOrderItem(DBOrder order) {
        this();
        setOrder(order);
    }

    // region Relations

    public DBProductService getProductService() {
        // Loads only when a product id exists; a null lookup is not cached, so later calls query
        // again.
        if (mProductService == null && productId != null) {
            mProductService = findById(DBProductService.class, productId);
        }
        return mProductService;
    }

    /**
     * Snapshots the product into the item's columns, so the service must not be null. A kit item's
     * non-null price overrides the product price, and menuId and kitProductItemId become null when
     * the product has no menu or kit link.
     */
    public void setProductService(DBProductService service) {
        mProductService = service;
        productId = service.id;
        name = service.name;
        sku = service.sku;
        price = service.price;
        cost = service.cost;
        isService = service.isService;
        isMeal = service.isMeal;
        isMembership = service.isMembership();
        isPrepaidPackage = service.isPrepaidPackage;
        isDisableTaxes = service.disableTaxes;
        menuId = service.menuProduct != null ? service.menuProduct.menuId : null;
        kitProductItemId = service.kitProductItem != null ? service.kitProductItem.id : null;
        if (service.kitProductItem != null && service.kitProductItem.price != null) {
            price = service.kitProductItem.price;
        }
    }

    public DBCustomer getCustomer() {
        // Either customer key is enough for the lookup.
        if (mCustomer == null && (customerId != null || customerMobileId != null)) {
            mCustomer = findByIdOrMobileId(DBCustomer.class, customerId, customerMobileId);
        }
        return mCustomer;
    }

    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
        customerId = customer == null ? null : customer.id;
        customerMobileId = customer == null ? null : customer.mobileId;
    }

    public DBEmployee getSalesPerson() {
        if (mSalesPerson == null && salesPersonId != null) {
            mSalesPerson = findById(DBEmployee.class, salesPersonId);
        }
        return mSalesPerson;
    }

    public void setSalesPerson(DBEmployee employee) {
        mSalesPerson = employee;
        salesPersonId = employee == null ? null : employee.id;
    }

    public DBGiftCard getGiftCard() {
        if (mGiftCard == null && (giftCardId != null || giftCardMobileId != null)) {
            mGiftCard = findByIdOrMobileId(DBGiftCard.class, giftCardId, giftCardMobileId);
        }
        return mGiftCard;
    }

    public void setGiftCard(DBGiftCard giftCard) {
        mGiftCard = giftCard;
        giftCardId = giftCard == null ? null : giftCard.id;
        giftCardMobileId = giftCard == null ? null : giftCard.mobileId;
    }

    /**
     * Found through this item's mobile id, so an item without one never finds an activation.
     */
    public DBMembershipActivation getMembershipActivation() {
        if (mMembershipActivation == null && mobileId != null) {
            mMembershipActivation = new Select().from(DBMembershipActivation.class)
                    .where("orderItemMobileId = ? AND isDeleted = 0", mobileId)
                    .executeSingle();
        }
        return mMembershipActivation;
    }

    /**
     * Links the activation back to this item and its order; null just clears the cache and touches
     * no stored row.
     */
    public void setMembershipActivation(DBMembershipActivation activation) {
        mMembershipActivation = activation;
        if (activation != null) {
            activation.setOrderItem(this);
            activation.setOrder(getOrder());
        }
    }

    /**
     * Completes the activation at most once, re-linking it first so the saved row points at the
     * current order and item.
     */
    public void completeMembershipActivationIfNeeded() {
        DBMembershipActivation activation = getMembershipActivation();
        if (activation != null && !activation.isCompleted) {
            activation.isCompleted = true;
            activation.setOrder(getOrder());
            activation.setOrderItem(this);
            activation.saveWithoutRelations();
        }
    }

    public DBOrderPackageItem getOrderPackageItem() {
        return orderPackageItemId == null ? null : findById(DBOrderPackageItem.class, orderPackageItemId);
    }

    /**
     * Null when neither return key is set; otherwise the original line this one returns.
     */
    public DBOrderItem getReturnItem() {
        if (returnItemId == null && returnItemMobileId == null) {
            return null;
        }
        return findByIdOrMobileId(DBOrderItem.class, returnItemId, returnItemMobileId);
    }

    /**
     * Matches bookings by mobile id and, once the item has a server id, also by that id.
     */
    public List<DBBooking> getBookings() {
        From query = new Select().from(DBBooking.class).where("orderItemMId = ?", mobileId);
        if (id != null) {
            query.or("orderItemId = ?", id);
        }
        return query.execute();
    }

    /**
     * getCustomAttributes never returns null, so only the check-in list needs a null check.
     */
    public boolean hasEztProCheckIns() {
        List<EZLinksSyncManager.EZTeeProCheckIn> checkIns = getCustomAttributes().ezTeeProCheckIns;
        return checkIns != null && !checkIns.isEmpty();
    }

    public List<DBAdvertisements> getAds() {
        DBProductService service = getProductService();
        // A missing product or one without a SKU yields an empty list, not null.
        if (service == null || TextUtils.isEmpty(service.sku)) {
            return new ArrayList<>();
        }
        return new Select().from(DBAdvertisements.class)
                .where("sku = ? AND isDeleted = 0 AND isActive = 1", service.sku)
                .execute();
    }

    public DBCategory getTopLevelCategory() {
        DBProductService service = getProductService();
        DBCategory category = service == null ? null : service.getCategory();
        return category == null ? null : category.getTopLevelCategory();
    }

    public List<DBOrderItemMenuModifier> getMenuModifiers() {
        // Items without a mobile id start with an empty list that setMenuModifiersItems can fill.
        if (mMenuModifiers == null) {
            mMenuModifiers = mobileId == null ? new ArrayList<DBOrderItemMenuModifier>()
                    : new Select().from(DBOrderItemMenuModifier.class)
                    .where("orderItemMobileId = ? AND isDeleted = 0", mobileId)
                    .execute();
        }
        return mMenuModifiers;
    }

    /**
     * The next getMenuModifiers reads the table again, dropping any unsaved changes in the cached
     * list.
     */
    public void reloadModifiers() {
        mMenuModifiers = null;
    }

    /**
     * Groups modifiers under their set; LinkedHashMap keeps first-seen set order, and set keys
     * that compare equal share one list.
     */
    public Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> getMenuModifiersItems() {
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> items = new LinkedHashMap<>();
        for (DBOrderItemMenuModifier modifier : getMenuModifiers()) {
            DBMenuModifierSet.ModifierSetItem setItem = new DBMenuModifierSet.ModifierSetItem(modifier);
            List<DBMenuModifier.ModifierItem> modifierItems = items.get(setItem);
            if (modifierItems == null) {
                modifierItems = new ArrayList<>();
                items.put(setItem, modifierItems);
            }
            modifierItems.add(new DBMenuModifier.ModifierItem(modifier));
        }
        return items;
    }

    /**
     * Replaces the whole modifier list: old rows are soft-deleted, with saved ones written at once
     * so the deletion persists, then a new unsaved row is built for each set and modifier pair and
     * linked to this item and its order. A null map just clears the modifiers.
     */
    public void setMenuModifiersItems(Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> items) {
        for (DBOrderItemMenuModifier modifier : getMenuModifiers()) {
            modifier.markAsDeleted();
            if (modifier.isSaved()) {
                modifier.saveWithoutRelations();
            }
        }
        mMenuModifiers = new ArrayList<>();
        if (items != null) {
            for (Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> entry : items.entrySet()) {
                DBMenuModifierSet.ModifierSetItem setItem = entry.getKey();
                for (DBMenuModifier.ModifierItem modifierItem : entry.getValue()) {
                    DBOrderItemMenuModifier modifier = new DBOrderItemMenuModifier();
                    modifier.modifierSetId = setItem.id;
                    modifier.modifierSetName = setItem.modifierSetName;
                    modifier.modifierSetCode = setItem.modifierSetCode;
                    modifier.modifierOptionName = setItem.modifierOptionName;
                    modifier.modifierId = modifierItem.id;
                    modifier.modifierName = modifierItem.modifierName;
                    modifier.modifierCode = modifierItem.modifierCode;
                    modifier.modifierOptionId = modifierItem.modifierOptionId;
                    modifier.modifierOptionValue = modifierItem.modifierOptionValue;
                    modifier.priceType = modifierItem.priceType;
                    modifier.priceAmount = modifierItem.price;
                    // Price is 0 without a price or price type; otherwise getPrice receives this
                    // item's unit price as it stands now.
                    modifier.price = modifierItem.price == null || modifierItem.priceType == null ? 0.0 : modifierItem.getPrice(price);
                    // A missing quantity counts as 1.
                    modifier.quantity = modifierItem.quantity == null ? 1.0 : modifierItem.quantity.doubleValue();
                    modifier.pizzaSide = modifierItem.pizzaSide;
                    modifier.setOrder(getOrder());
                    modifier.setOrderItem(this);
                    mMenuModifiers.add(modifier);
                }
            }
        }
        // Modifier prices feed the subtotal, so totals are recalculated.
        onItemChanged();
    }

    /**
     * Each name gets its option value in parentheses and, for quantities above 1, a formatted
     * quantity and "x" prefix, as in "2x Cheese (Extra)"; names are joined with commas.
     */
    public String getMenuModifiersDescription(ReceiptSettings settings) {
        List<String> names = new ArrayList<>();
        for (DBOrderItemMenuModifier modifier : getMenuModifiers()) {
            String modifierName = TextUtils.isEmpty(modifier.modifierOptionValue)
                    ? modifier.modifierName : String.format("%s (%s)", modifier.modifierName, modifier.modifierOptionValue);
            if (modifier.quantity != null && modifier.quantity > 1) {
                modifierName = String.format(Locale.US, "%sx %s", Money.formatDecimal(modifier.quantity), modifierName);
            }
            names.add(modifierName);
        }
        return TextUtils.join(", ", names);
    }

    /**
     * Keeps the non-empty parts among modifiers, attributes and notes, in that order, one per
     * line.
     */
    public String getOrderItemDescriptionForReceiptSettings(ReceiptSettings settings) {
        List<String> parts = new ArrayList<>();
        for (String part : new String[]{getMenuModifiersDescription(settings), getAttributes(), getNotes()}) {
            if (!TextUtils.isEmpty(part)) {
                parts.add(part);
            }
        }
        return TextUtils.join("\n", parts);
    }

    /**
     * Sums price times quantity over non-deleted priced modifiers, quantity defaulting to 1;
     * modifiers at 0.50 x 2 and 1.00 give 2.00.
     */
    private double getModifiersPrice() {
        double amount = 0;
        for (DBOrderItemMenuModifier modifier : getMenuModifiers()) {
            if (!modifier.isDeleted && modifier.price != null) {
                amount = Money.add(amount, Money.multiply(modifier.price, modifier.quantity == null ? 1 : modifier.quantity));
            }
        }
        return amount;
    }

    // endregion

    // region Attributes

    public OrderItemCustomAttributes getCustomAttributes() {
        // Decoded once and cached; the column is not read again until mapPropertyValuesFromJSON
        // clears the cache.
        if (mCustomAttributes == null) {
            mCustomAttributes = OrderItemCustomAttributes.fromJson(customAttributes);
        }
        return mCustomAttributes;
    }

    public String getAttributes() {
        return getCustomAttributes().attributes;
    }

    /**
     * Edits only the cached object; the column changes at the next save, map or clone.
     */
    public void setAttributes(String attributes) {
        getCustomAttributes().attributes = attributes;
    }

    /**
     * True when the item has its own attribute text or its product reports attributes.
     */
    public boolean hasAttributes() {
        return !TextUtils.isEmpty(getAttributes()) || (getProductService() != null && getProductService().hasAttributes());
    }

    public String getNotes() {
        return getCustomAttributes().notes;
    }

    public void setNotes(String notes) {
        getCustomAttributes().notes = notes;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getAstroRewardId() {
        return getCustomAttributes().astroRewardId;
    }

    public void setAstroRewardId(String rewardId) {
        getCustomAttributes().astroRewardId = rewardId;
    }

    public void setAstroItemId(String itemId) {
        getCustomAttributes().astroItemId = itemId;
    }

    public boolean isAstroReward() {
        return !TextUtils.isEmpty(getAstroRewardId());
    }

    /**
     * Boxes the stored primitive, so this never returns null.
     */
    public Double getRefundedQuantity() {
        return getCustomAttributes().refundedQuantity;
    }

    public void setRefundedQuantity(double refundedQuantity) {
        getCustomAttributes().refundedQuantity = refundedQuantity;
    }

    public Double getTareWeight() {
        return tareWeight;
    }

    public void setTareWeight(Double tareWeight) {
        this.tareWeight = tareWeight;
    }

    /**
     * Unknown stored values read as Regular.
     */
    public ItemSource getItemSource() {
        return ItemSource.fromValue(itemSource);
    }

    /**
     * Items without a product default to Each.
     */
    public DBProductService.Units getUnits() {
        DBProductService service = getProductService();
        return service == null ? DBProductService.Units.Each : service.getUnits();
    }

    /**
     * Only measurement units show a symbol; others give an empty string.
     */
    public String getDisplayUnits() {
        DBProductService.Units units = getUnits();
        return units.isMeasurement() ? units.getSymbol() : "";
    }

    /**
     * Quantity alone, or quantity, a space and the unit symbol for measured items.
     */
    public String formatQuantity() {
        String units = getDisplayUnits();
        return units.isEmpty() ? Money.formatDecimal(quantity) : String.format("%s %s", Money.formatDecimal(quantity), units);
    }

    /**
     * Falls back to the product name only when the item's own name is empty.
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(name) && getProductService() != null ? getProductService().name : name;
    }

    public String getKitchenName() {
        DBProductService service = getProductService();
        return service != null && !TextUtils.isEmpty(service.kitchenName) ? service.kitchenName : getDisplayName();
    }

    public double getStock() {
        DBProductService service = getProductService();
        return service == null ? 0 : service.stock;
    }

    /**
     * Without an original item the result is minus this line's absolute quantity; with one it is
     * minus what remains unrefunded, so an original of 5 with 2 refunded gives -3.
     */
    public double getMaxReturnQuantity() {
        DBOrderItem returnItem = getReturnItem();
        if (returnItem == null) {
            return -Math.abs(quantity);
        }
        return -Money.subtract(Math.abs(returnItem.quantity), returnItem.getRefundedQuantity());
    }

    public Shipping.Type getShippingOption() {
        return Shipping.Type.withId(shippingOptionId);
    }

    public void setShippingOption(Shipping.Type type) {
        shippingOptionId = type == null ? null : type.id;
    }

    public void setShippingStatus(Shipping.Status status) {
        shippingStatusId = status == null ? null : status.getId();
    }

    public void setShippingDate(Date date) {
        shippingDate = date;
    }

    /**
     * Empty when the item cannot be processed; otherwise the company's shipping types, filtered by
     * the product when one is loaded.
     */
    public List<Shipping.Type> getApplicableShippingTypes() {
        List<Shipping.Type> types = new ArrayList<>();
        if (!canBeProcessed()) {
            return types;
        }
        DBProductService service = getProductService();
        for (Shipping.Type type : Shipping.Type.getForCompany()) {
            if (service == null || service.isShippingTypeAllowed(type)) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * A stored option conflicts when it is not among the applicable types; unprocessable items
     * never conflict.
     */
    public boolean hasConflictingShippingOption() {
        return canBeProcessed() && shippingOptionId != null && !getApplicableShippingTypes().contains(getShippingOption());
    }

    /**
     * Services, memberships, system lines, refunds and gift card lines are excluded.
     */
    public boolean canBeProcessed() {
        return !isService && !isMembership && !getItemSource().isSystem() && !isRefund() && getGiftCard() == null;
    }

    // endregion

    // region State

    public boolean isRefund() {
        // Any negative quantity marks a refund; zero does not.
        return quantity < 0;
    }

    /**
     * A refund is a return only when it references an original line by either key.
     */
    public boolean isReturn() {
        return isRefund() && (returnItemId != null || returnItemMobileId != null);
    }

    /**
     * Refundable while not deleted, not itself a refund and with quantity left after earlier
     * refunds; 3 sold and 3 refunded is no longer refundable.
     */
    public boolean isRefundable() {
        return !isDeleted && !isRefund() && Money.subtract(quantity, getRefundedQuantity()) > 0;
    }

    /**
     * A redemption line, one with orderPackageItemId set, is not reported as a prepaid package.
     */
    public boolean isPrepaidPackage() {
        return isPrepaidPackage && orderPackageItemId == null;
    }

    public void setPrepaidPackage(boolean isPrepaidPackage) {
        this.isPrepaidPackage = isPrepaidPackage;
    }

    public boolean isPrepaidPackageRedemption() {
        return orderPackageItemId != null;
    }

    /**
     * Checks every cached discount, soft-deleted ones included, since null selects all assignment
     * types.
     */
    public boolean isOrderPackageItemProcessed() {
        for (DBOrderDiscount discount : getOrderDiscounts(null)) {
            if (discount.isOrderPackageItemProcessed()) {
                return true;
            }
        }
        return false;
    }

    public boolean isActiveSale() {
        DBProductService service = getProductService();
        return service != null && service.isActiveSale();
    }

    public Double getSalePrice() {
        DBProductService service = getProductService();
        return service == null ? null : service.salePrice;
    }

    /**
     * Unit price plus the total of modifier prices.
     */
    public double getFullPrice() {
        return Money.add(price, getModifiersPrice());
    }

    /**
     * Returns the same value as getFullPrice.
     */
    public double getPriceWithAttributes() {
        return getFullPrice();
    }

    /**
     * Starts from cost (0 when null) and adds, for each modifier with a modifierId, ingredient
     * cost times mapped quantity; ingredients not found add nothing. Cost 2.00 plus a mapping of
     * 0.5 of an ingredient costing 3.00 gives 3.50. Runs one query per modifier and one per
     * mapping.
     */
    public double getCostWithIngredients() {
        double amount = cost == null ? 0.0 : cost;
        for (DBOrderItemMenuModifier modifier : getMenuModifiers()) {
            if (modifier.modifierId == null) {
                continue;
            }
            List<DBMenuModifierIngredientMap> maps = new Select().from(DBMenuModifierIngredientMap.class)
                    .where("modifierId = ? AND isDeleted = 0", modifier.modifierId)
                    .execute();
            for (DBMenuModifierIngredientMap map : maps) {
                DBIngredient ingredient = findById(DBIngredient.class, map.ingredientId);
                if (ingredient != null) {
                    amount = Money.add(amount, Money.multiply(ingredient.cost, map.quantity));
                }
            }
        }
        return amount;
    }

    /**
     * Does nothing when the product has no member price; otherwise switches between member and
     * regular price and recalculates totals.
     */
    public void applyMemberPrice(boolean isEligible) {
        DBProductService service = getProductService();
        if (service == null || service.memberPrice == null) {
            return;
        }
        price = isEligible ? service.memberPrice : service.price;
        onItemChanged();
    }

    /**
     * True when any sent-to-kitchen record exists for this item.
     */
    public boolean isSentToKitchen() {
        return DBSentToKitchen.findMostRecentForOrderItem(this) != null;
    }

    /**
     * A missing product counts as printable, while a product without printToKitchen never is; when
     * printing only selected items, already-sent items print again.
     */
    public boolean isPrintableToKitchen(boolean onlySelectedItems) {
        DBProductService service = getProductService();
        boolean printable = service == null || service.printToKitchen;
        return printable && (onlySelectedItems || !isSentToKitchen());
    }

    /**
     * Uses the selected-items rule, so earlier sends do not block; a printer with no category list
     * takes every item, otherwise the top-level category id must be listed.
     */
    public boolean isPrintableToKitchen(Printer printer) {
        if (!isPrintableToKitchen(true)) {
            return false;
        }
        List<String> categories = printer == null ? null : printer.getCategories();
        DBCategory category = getTopLevelCategory();
        return categories == null || (category != null && categories.contains(String.valueOf(category.id)));
    }

    public boolean isPrintableOnStarterReceipt() {
        DBProductService service = getProductService();
        return service != null && service.isStarter;
    }

    /**
     * System and gift card lines are never eligible; a missing product does not block eligibility.
     */
    public boolean isLoyaltyEligible() {
        DBProductService service = getProductService();
        return !getItemSource().isSystem() && getGiftCard() == null && (service == null || service.isLoyaltyEligible);
    }

    public boolean isPayableByLoyalty() {
        DBProductService service = getProductService();
        return isLoyaltyEligible() && (service == null || service.isPayableByLoyalty);
    }

    public boolean isDisableTaxes() {
        return isDisableTaxes;
    }

    /**
     * Recomputes tax at once, but total stays as it was until recalculateTotal.
     */
    public void setDisableTaxes(boolean isDisabled) {
        isDisableTaxes = isDisabled;
        recalculateTax();
    }

    public boolean isDisableAutomatedDiscounts() {
        return isDisableAutomatedDiscounts;
    }

    /**
     * Disabling also removes the current automated discount before totals are recalculated.
     */
    public void setDisableAutomatedDiscounts(boolean isDisabled) {
        isDisableAutomatedDiscounts = isDisabled;
        if (isDisabled) {
            setAutomatedOrderDiscount(null);
        }
        onItemChanged();
    }

    public void setTaxExempt(boolean taxExempt) {
        isTaxExempt = taxExempt;
        recalculateTax();
    }

    /**
     * Clears the exemption only; isDisableTaxes keeps its value.
     */
    public void resetTaxes() {
        isTaxExempt = false;
        recalculateTax();
    }

    /**
     * Duplicates, by equals, are ignored.
     */
    public void applyRestriction(DBCartRestriction restriction) {
        if (!mAppliedRestrictions.contains(restriction)) {
            mAppliedRestrictions.add(restriction);
        }
    }

    public void clearAppliedRestrictions() {
        mAppliedRestrictions.clear();
    }

    /**
     * Drops cached discounts, modifiers and the fingerprint so they reload, and makes the next
     * isItemChanged report a change.
     */
    public void resume() {
        mOrderDiscounts = null;
        mMenuModifiers = null;
        mFingerprint = null;
        mItemChanged = true;
    }

    /**
     * Soft-deletes the item and every cached discount before saveWithRelations writes them, since
     * that save writes the cached discount list.
     */
    public void voidItem() {
        isDeleted = true;
        markAsUpdated();
        for (DBOrderDiscount discount : getOrderDiscounts(null)) {
            discount.isDeleted = true;
        }
        saveWithRelations();
    }

    /**
     * Only for non-service sale lines whose product disallows negative inventory, stock drops by
     * quantity and the product is saved; stock 10 and quantity 3 leaves 7.
     */
    public void reserveQuantityIfNeeded() {
        DBProductService service = getProductService();
        if (service != null && !isService && !isRefund() && !service.allowNegativeInventory) {
            service.stock = Money.subtract(service.stock, quantity);
            service.saveWithoutRelations();
        }
    }

    /**
     * Copies the product snapshot and links back to this line, with quantity set to minus what is
     * still unrefunded, so 4 sold with 1 refunded gives -3. Totals, discounts and modifiers are
     * not copied, and nothing is saved here.
     */
    public DBOrderItem createRefundOrderItem(DBOrder refundOrder) {
        DBOrderItem refundItem = new DBOrderItem(refundOrder);
        refundItem.productId = productId;
        refundItem.menuId = menuId;
        refundItem.name = name;
        refundItem.sku = sku;
        refundItem.price = price;
        refundItem.cost = cost;
        refundItem.isService = isService;
        refundItem.isMeal = isMeal;
        refundItem.isMembership = isMembership;
        refundItem.quantity = -Money.subtract(quantity, getRefundedQuantity());
        refundItem.returnItemId = id;
        refundItem.returnItemMobileId = mobileId;
        refundItem.salesPersonId = salesPersonId;
        refundItem.customerId = customerId;
        refundItem.customerMobileId = customerMobileId;
        refundItem.additionalTaxes = additionalTaxes;
        refundItem.isTaxExempt = isTaxExempt;
        refundItem.getCustomAttributes().attributes = getAttributes();
        return refundItem;
    }

    // endregion

    // region Discounts

    public List<DBOrderDiscount> getOrderDiscounts(DBOrderDiscount.AssignmentType assignmentType) {
        // Caches every discount row of the item in applyOrder order, soft-deleted ones included;
        // items without a mobile id start empty. The result is a new filtered list, so adding to
        // it leaves the cache unchanged.
        if (mOrderDiscounts == null) {
            mOrderDiscounts = mobileId == null ? new ArrayList<DBOrderDiscount>()
                    : new Select().from(DBOrderDiscount.class)
                    .where("orderItemMobileId = ?", mobileId)
                    .orderBy("applyOrder")
                    .execute();
        }
        List<DBOrderDiscount> result = new ArrayList<>();
        for (DBOrderDiscount discount : mOrderDiscounts) {
            if (assignmentType == null || discount.getAssignmentType() == assignmentType) {
                result.add(discount);
            }
        }
        return result;
    }

    /**
     * Same filter, then drops soft-deleted rows.
     */
    public List<DBOrderDiscount> getActiveOrderDiscounts(DBOrderDiscount.AssignmentType assignmentType) {
        List<DBOrderDiscount> result = new ArrayList<>();
        for (DBOrderDiscount discount : getOrderDiscounts(assignmentType)) {
            if (!discount.isDeleted) {
                result.add(discount);
            }
        }
        return result;
    }

    public void reloadOrderDiscounts() {
        mOrderDiscounts = null;
    }

    /**
     * Distinct source discounts of active item-assigned rows, in applyOrder sequence; rows without
     * a source are skipped.
     */
    public List<DBDiscount> getAppliedDiscounts() {
        List<DBDiscount> discounts = new ArrayList<>();
        for (DBOrderDiscount orderDiscount : getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToItem)) {
            DBDiscount discount = orderDiscount.getDiscount();
            if (discount != null && !discounts.contains(discount)) {
                discounts.add(discount);
            }
        }
        return discounts;
    }

    public List<DBOrderDiscount> getItemLevelDiscountsToApply() {
        return new ArrayList<>(mItemLevelDiscountsToApply);
    }

    /**
     * Builds staged rows from a raw list of DBDiscount, numbering applyOrder from 0 and passing
     * the current subtotal; an empty or null list flags existing item-level discounts for removal
     * at the next recalculation.
     */
    @SuppressWarnings("unchecked")
    public void setItemLevelDiscountsToApply(List discounts) {
        mItemLevelDiscountsToApply.clear();
        mItemLevelDiscountsCleared = discounts == null || discounts.isEmpty();
        if (discounts != null) {
            int applyOrder = 0;
            for (DBDiscount discount : (List<DBDiscount>) discounts) {
                mItemLevelDiscountsToApply.add(DBOrderDiscount.getForItem(discount, this, getOrder(), getSubTotal(), applyOrder++));
            }
        }
        mDiscountChanged = true;
    }

    public boolean anyItemLevelDiscountsToApply() {
        return !mItemLevelDiscountsToApply.isEmpty();
    }

    public boolean isItemLevelDiscountsCleared() {
        return mItemLevelDiscountsCleared;
    }

    /**
     * System and gift card lines never take discounts. Subtotal or untyped discounts always apply,
     * SKU discounts need a matching product id, and other types match when an applied category
     * appears in the product's category path: path /3/7/ matches a discount on 3 or 7 but not 37.
     */
    public boolean isDiscountApplicable(DBDiscount discount) {
        if (discount == null || getItemSource().isSystem() || getGiftCard() != null) {
            return false;
        }
        Integer type = discount.discountType;
        if (type == null || type == DBDiscount.Type.Subtotal.getValue()) {
            return true;
        }
        if (type == DBDiscount.Type.SKU.getValue()) {
            for (DBDiscountAppliedToProductService product : discount.getAppliedProducts()) {
                if (productId != null && productId.equals(product.productId)) {
                    return true;
                }
            }
            return false;
        }
        DBProductService service = getProductService();
        if (service == null || service.categoryId == null) {
            return false;
        }
        DBCategory category = findById(DBCategory.class, service.categoryId);
        // Without a category row the path holds only the product's own category id, so only a
        // direct match works.
        String path = category == null ? "/" + service.categoryId + "/" : category.getPathToRootCategory();
        for (DBDiscountAppliedToCategories applied : discount.getAppliedCategories()) {
            if (applied.categoryId != null && path.contains("/" + applied.categoryId + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * First automatically assigned row that is not the service fee row; a soft-deleted one is
     * still returned, which isAutomatedDiscountApplied checks.
     */
    public DBOrderDiscount getAutomatedOrderDiscount() {
        List<DBOrderDiscount> discounts = getOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedAutomatically);
        for (DBOrderDiscount discount : discounts) {
            if (!isServiceDiscount(discount)) {
                return discount;
            }
        }
        return null;
    }

    /**
     * Soft-deletes the previous automated discount unless it is the same object, then attaches and
     * revives the new one; the getAutomatedOrderDiscount call loads mOrderDiscounts before it is
     * appended to.
     */
    public void setAutomatedOrderDiscount(DBOrderDiscount orderDiscount) {
        DBOrderDiscount current = getAutomatedOrderDiscount();
        if (current != null && current != orderDiscount) {
            current.isDeleted = true;
        }
        if (orderDiscount != null) {
            orderDiscount.setOrderItem(this);
            orderDiscount.setAssignmentType(DBOrderDiscount.AssignmentType.AssignedAutomatically);
            orderDiscount.isDeleted = false;
            if (!mOrderDiscounts.contains(orderDiscount)) {
                mOrderDiscounts.add(orderDiscount);
            }
        }
        onDiscountAmountChanged();
    }

    public boolean isAutomatedDiscountApplied() {
        DBOrderDiscount discount = getAutomatedOrderDiscount();
        return discount != null && !discount.isDeleted;
    }

    /**
     * The service fee row is told apart from other automated discounts only by this fixed code.
     */
    private static boolean isServiceDiscount(DBOrderDiscount discount) {
        return "_ServiceFee_".equals(discount.code);
    }

    public DBOrderDiscount getServiceOrderDiscount() {
        for (DBOrderDiscount discount : getOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedAutomatically)) {
            if (isServiceDiscount(discount)) {
                return discount;
            }
        }
        return null;
    }

    /**
     * Stores the amount in the custom attributes only; no discount row is created.
     */
    public void setServiceDiscount(double amount) {
        getCustomAttributes().serviceDiscount = amount;
    }

    /**
     * Soft-deletes every cached discount with a non-zero reservedAmount, whatever its assignment.
     */
    public void removeReservedDiscounts() {
        for (DBOrderDiscount discount : getOrderDiscounts(null)) {
            if (discount.reservedAmount != 0) {
                discount.isDeleted = true;
            }
        }
    }

    /**
     * Null clears every assignment type.
     */
    public void clearOrderDiscounts(DBOrderDiscount.AssignmentType assignmentType) {
        for (DBOrderDiscount discount : getOrderDiscounts(assignmentType)) {
            discount.isDeleted = true;
        }
        mDiscountAmountChanged = true;
    }

    public void addOrderLevelDiscountToApply(DBOrderDiscount orderDiscount) {
        mOrderLevelDiscountsToApply.add(orderDiscount);
    }

    /**
     * Replaces order-level discounts: existing ones are soft-deleted, staged ones with a non-zero
     * amount are added, and the stage is emptied. The first call loads the cache before it is
     * appended to.
     */
    public void applyOrderLevelDiscounts() {
        getOrderDiscounts(null);
        for (DBOrderDiscount discount : getOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToOrder)) {
            discount.isDeleted = true;
        }
        for (DBOrderDiscount discount : mOrderLevelDiscountsToApply) {
            if (discount.amount != 0) {
                mOrderDiscounts.add(discount);
            }
        }
        mOrderLevelDiscountsToApply.clear();
    }

    /**
     * Merges staged item discounts when any were staged or a clear was requested, then recomputes
     * each active item discount in applyOrder sequence against a running base of subtotal minus
     * automated discounts, capping each at what is left. Subtotal 20 with 5 automated leaves 15; a
     * 10 discount leaves 5, and a following 8 is capped to 5. Rows without a source keep their
     * stored amount within the cap; all change flags reset at the end.
     */
    public void recalculateItemLevelDiscounts() {
        getOrderDiscounts(null);
        if (mItemLevelDiscountsCleared || !mItemLevelDiscountsToApply.isEmpty()) {
            for (DBOrderDiscount discount : getOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToItem)) {
                discount.isDeleted = true;
            }
            mOrderDiscounts.addAll(mItemLevelDiscountsToApply);
            mItemLevelDiscountsToApply.clear();
        }
        double base = Money.subtract(getSubTotal(), getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedAutomatically));
        for (DBOrderDiscount discount : getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToItem)) {
            DBDiscount source = discount.getDiscount();
            double amount = source == null ? discount.amount : source.calculateAmount(this, base);
            if (Math.abs(amount) > Math.abs(base)) {
                amount = base;
            }
            discount.amount = amount;
            base = Money.subtract(base, amount);
        }
        mItemLevelDiscountsCleared = false;
        mDiscountChanged = false;
        mDiscountAmountChanged = false;
    }

    public double getDiscountAmount() {
        return getDiscountAmount(null);
    }

    /**
     * Sums the active amounts and rounds once at the end.
     */
    public double getDiscountAmount(DBOrderDiscount.AssignmentType assignmentType) {
        double amount = 0;
        for (DBOrderDiscount discount : getActiveOrderDiscounts(assignmentType)) {
            amount = Money.add(amount, discount.amount);
        }
        return Money.roundToCents(amount);
    }

    public void onDiscountAmountChanged() {
        mDiscountAmountChanged = true;
    }

    public boolean isDiscountChanged() {
        return mDiscountChanged;
    }

    public boolean isDiscountAmountChanged() {
        return mDiscountAmountChanged;
    }

    // endregion

    // region Totals

    private String fingerprint() {
        // Captures the subtotal inputs, plus the customer's mobile id, with a fixed locale so
        // equal values give equal text.
        return String.format(Locale.US, "%s|%s|%s|%s|%s|%s", productId, price, quantity, predefinedSubtotal,
                getModifiersPrice(), customerMobileId);
    }

    /**
     * Flags the item only when the fingerprint differs, but always recalculates totals.
     */
    public void onItemChanged() {
        String fingerprint = fingerprint();
        if (!fingerprint.equals(mFingerprint)) {
            mFingerprint = fingerprint;
            mItemChanged = true;
        }
        recalculateTotal();
    }

    /**
     * Reading clears the flag, so only the first caller after a change sees true.
     */
    public boolean isItemChanged() {
        boolean changed = mItemChanged;
        mItemChanged = false;
        return changed;
    }

    /**
     * With predefinedSubtotal, modifier prices are still added per unit: 12.00 predefined, 0.50
     * modifiers and quantity 2 give 13.00; otherwise (4.00 + 0.50) x 2 gives 9.00.
     */
    public double getSubTotal() {
        if (predefinedSubtotal != null) {
            return Money.roundToCents(predefinedSubtotal + getModifiersPrice() * quantity);
        }
        return Money.roundToCents(Money.multiply(getFullPrice(), quantity));
    }

    public double getDiscountedSubtotal() {
        return Money.subtract(getSubTotal(), getDiscountAmount());
    }

    /**
     * System and gift card lines add nothing toward tips.
     */
    public double getTipEligibleSubTotal() {
        return getItemSource().isSystem() || getGiftCard() != null ? 0.0 : getDiscountedSubtotal();
    }

    public double getTaxableAmount() {
        return getDiscountedSubtotal();
    }

    public double getTaxAmount() {
        return tax;
    }

    public double getTotal() {
        return total;
    }

    /**
     * Computed live without tax, unlike getTotal, which returns the stored total.
     */
    public double getVisibleTotal() {
        return Money.roundToCents(getSubTotal() - getDiscountAmount());
    }

    public void recalculateTotal() {
        recalculateTotal(false);
    }

    /**
     * Refreshes discount from active rows, recalculates tax unless the service computes it and no
     * recalculation is forced, then stores subtotal minus discount plus tax: 9.00 - 1.00 + 0.64
     * gives 8.64. When the service computes tax, the existing tax value is reused.
     */
    public void recalculateTotal(boolean recalculateTax) {
        discount = getDiscountAmount();
        if (recalculateTax || !isTaxCalculatedByService()) {
            recalculateTax();
        }
        total = Money.roundToCents(getSubTotal() - discount + tax);
    }

    /**
     * True only for a current company with its service-tax flag set.
     */
    private boolean isTaxCalculatedByService() {
        DBCompany company = DBCompany.currentCompany();
        return company != null && company.useAvalaraTax;
    }

    public void recalculateTax() {
        recalculateTaxForAmount(getTaxableAmount());
    }

    /**
     * Percentage taxes apply to the taxable amount and fixed ones to quantity, each rounded to 4
     * places: 8.00 at 8.25% gives 0.66, and a fixed 0.10 with quantity 2 gives 0.20. Exempt or
     * tax-disabled items get 0 and an empty map; only the sum is rounded to cents.
     */
    public void recalculateTaxForAmount(double taxableAmount) {
        HashMap<String, String> amountByTax = new HashMap<>();
        double taxAmount = 0;
        if (!isTaxExempt && !isDisableTaxes()) {
            for (DBTax itemTax : getApplicableTaxes()) {
                double amount = itemTax.isTaxPercentage
                        ? Money.round(taxableAmount * itemTax.rate / 100.0, 4)
                        : Money.round(itemTax.rate * quantity, 4);
                amountByTax.put(String.valueOf(itemTax.id), String.valueOf(amount));
                taxAmount += amount;
            }
            taxAmount += additionalTaxesValue;
        }
        taxes = JsonParser.toJson(amountByTax);
        tax = Money.roundToCents(taxAmount);
    }

    /**
     * No tax category, or no category row, falls back to the active default taxes; a category with
     * an empty id list means no tax. Ids are split on commas with surrounding spaces dropped.
     */
    private List<DBTax> getApplicableTaxes() {
        DBProductService service = getProductService();
        Integer taxCategoryId = service == null ? null : service.taxCategoryId;
        DBTaxCategory category = taxCategoryId == null ? null : findById(DBTaxCategory.class, taxCategoryId);
        if (category == null) {
            return new Select().from(DBTax.class).where("isDeleted = 0 AND isActive = 1 AND isDefault = 1").execute();
        }
        if (TextUtils.isEmpty(category.taxIds)) {
            return new ArrayList<>();
        }
        return queryForAllWithFieldIn(DBTax.class, "id", category.taxIds.split("\\s*,\\s*")).execute();
    }

    /**
     * Null when no taxes JSON exists; values are amount strings keyed by tax id.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, String> getAmountByTaxMap() {
        if (TextUtils.isEmpty(taxes)) {
            return null;
        }
        return JsonParser.fromJson(taxes, HashMap.class);
    }

    // endregion

    // region Persistence

    private void storeCustomAttributes() {
        // Writes back only when the attributes were decoded, so an untouched column stays as
        // loaded.
        if (mCustomAttributes != null) {
            customAttributes = mCustomAttributes.toJson();
        }
    }

    /**
     * Serialises attributes first so edits made through the accessors reach the row.
     */
    @Override
    public boolean saveWithoutRelations() {
        storeCustomAttributes();
        return super.saveWithoutRelations();
    }

    /**
     * Saves the item, then each cached discount, modifier and activation, re-linking each to this
     * item and its order before its save; relations never loaded are not touched.
     */
    @Override
    public boolean saveWithRelations() {
        boolean result = saveWithoutRelations();
        if (mOrderDiscounts != null) {
            for (DBOrderDiscount discount : mOrderDiscounts) {
                discount.setOrder(getOrder());
                discount.setOrderItem(this);
                discount.saveWithoutRelations();
            }
        }
        if (mMenuModifiers != null) {
            for (DBOrderItemMenuModifier modifier : mMenuModifiers) {
                modifier.setOrder(getOrder());
                modifier.setOrderItem(this);
                modifier.saveWithoutRelations();
            }
        }
        if (mMembershipActivation != null) {
            mMembershipActivation.setOrder(getOrder());
            mMembershipActivation.setOrderItem(this);
            mMembershipActivation.saveWithoutRelations();
        }
        return result;
    }

    /**
     * Cascades the soft delete to every discount and modifier, loading them if needed.
     */
    @Override
    public void markAsDeleted() {
        super.markAsDeleted();
        for (DBOrderDiscount discount : getOrderDiscounts(null)) {
            discount.markAsDeleted();
        }
        for (DBOrderItemMenuModifier modifier : getMenuModifiers()) {
            modifier.markAsDeleted();
        }
    }

    /**
     * Deletes child rows before the item itself.
     */
    @Override
    public boolean deleteWithRelations() {
        for (DBOrderDiscount discount : getOrderDiscounts(null)) {
            discount.deleteWithRelations();
        }
        for (DBOrderItemMenuModifier modifier : getMenuModifiers()) {
            modifier.deleteWithRelations();
        }
        return super.deleteWithRelations();
    }

    /**
     * Clears the decoded attributes and all cached relations after mapping so they rebuild from
     * the new column values.
     */
    @Override
    public void mapPropertyValuesFromJSON(JSONObject json) throws ParseException, IllegalAccessException {
        super.mapPropertyValuesFromJSON(json);
        mCustomAttributes = null;
        resume();
    }

    /**
     * Serialises attributes first so the map carries current edits.
     */
    @Override
    public Map<String, Object> toMapRepresentation() {
        storeCustomAttributes();
        return super.toMapRepresentation();
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Level 0 gives the short form; higher levels add subtotal, discount, tax and one line per
     * active discount.
     */
    public String toString(int level) {
        String description = String.format(Locale.US, "%s:%s:qty:%s:price:%s:total:%s", super.toString(), name, quantity, price, total);
        if (level > 0) {
            description += String.format(Locale.US, ":subtotal:%s:discount:%s:tax:%s", getSubTotal(), discount, tax);
            for (DBOrderDiscount orderDiscount : getActiveOrderDiscounts(null)) {
                description += "\r\n    " + orderDiscount;
            }
        }
        return description;
    }

    // endregion
    public DBOrderItem clone(boolean asNewItem) {
        // Copies every non-static @Column field of this class and its superclasses by reflection,
        // after serialising attributes so the JSON column is current; caches and staged discounts
        // are not copied. With asNewItem the ids and the inserted and updated flags are cleared,
        // so the copy carries no identity of the original. Returns null when a field cannot be
        // accessed.
        storeCustomAttributes();
        DBOrderItem copy = new DBOrderItem();
        try {
            for (Class<?> type = DBOrderItem.class; type != null && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(copy, field.get(this));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            LogManager.log(e);
            return null;
        }
        if (asNewItem) {
            copy.id = null;
            copy.mobileId = null;
            copy.isInserted = false;
            copy.isUpdated = false;
        }
        return copy;
    }
}
