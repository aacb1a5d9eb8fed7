/*
 * Persists a discount as an ActiveAndroid row and holds the rules that decide which discounts
 * apply now and how much each one takes off an order item. The static queries share one base
 * select, built in getDiscountsQuery, which filters on deletion, automation flag, date window and
 * sales channel; the results then pass through filterBySchedule against DBDiscountTimeRange rows.
 * Amounts flow from calculateAmount or getDiscountAmount into static helpers that all end in
 * calculateDiscountAmount, which caps the result and gives it a sign. Automated discounts parse
 * automationSettings into an AutomationSettingsBase subclass, whose tryToApplyDiscount picks order
 * items and attaches DBOrderDiscount objects to them. Three static SparseArray caches hold applied
 * categories, applied products and customer sales; all instances share them, and their entries
 * change only through the clear methods or a first fill.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;
import android.util.SparseArray;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "DBDiscount", id = "_id")
public class DBDiscount extends SyncableEntity implements Cloneable {
    /**
     * Chooses the filter in getDiscountsQuery. ManualDiscount requires isAutomationEnabled to be
     * false. The other two require it to be true and split automated rows by an automationType
     * below or above CartRestriction (100), so a row whose automationType is exactly 100 matches
     * neither automated role.
     */
    public enum Role {
        ManualDiscount,
        AutomatedDiscount,
        CartRestriction
    }

    /**
     * Stored in discountType as 1 to 3, and getType maps the stored number back. In
     * getAffectedItems, Subtotal matches any order line, SKU matches through applied products and
     * Category matches through applied categories.
     */
    public enum Type {

        Subtotal(1), SKU(2), Category(3);

        private int mValue;

        Type(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * The numbers are what gets stored in amountType. Custom takes its real type from the matching
     * product or category row in calculateCustomDiscountAmount.
     */
    public enum AmountType {

        Amount(1),
        Percentage(2),
        PriceOverride(3),
        CostPlus(4),
        AmountPerItem(5),
        Custom(99);

        private int mValue;

        AmountType(int mValue) {
            this.mValue = mValue;
        }

        public int getValue() {
            return mValue;
        }

        public static AmountType getDefault() {
            return Amount;
        }

        /**
         * Null or an unknown number falls back to Amount; for instance 7 yields Amount. The
         * instance method getAmountType differs, because it yields null for such values.
         */
        public static AmountType fromValue(Integer value) {
            if (value == null) {
                return getDefault();
            }

            for (AmountType type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }

            return getDefault();
        }

        /**
         * True only for 3 and 4. Both replace the unit price rather than taking an amount off, and
         * CostPlus computes that price from cost.
         */
        public static boolean isPriceOverrideType(Integer type) {
            return type != null && (type == PriceOverride.getValue() || type == CostPlus.getValue());
        }
    }

    public enum LimitationType {
        Unlimited(0),
        NTimesOnly(1),
        NTimesPerCustomer(2),
        NTimesPerOrder(3);

        private int mValue;

        LimitationType(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return this.mValue;
        }

        /**
         * Null or an unknown number yields Unlimited. The comparison boxes the enum's value and
         * uses Integer.equals.
         */
        public static LimitationType fromValue(Integer value) {
            if (value == null) {
                return Unlimited;
            } else {
                for (LimitationType type : values()) {
                    if (value.equals(type.getValue())) {
                        return type;
                    }
                }

                return Unlimited;
            }
        }
    }

    /**
     * getDiscountsQuery returns kinds below 100 for Role.AutomatedDiscount and kinds above 100 for
     * Role.CartRestriction. Only QuantityBased, SmartBundle, XPerCategory and ProductBundle get
     * settings classes in getAutomationSettings.
     */
    public enum AutomationType {
        None(0),
        QuantityBased(1),
        SmartBundle(2),
        XPerCategory(3),
        RewardPoints(4),
        ProductBundle(5),

        CartRestriction(100),
        QuantityRestriction(101);

        private int mValue;

        AutomationType(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return this.mValue;
        }

        /**
         * Null or an unknown number yields None. getAutomationSettings turns None into a base
         * settings object that never applies.
         */
        public static AutomationType fromValue(Integer value) {
            if (value == null) {
                return None;
            }

            for (AutomationType order : values()) {
                if (order.getValue() == value) {
                    return order;
                }
            }

            return None;
        }
    }

    /**
     * Declaration order differs from the stored numbers: PerLineItem is 3, and it is the default
     * both here and in the settings parser. The mode decides whether quantity rules are checked
     * per order line, per product summed over its lines, or over all affected items together.
     */
    public enum AutomationConditionCheckMode {
        PerLineItem(3),
        PerProduct(1),
        Aggregated(2);

        private int mValue;

        AutomationConditionCheckMode(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return this.mValue;
        }

        /**
         * Unknown numbers fall back to PerLineItem.
         */
        public static AutomationConditionCheckMode fromValue(int value) {
            for (AutomationConditionCheckMode mode : values()) {
                if (mode.getValue() == value) {
                    return mode;
                }
            }

            return PerLineItem;
        }
    }

    public enum AppliesTo {
        ItemGroup(1),
        IndividualItems(2);

        private int mValue;

        AppliesTo(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return this.mValue;
        }

        /**
         * Unknown numbers fall back to IndividualItems. optInt reads a missing appliesTo key as 0,
         * so a missing key also yields IndividualItems.
         */
        public static AppliesTo fromValue(int value) {
            for (AppliesTo type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }

            return IndividualItems;
        }
    }

    /**
     * Used by ProductBundleAutomationSettings. IndividualProducts counts bundles per product
     * against that product's own past sales. AllAffectedProducts pools all affected lines and all
     * past sales into one count.
     */
    public enum ProcessingType {
        IndividualProducts(1),
        AllAffectedProducts(2);

        private int mValue;

        ProcessingType(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return this.mValue;
        }

        /**
         * Unknown numbers fall back to AllAffectedProducts, and so does 0, which optInt returns
         * for a missing key.
         */
        public static ProcessingType fromValue(int value) {
            for (ProcessingType type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }

            return AllAffectedProducts;
        }
    }

    /**
     * Used only in SmartBundle aggregated mode. ItemWithLowestPrice discounts one unit per
     * completed bundle, taken from the cheapest lines. AllItems discounts every unit in the
     * completed bundles.
     */
    public enum Target {
        AllItems(0),
        ItemWithLowestPrice(1);

        private final int mValue;

        Target(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Null or an unknown number yields AllItems.
         */
        public static Target fromValue(Integer value) {
            if (value == null) {
                return AllItems;
            } else {
                for (Target type : values()) {
                    if (value.equals(type.getValue())) {
                        return type;
                    }
                }

                return AllItems;
            }
        }
    }

    /**
     * getDiscountsQuery sorts by apply order ascending. A discount with the system order -1, such
     * as the one createSaleDiscount builds, therefore comes back ahead of discounts at the default
     * 0. Every automatically assigned DBOrderDiscount gets the default.
     */
    public static final int AUTOMATED_DISCOUNT_APPLY_ORDER_DEFAULT = 0;
    public static final int AUTOMATED_DISCOUNT_APPLY_ORDER_SYSTEM = -1;

    /**
     * Coupon codes for discounts the app builds itself. createSaleDiscount stores SYSTEM_CODE_SALE
     * as the couponCode of the sale discount.
     */
    public static final String SYSTEM_CODE_PAYMENT = "_Payment_";
    public static final String SYSTEM_CODE_SALE = "_Sale_";
    public static final String SYSTEM_CODE_CDP = "_ServiceFee_";

    @Column(index = true)
    public String discountName;
    @Column(index = true)
    public String couponCode;
    @Column
    public Date expStartDate;
    @Column
    public Date expEndDate;
    @Column
    public double amount;
    @Column
    public boolean requireSpecialPermission;
    /**
     * New instances start at true; rows that ActiveAndroid loads take the stored value.
     */
    @Column
    public boolean isApplicableToBundleItems = true;
    @Column
    public String by;
    @Column
    public boolean availableOnRegister;
    @Column
    public boolean availableOnline;
    @Column
    public Integer buttonColor;
    @Column
    public boolean onlyForMarketing;
    @Column
    public Integer companyId;
    @Column
    public Long paymentMobileId;
    /**
     * Read through getLimitationType, which treats null or unknown numbers as Unlimited.
     */
    @Column
    public Integer discountLimitationType;
    @Column
    public Integer discountLimitation;
    @Column
    public boolean isAutomationEnabled;
    @Column
    public Integer automationType;
    /**
     * Sort key for automated discounts; createSaleDiscount sets the system value -1.
     */
    @Column
    public Integer automationApplyOrder;
    /**
     * JSON text that the AutomationSettingsBase constructors parse each time getAutomationSettings
     * is called; the parsed object is not kept here.
     */
    @Column
    public String automationSettings;
    @Column
    public boolean enableProgressTracking;
    /**
     * When true, the discount is valid only inside one of its DBDiscountTimeRange rows, which
     * filterBySchedule checks. A scheduled discount without rows is never returned as valid.
     */
    @Column
    public boolean isScheduled = false;

    /**
     * Field initializers give new instances the Amount type (1) and the Subtotal scope (1); the
     * value constructor then overwrites amountType.
     */
    @Column
    public Integer amountType = AmountType.getDefault().getValue();
    @Column
    public Integer discountType = Type.Subtotal.getValue();

    private Integer mManagerEmployeeId;

    /**
     * Stores only the employee id, or null when no manager is given.
     */
    public void setManagerEmployeeId(DBEmployee manager) {
        mManagerEmployeeId = manager == null ? null : manager.id;
    }

    public Integer getManagerEmployeeId() {
        return mManagerEmployeeId;
    }

    /**
     * Keyed by discount id and filled lazily by getAppliedCategories. Clearing swaps in a new
     * array instead of emptying the old one, so lists already handed out keep their contents but
     * are no longer returned.
     */
    private static SparseArray<List<DBDiscountAppliedToCategories>> mCachedCategories = new SparseArray<>();
    public static void clearCachedCategories() {
        mCachedCategories = new SparseArray<>();
    }

    /**
     * Keyed by discount id and filled by getAppliedProducts, but only for discounts that have an
     * id; system discounts bypass it.
     */
    private static SparseArray<List<DBDiscountAppliedToProductService>> mCachedProducts = new SparseArray<>();
    public static void clearCachedProducts() {
        mCachedProducts = new SparseArray<>();
    }

    /**
     * For each customer id, maps a discount couponCode to a map from product sku to quantity
     * already sold, the shape that ProductBundleAutomationSettings reads.
     */
    private static SparseArray<Map<String, Map<String, Double>>> mCachedSales = new SparseArray<>();
    /**
     * The first map stored for a customer wins. Later calls for the same id are ignored until
     * clearCachedSales replaces the whole array.
     */
    public static void addCachedSales(int customerId, Map<String, Map<String, Double>> sales) {
        if (!containsCachedSales(customerId)) {
            mCachedSales.append(customerId, sales);
        }
    }
    public static boolean containsCachedSales(int customerId) {
        return mCachedSales.get(customerId) != null;
    }
    public static void clearCachedSales() {
        mCachedSales = new SparseArray<>();
    }

    /**
     * Keeps one automated price-override discount per product that follows the item's active sale
     * price. The method returns early for a null item, an item without an active sale, or a null
     * sale price.
     */
    public static void createSaleDiscount(DBOrderItem orderItem) {
        if (orderItem == null || !orderItem.isActiveSale()) return;

        Double salePrice = orderItem.getSalePrice();
        if (salePrice == null) return;

        DBDiscount saleDiscount = null;

        // The link row created below never has its id set here. An earlier sale discount for this
        // product is therefore looked for among link rows with a null id, and executeSingle takes
        // the first match.
        DBDiscountAppliedToProductService saleDiscountService = new Select()
                .from(DBDiscountAppliedToProductService.class)
                .where("id is null AND productId = ?", orderItem.productId)
                .executeSingle();

        if (saleDiscountService != null) {
            saleDiscount = findByMobileId(DBDiscount.class, saleDiscountService.discountMobileId);
        }

        // A new discount is built both when no link row exists and when the linked discount is not
        // found. The settings make it a QuantityBased rule checked per product, with a minimum of
        // 1 and no maximum, so every affected unit of the product is charged the sale price. The
        // system apply order sorts it first among automated discounts.
        if (saleDiscount == null) {
            saleDiscount = new DBDiscount(
                    salePrice,
                    AmountType.PriceOverride,
                    LocalizationManager.getString(R.string.sale),
                    SYSTEM_CODE_SALE
            );
            saleDiscount.availableOnRegister = true;
            saleDiscount.isAutomationEnabled = true;
            saleDiscount.automationApplyOrder = AUTOMATED_DISCOUNT_APPLY_ORDER_SYSTEM;
            saleDiscount.discountType = Type.SKU.getValue();
            saleDiscount.automationType = AutomationType.QuantityBased.getValue();
            // Applying automatically (1 item per price)
            saleDiscount.automationSettings = "{\"type\":1,\"conditionCheckMode\":1,\"minQuantity\":1,\"maxQuantity\":null}";
            // The discount is saved before the link row is built, because the link row copies the
            // discount's mobileId.
            saleDiscount.saveWithoutRelations();

            saleDiscountService = new DBDiscountAppliedToProductService();
            saleDiscountService.discountMobileId = saleDiscount.mobileId;
            saleDiscountService.productId = orderItem.productId;
            saleDiscountService.saveWithoutRelations();
        } else if (saleDiscount.amount != salePrice) {
            saleDiscount.amount = salePrice;
            saleDiscount.saveWithoutRelations();
        }
    }

    /**
     * Returns a plain base object, with type None, that never applies in three cases: automation
     * is off, the type is above 100 (QuantityRestriction), or the type has no settings class, such
     * as RewardPoints or CartRestriction. Each call builds a new object from the stored JSON.
     */
    public AutomationSettingsBase getAutomationSettings() {
        if (!isAutomationEnabled || automationType > AutomationType.CartRestriction.getValue()) {
            return new AutomationSettingsBase();
        }

        AutomationType type = AutomationType.fromValue(automationType);
        switch (type) {
            case QuantityBased:
                return new QuantityBasedAutomationSettings(this, automationSettings);
            case SmartBundle:
                return new SmartBundleAutomationSettings(this, automationSettings);
            case XPerCategory:
                return new XPerCategoryAutomationSettings(this, automationSettings);
            case ProductBundle:
                return new ProductBundleAutomationSettings(this, automationSettings);
        }

        return new AutomationSettingsBase();
    }

    public DBDiscount() {
        super();
    }

    /**
     * Builds a discount with no name or coupon code; discountType stays at its Subtotal default.
     */
    public DBDiscount(double amount, AmountType amountType) {
        this(amount, amountType, null, null);
    }

    public DBDiscount(double amount, AmountType amountType, String discountName, String couponCode) {
        this();

        this.amount = amount;
        this.amountType = amountType.getValue();
        this.discountName = discountName;
        this.couponCode = couponCode;
    }

    /**
     * Searches only manual discounts, so the coupon code of an automated discount returns null
     * here.
     */
    public static DBDiscount findByCouponCode(String couponCode) {
        return findByCouponCode(couponCode, Role.ManualDiscount);
    }

    /**
     * A null code returns null without running a query. executeSingle keeps the first row that
     * passes the active-date and channel filters. A scheduled match that falls outside its time
     * ranges also yields null.
     */
    public static DBDiscount findByCouponCode(String couponCode, Role role) {
        if (couponCode == null) {
            return null;
        }

        DBDiscount couponDiscount = getDiscountsQuery(role)
                .and("d.couponCode = ?", couponCode)
                .executeSingle();

        return filterBySchedule(couponDiscount);
    }

    /**
     * Returns manual discounts that are active now. Unscheduled ones come first, followed by
     * scheduled ones whose time range covers the current moment.
     */
    public static List<DBDiscount> getValidDiscounts() {
        List<DBDiscount> discounts = getDiscountsQuery(Role.ManualDiscount).execute();
        return filterBySchedule(discounts);
    }

    public static List<DBDiscount> getAutomatedDiscounts() {
        return getAutomatedDiscounts(null);
    }

    /**
     * When a type is given, a where condition on d.automationType is placed on the query before it
     * runs; with null, the role query runs as it is. Results pass through filterBySchedule.
     */
    public static List<DBDiscount> getAutomatedDiscounts(AutomationType type) {
        From query = getDiscountsQuery(Role.AutomatedDiscount);
        if (type != null) {
            query.where("d.automationType = ?", type.getValue());
        }
        List<DBDiscount> discounts = query.execute();

        return filterBySchedule(discounts);
    }

    public static List<DBDiscount> getDiscountsWithProgressTrackingEnabled() {
        return getDiscountsWithProgressTrackingEnabledQuery().execute();
    }

    protected static From getDiscountsQuery(Role role) {
        return getDiscountsQuery(role, DBDiscount.class);
    }

    /**
     * Builds the shared base select with the alias d, so every condition refers to d. The
     * SELF_ORDERING_ACTIVE setting picks the channel column: availableOnline when it is on,
     * availableOnRegister when it is off. A null or 0 start or end date leaves that side open, so
     * a row with no end date and a start before now passes. Manual discounts get no type filter
     * and no ordering. Automated roles get their type range and are sorted by
     * automationApplyOrder. The modelClass parameter runs the same conditions against another
     * table that has these columns.
     */
    protected static From getDiscountsQuery(Role role, Class<? extends Model> modelClass) {
        long now = DateUtil.timeInMillis();
        String onlineCondition = String.format(" AND %s = 1 ", Settings.getBool("SELF_ORDERING_ACTIVE") ? "d.availableOnline" : "d.availableOnRegister");
        // Both automated roles require isAutomationEnabled to be set; the boolean is bound as a
        // query argument.
        boolean isAutomated = role != Role.ManualDiscount;
        int cartRestriction = AutomationType.CartRestriction.getValue();

        From query = new Select()
                .from(modelClass).as("d")
                .where("d.isDeleted == 0 AND d.isAutomationEnabled == ? AND (ifnull(d.expStartDate, 0) == 0 OR d.expStartDate <= ?) AND (ifnull(d.expEndDate, 0) == 0 OR d.expEndDate >= ?)" + onlineCondition, isAutomated, now, now);

        switch (role) {
            case AutomatedDiscount:
                query.and("d.automationType < ?", cartRestriction)
                        .orderBy("d.automationApplyOrder ASC");
                break;
            case CartRestriction:
                query.and("d.automationType > ?", cartRestriction)
                        .orderBy("d.automationApplyOrder ASC");
                break;
        }

        return query;
    }

    /**
     * Unscheduled discounts pass straight through. Time ranges for all scheduled discounts are
     * loaded in one call and then matched per discount; if none come back, every scheduled
     * discount is dropped. The result lists the unscheduled discounts first, so the SQL ordering
     * holds only inside each group.
     */
    private static List<DBDiscount> filterBySchedule(List<DBDiscount> discounts) {
        List<DBDiscount> validDiscounts = new ArrayList<>();

        List<DBDiscount> scheduledDiscounts = new ArrayList<>();

        for(DBDiscount discount : discounts) {
            if(discount.isScheduled) {
                scheduledDiscounts.add(discount);
            } else {
                validDiscounts.add(discount);
            }
        }

        if(scheduledDiscounts.isEmpty()) {
            return validDiscounts;
        }

        List<DBDiscountTimeRange> timeRanges =
                DBDiscountTimeRange.getForDiscounts(scheduledDiscounts);

        if(timeRanges.isEmpty()) {
            return validDiscounts;
        }

        for(DBDiscount discount : scheduledDiscounts) {
            if(filterBySchedule(discount, timeRanges) != null) {
                validDiscounts.add(discount);
            }
        }

        return validDiscounts;
    }

    /**
     * Null and unscheduled discounts come back unchanged. A scheduled discount is checked against
     * its own time ranges and becomes null when none of them covers the current time.
     */
    public static DBDiscount filterBySchedule(DBDiscount discount) {
        if(discount == null || !discount.isScheduled) {
            return discount;
        }

        return filterBySchedule(discount, DBDiscountTimeRange.getForDiscount(discount));
    }

    /**
     * The range list may hold rows for other discounts. It is first narrowed to rows whose
     * discountId equals this discount's id and whose day is null or today. A range passes when the
     * milliseconds since midnight fall between its start and end, both inclusive, and a null bound
     * is left open. For a range of 32400000 to 61200000, noon at 43200000 passes.
     */
    private static DBDiscount filterBySchedule(final DBDiscount discount, List<DBDiscountTimeRange> timeRanges) {
        if(timeRanges.isEmpty()) {
            return null;
        }

        // The day compared with DBDiscountTimeRange.day is one less than DateUtil.dayOfWeek().
        final int day = DateUtil.dayOfWeek() - 1;
        final long timeOffset = DateUtil.millisSinceBeginningOfDay();

        timeRanges = ListHelper.filter(timeRanges,
                new ListHelper.ItemDelegate<DBDiscountTimeRange, Boolean>() {
            @Override
            public Boolean getItem(DBDiscountTimeRange timeRange) {
                return timeRange.discountId != null
                        && timeRange.discountId.equals(discount.id)
                        && (timeRange.day == null || timeRange.day.equals(day));
            }
        });

        if(timeRanges.isEmpty()) {
            return null;
        }

        for(DBDiscountTimeRange timeRange : timeRanges) {
            boolean isInStart =
                    timeRange.startTimeMilliseconds == null
                            || timeOffset >= timeRange.startTimeMilliseconds;

            boolean isInEnd =
                    timeRange.endTimeMilliseconds == null
                            || timeOffset <= timeRange.endTimeMilliseconds;

            if(isInStart && isInEnd) {
                return discount;
            }
        }

        return null;
    }

    /**
     * Returns product bundle discounts (type 5) that have progress tracking on, taken from the
     * automated discounts active now; this query applies no schedule filter.
     */
    public static From getDiscountsWithProgressTrackingEnabledQuery() {
        Integer type = AutomationType.ProductBundle.getValue();
        return getDiscountsQuery(Role.AutomatedDiscount).and("d.automationType == ? AND d.enableProgressTracking == 1", type);
    }

    /**
     * The product id is written into the join text. A null id becomes "p.productId = null", which
     * matches no row in SQL. Only non-deleted links count.
     */
    public static List<DBDiscount> getFrequentFeederDiscountsForProduct(Integer productId) {
        return getDiscountsWithProgressTrackingEnabledQuery()
                .join(DBDiscountAppliedToProductService.class).as("p")
                .on("d.id = p.discountId AND p.isDeleted = 0 AND p.productId = " + productId)
                .execute();
    }

    /**
     * Cached per discount id. Every caller gets the same list object until clearCachedCategories
     * runs, so later callers see any change made to that list.
     */
    public List<DBDiscountAppliedToCategories> getAppliedCategories() {
        if (mCachedCategories.indexOfKey(this.id) < 0) {
            mCachedCategories.append(this.id, queryAppliedCategories());
        }

        return mCachedCategories.get(this.id);
    }

    private List<DBDiscountAppliedToCategories> queryAppliedCategories() {
        return new Select()
                .from(DBDiscountAppliedToCategories.class)
                .where("discountId = ?", this.id)
                .and("isDeleted = 0")
                .execute();
    }

    /**
     * Discounts without an id skip the cache, which is keyed by id, and query by mobileId on each
     * call.
     */
    public List<DBDiscountAppliedToProductService> getAppliedProducts() {
        if (this.isSystemDiscount()) {
            return queryAppliedProductsWithSku();
        }

        if (mCachedProducts.indexOfKey(this.id) < 0) {
            mCachedProducts.append(this.id, queryAppliedProductsWithSku());
        }

        return mCachedProducts.get(this.id);
    }

    /**
     * Selects every persisted column of the link table, but takes productName and productSku from
     * the joined DBProductService name and sku so that ActiveAndroid fills them into those fields.
     * The other columns carry the link table name as a prefix, so the join cannot make them
     * ambiguous. Only non-deleted links joined to an existing product come back.
     */
    private List<DBDiscountAppliedToProductService> queryAppliedProductsWithSku() {
        List<String> fieldsList = getModelColumnNames(DBDiscountAppliedToProductService.class);
        String[] projection = new String[fieldsList.size()];
        for (int i = 0; i < fieldsList.size(); i++) {
            String fieldName = fieldsList.get(i);
            String selectField;
            if (fieldName.equals("productName")) {
                selectField = "DBProductService.name AS productName";
            } else if (fieldName.equals("productSku")) {
                selectField = "DBProductService.sku AS productSku";
            } else {
                selectField = "DBDiscountAppliedToProductService." + fieldName;
            }

            projection[i] = selectField;
        }

        From query = new Select(projection)
                .from(DBDiscountAppliedToProductService.class)
                .join(DBProductService.class).on(
                        "DBDiscountAppliedToProductService.productId = DBProductService.id AND " +
                                "DBDiscountAppliedToProductService.isDeleted = 0");

        // Discounts without an id are matched through their mobileId, which is the value the link
        // row built in createSaleDiscount stores.
        if (this.id == null) {
            query.where("DBDiscountAppliedToProductService.discountMobileId = ?", this.mobileId);
        } else {
            query.where("DBDiscountAppliedToProductService.discountId = ?", this.id);
        }
        return query.execute();
    }

    /**
     * totalAmount is the line value the discount is taken from. A stored amount type of null, 0 or
     * an unknown number gives 0. For example, an Amount of 5 on a total of 3 yields 3, and a
     * Percentage of 10 on 25 yields 2.5.
     */
    public double calculateAmount(DBOrderItem item, double totalAmount) {
        double discountAmount = 0.0;

        AmountType amountType = getAmountType();
        if (amountType != null) {
            switch (amountType) {
                case Amount:
                    discountAmount = calculateDiscountAmount(this.amount, totalAmount);
                    break;
                case Percentage:
                    discountAmount = calculatePercentDiscountAmount(this.amount, totalAmount);
                    break;
                case PriceOverride:
                    // A measurement item counts as one unit, so the override price replaces the
                    // whole weighed line instead of acting as a per-unit price.
                    double quantity = (item.getUnits().isMeasurement() ? 1.0 : item.quantity);
                    discountAmount = calculatePriceOverrideDiscountAmount(amount, quantity, totalAmount);
                    break;
                case CostPlus:
                    // A missing cost counts as 0. The cost-plus price is then 0 and the full line
                    // is discounted.
                    double cost = (item.cost == null ? 0.0 : item.cost);
                    discountAmount = calculateCostPlusDiscountAmount(amount, cost, item.quantity, totalAmount);
                    break;
                case AmountPerItem:
                    discountAmount = calculateDiscountAmount(amount * item.quantity, totalAmount);
                    break;
                case Custom:
                    discountAmount = calculateCustomDiscountAmount(this, item, item.quantity, totalAmount);
                    break;
            }
        }

        return discountAmount;
    }

    /**
     * Turns a markup percent on cost into a price override. Cost 4 at 25 gives a price of 5, and
     * for 2 units on a 14.00 line the discount is 14 - 10 = 4.
     */
    public static double calculateCostPlusDiscountAmount(double percent, double cost, double quantity, double totalAmount) {
        double priceOverride = Money.add((percent * cost / 100.0), cost);
        return calculatePriceOverrideDiscountAmount(priceOverride, quantity, totalAmount);
    }

    /**
     * Takes the percent of the total and then caps and rounds it through calculateDiscountAmount;
     * 15 on 40 gives 6.
     */
    public static double calculatePercentDiscountAmount(double percent, double totalAmount) {
        double fixDiscount = percent * totalAmount / 100.0;
        return calculateDiscountAmount(fixDiscount, totalAmount);
    }

    /**
     * The discount is the gap between the line total and the override price times the quantity. An
     * override of 3 for 2 units on a total of 10 gives 4.
     */
    public static double calculatePriceOverrideDiscountAmount(double priceOverride, double quantity, double totalAmount) {
        double overriddenAmount = priceOverride * quantity;
        if (overriddenAmount > totalAmount) {
            return 0.0; //don't apply price override if the overridden amount is greater than the original price
        }

        double fixDiscount = totalAmount - overriddenAmount;
        return calculateDiscountAmount(fixDiscount, totalAmount);
    }

    /**
     * Rounds the requested discount to cents, limits its size to the size of the total, then gives
     * it the sign of the total. A return line with a total of -3 and a discount of 5 therefore
     * yields -3.
     */
    public static double calculateDiscountAmount(double amountToDiscount, double totalAmount) {
        double discountAmount = Math.min(Math.abs(Money.roundToCents(amountToDiscount)), Math.abs(totalAmount));
        return Money.roundToCents(totalAmount / Math.abs(totalAmount) * discountAmount);
    }

    /**
     * Finds the real amount type and value on the product's SKU link row or on its category row.
     * Subtotal discounts, items without a product and products without a matching row all give 0.
     * Only Percentage and AmountPerItem rows produce a discount, and a row with any other or a
     * null amount type gives 0. Example: an AmountPerItem row of 1.5 with quantity 4 on a 20.00
     * line yields 6.
     */
    public static double calculateCustomDiscountAmount(DBDiscount discount, final DBOrderItem item, double quantity, final double totalAmount) {
        Type discountType = discount.getType();
        if (discountType == Type.Subtotal) {
            return 0.0;
        }

        final DBProductService productService = item.getProductService();
        if (productService == null) {
            return 0.0;
        }

        AmountType amountType = null;
        Double value = null;

        switch (discountType) {
            case SKU:
                // If several link rows name this product id, the first one wins.
                DBDiscountAppliedToProductService serviceRestriction = ListHelper.firstOrDefault(discount.getAppliedProducts(), new ListHelper.ItemDelegate<DBDiscountAppliedToProductService, Boolean>() {
                    @Override
                    public Boolean getItem(DBDiscountAppliedToProductService item) {
                        return Objects.equals(item.productId, productService.id);
                    }
                });

                if (serviceRestriction == null) {
                    return 0.0;
                }

                if (serviceRestriction.amountType != null) {
                    amountType = AmountType.fromValue(serviceRestriction.amountType);
                }
                value = serviceRestriction.amount;
                break;

            case Category:
                DBDiscountAppliedToCategories categoryRestriction = ListHelper.firstOrDefault(discount.getAppliedCategories(),
                        new ListHelper.ItemDelegate<DBDiscountAppliedToCategories, Boolean>() {
                            @Override
                            public Boolean getItem(DBDiscountAppliedToCategories item) {
                                return Objects.equals(item.categoryId, productService.categoryId);
                            }
                        });

                if (categoryRestriction == null) {
                    return 0.0;
                }

                if (categoryRestriction.amountType != null) {
                    amountType = AmountType.fromValue(categoryRestriction.amountType);
                }
                value = categoryRestriction.amount;
                break;
        }

        if (amountType == null || value == null) {
            return 0.0;
        }

        switch (amountType) {
            case Percentage:
                return calculatePercentDiscountAmount(value, totalAmount);
            case AmountPerItem:
                return calculateDiscountAmount(Money.multiply(value, quantity), totalAmount);
        }

        return 0.0;
    }

    /**
     * Null, 0 or an unknown number maps to Subtotal, the broadest scope.
     */
    public Type getType() {
        if (discountType == null || discountType == 0) {
            return Type.Subtotal;
        }

        for (int i = 0; i < Type.values().length; i++) {
            Type type = Type.values()[i];
            if (type.getValue() == discountType) {
                return type;
            }
        }

        return Type.Subtotal;
    }

    /**
     * Unlike AmountType.fromValue, this yields null for null, 0 or unknown numbers, and every
     * amount calculation here treats null as no discount.
     */
    public AmountType getAmountType() {
        if (amountType == null || amountType == 0) {
            return null;
        }

        for (int i = 0; i < AmountType.values().length; i++) {
            AmountType type = AmountType.values()[i];
            if (type.getValue() == amountType) {
                return type;
            }
        }

        return null;
    }

    public LimitationType getLimitationType() {
        return LimitationType.fromValue(discountLimitationType);
    }

    /**
     * Percentages print the raw double, so 10 shows as 10.0%, and cost plus shows as +10.0%.
     * Custom and unknown types give an empty string.
     */
    public String getFormattedAmount() {
        AmountType amountType = getAmountType();
        if (amountType != null) {
            switch (amountType) {
                case Percentage:
                    return String.format("%s%%", amount);
                case Amount:
                case AmountPerItem:
                case PriceOverride:
                    return Money.formatCurrency(amount);
                case CostPlus:
                    return String.format("+%s%%", amount);
            }
        }

        return "";
    }

    /**
     * Builds "name (amount, expires date)". Percentage and cost-plus amounts print as "10.0 %",
     * price overrides get the localized new-price label in front, and a null end date prints the
     * localized never label. System discounts use the formatted name; the others use the trimmed
     * name.
     */
    @Override
    public String toString() {
        String amountStr = Money.formatCurrency(amount);
        AmountType amountType = getAmountType();
        if (amountType == AmountType.Percentage || amountType == AmountType.CostPlus) {
            amountStr = String.format("%s %%", amount);
        } else if (amountType == AmountType.PriceOverride) {
            amountStr = String.format("%s - %s",
                    LocalizationManager.getString(R.string.discount_new_price),
                    amountStr);
        }

        String expEndDateStr = (expEndDate == null)
                ? LocalizationManager.getString(R.string.discount_expires_never)
                : LocalizationManager.formatDate(expEndDate, 524292);

        return String.format("%s (%s, %s %s)",
                isSystemDiscount() ? getFormattedName() : getName(), amountStr,
                LocalizationManager.getString(R.string.discount_expires).toLowerCase(), expEndDateStr);
    }

    /**
     * Groups only non-system Amount discounts, and only when the current company enables grouping.
     * The count is how many fixed amounts it takes to cover amountToDiscount, rounded up: an
     * amount of 5 against 12 gives 2.4, so the label becomes "3 x name". When the amount already
     * covers amountToDiscount, the count stays 0 and the plain name is used.
     */
    public String getGroupedName(final double amountToDiscount) {
        DBCompany company = DBCompany.currentCompany();
        if (isSystemDiscount() || company == null || !company.shouldGroupDiscounts()) {
            return getFormattedName();
        }

        if (getAmountType() == AmountType.Amount) {

            int count = 0;

            if (amount < amountToDiscount) {
                count = (int) Math.ceil(Money.divide(amountToDiscount, amount));
            }

            if (count > 1) {
                return String.format("%s x %s", String.valueOf(count), getFormattedName());
            }
        }
        return getFormattedName();
    }

    /**
     * Trims surrounding spaces; null stays null.
     */
    public String getName() {
        return discountName != null ? discountName.trim() : null;
    }

    /**
     * A system discount with an empty name falls back to the localized manual-discount label. A
     * percentage system discount whose name has no percent sign gets the amount appended, as "name
     * - 10.0%". Non-system discounts marked onlyForMarketing are wrapped in the localized campaign
     * format.
     */
    public String getFormattedName() {
        String name = getName();
        if (isSystemDiscount()) {
            if (TextUtils.isEmpty(name)) {
                name = LocalizationManager.getString(R.string.manual_discount);
            }

            if (getAmountType() == AmountType.Percentage && !name.contains("%")) {
                return String.format("%s - %s", name, getFormattedAmount());
            }
        } else if (onlyForMarketing) {
            name = String.format(LocalizationManager.getString(R.string.campain_discount_name), name);
        }

        return name;
    }

    /**
     * Any discount with a null id counts as a system discount. This changes how its name is shown
     * and makes getAppliedProducts query by mobileId.
     */
    public boolean isSystemDiscount() {
        return id == null;
    }

    /**
     * Shallow copy made by Object.clone, so the copy shares the original's Date and String
     * objects. Returns null if cloning is refused.
     */
    @Override
    public DBDiscount clone() {
        try {
            return (DBDiscount)super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * The other object's id decides the test: if it has one, the ids are compared, and if not, the
     * mobileIds are compared. Objects that are not discounts fall back to the inherited equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof DBDiscount) {
            DBDiscount otherDiscount = (DBDiscount) o;

            if (otherDiscount.id != null) {
                return Objects.equals(otherDiscount.id, this.id);
            }

            return Objects.equals(otherDiscount.mobileId, this.mobileId);
        }

        return super.equals(o);
    }

    /**
     * Holds the parsed settings and item selection shared by automated discounts. Subclasses first
     * call tryToApplyDiscount here as a gate, then select items with getAffectedItems and attach
     * amounts through getOrderDiscount. The base object itself has type None and never applies.
     */
    public static class AutomationSettingsBase {
        public AutomationType type = AutomationType.None;
        public AutomationConditionCheckMode conditionCheckMode = AutomationConditionCheckMode.PerLineItem;
        public ArrayList<String> baseDiscounts = new ArrayList<>();
        public ArrayList<String> invalidateByList = new ArrayList<>();
        public ArrayList<String> invalidateByAllExcept = new ArrayList<>();
        public DBDiscount discount;
        public boolean invalidateByManualDiscount;

        /**
         * Leaves type as None, so a settings object built this way never applies.
         */
        protected  AutomationSettingsBase() {}

        /**
         * type comes from the JSON, not from the discount's automationType column. The
         * invalidation lists are read only when invalidateByManualDiscount is true. Malformed JSON
         * resets type to None, which turns the discount off.
         */
        public AutomationSettingsBase(DBDiscount discount, String filter) {
            this();
            this.discount = discount;

            try {
                JSONObject conditions = new JSONObject(filter);
                this.type = AutomationType.fromValue(conditions.optInt("type"));
                this.conditionCheckMode = AutomationConditionCheckMode.fromValue(conditions.optInt("conditionCheckMode", AutomationConditionCheckMode.PerLineItem.getValue()));
                this.invalidateByManualDiscount = conditions.optBoolean("invalidateByManualDiscount", false);

                this.baseDiscounts.addAll(parseDiscountsList(conditions, "discounts"));

                if (this.invalidateByManualDiscount) {
                    this.invalidateByList.addAll(parseDiscountsList(conditions, "invalidateByList"));
                    this.invalidateByAllExcept.addAll(parseDiscountsList(conditions, "invalidateByAllExcept"));
                }
            } catch (JSONException e) {
                type = AutomationType.None;
            }
        }

        /**
         * Splits a comma-separated code list without trimming: "A,B" gives [A, B]. A missing key
         * or empty text gives an empty list rather than a list holding one empty string.
         */
        private List<String> parseDiscountsList(JSONObject json, String fieldName) {
            String[] array = json.optString(fieldName, "").split(",");

            if (array.length == 1 && TextUtils.isEmpty(array[0])) {
                array = new String[0];
            }

            return Arrays.asList(array);
        }

        /**
         * Collects the candidate lines for this discount in the order's own line sequence. A line
         * is left out when a manual discount invalidates it, when it already holds a live
         * automated discount, when automated discounts are disabled on it, or when it reports this
         * discount as not applicable.
         */
        protected List<DBOrderItem> getItems(DBOrder order) {
            List<DBOrderItem> items = new ArrayList<>();

            for (DBOrderItem item : order.getItems()) {
                if (invalidateByManualDiscount) {
                    // Items carrying an invalidating manual discount are skipped
                    boolean manual = true;
                    for (DBOrderDiscount orderDiscount : item.getActiveOrderDiscounts(null)) {
                        // Automatically assigned discounts never invalidate a line.
                        if (orderDiscount.assignmentType == DBOrderDiscount.AssignmentType.AssignedAutomatically.getId()) {
                            continue;
                        }

                        // When either list is set, a manual discount invalidates the line if its
                        // code appears in invalidateByList or, when invalidateByAllExcept is set,
                        // does not appear there. A manual discount whose DBDiscount is missing is
                        // ignored. When both lists are empty, any manual discount invalidates the
                        // line.
                        if (!invalidateByList.isEmpty() || !invalidateByAllExcept.isEmpty()) {
                            DBDiscount itemDiscount = orderDiscount.getDiscount();
                            if (itemDiscount == null) {
                                continue;
                            }

                            if (invalidateByList.contains(itemDiscount.couponCode)
                                    || (!invalidateByAllExcept.isEmpty()
                                        && !invalidateByAllExcept.contains(itemDiscount.couponCode))) {
                                manual = false;
                                break;
                            }
                            continue;
                        }

                        manual = false;
                        break;
                    }

                    if (!manual) {
                        continue;
                    }
                }

                // A deleted automated discount, or one not marked as applied, lets the line be
                // considered again.
                DBOrderDiscount automatedOrderDiscount = item.getAutomatedOrderDiscount();
                if (automatedOrderDiscount == null || automatedOrderDiscount.isDeleted || !item.isAutomatedDiscountApplied()) {
                    if (!item.isDisableAutomatedDiscounts() && item.isDiscountApplicable(discount)) {
                        items.add(item);
                    }
                }
            }

            return items;
        }

        /**
         * The gate every subclass calls first. It fails for type None or an empty candidate list.
         * Without base discounts it passes. With them, some order line must have a listed coupon
         * code among its active discounts or its item-level discounts to apply, or else the
         * order-level discounts to apply must include one. The decision argument is not used here.
         */
        public boolean tryToApplyDiscount(DBOrder order, DBOrder.DiscountApplyDecision decision) {
            if (type == AutomationType.None) {
                return false;
            }

            List<DBOrderItem> items = getItems(order);
            if (items.size() == 0) {
                return false;
            }

            if (baseDiscounts.size() > 0) {
                // This scan covers all order lines, not only the candidates from getItems.
                for (DBOrderItem item : order.getItems()) {
                    List<DBOrderDiscount> itemDiscounts = item.getActiveOrderDiscounts(null);
                    itemDiscounts.addAll(item.getItemLevelDiscountsToApply());

                    DBOrderDiscount discount = ListHelper.firstOrDefault(itemDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                        @Override
                        public Boolean getItem(DBOrderDiscount item) {
                            if (item.getDiscount() == null) {
                                return false;
                            }

                            return baseDiscounts.contains(item.getDiscount().couponCode);
                        }
                    });

                    if (discount != null) {
                        return true;
                    }
                }

                List<DBDiscount> allOrderDiscounts = order.getDiscountsToApply();
                if (allOrderDiscounts.isEmpty()) {
                    return false;
                }

                DBDiscount discount = ListHelper.firstOrDefault(allOrderDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                    @Override
                    public Boolean getItem(DBDiscount item) {
                        return baseDiscounts.contains(item.couponCode);
                    }
                });

                return discount != null;
            }

            return true;
        }

        /**
         * Narrows getItems to the discount's scope and keeps only lines with a positive quantity.
         * Inserting at index 0 reverses the order, so the claim loops in the subclasses reach the
         * last order line first.
         */
        protected List<DBOrderItem> getAffectedItems(final DBOrder order) {
            List<DBOrderItem> result = new ArrayList<>();
            List<DBOrderItem> items = getItems(order);

            switch (discount.getType()) {
                case Subtotal:
                    for (DBOrderItem item : items) {
                        if (item.quantity > 0.0) {
                            result.add(0, item);
                        }
                    }
                    break;

                case SKU:
                    List<DBDiscountAppliedToProductService> productRestrictions = discount.getAppliedProducts();
                    for (DBOrderItem item : items) {
                        if (item.quantity > 0.0 && ListHelper.containsInt(item.productId, productRestrictions, new ListHelper.ItemDelegate<DBDiscountAppliedToProductService, Integer>() {
                            @Override
                            public Integer getItem(DBDiscountAppliedToProductService pr) {
                                return pr.productId;
                            }
                        })) {
                            result.add(0, item);
                        }
                    }
                    break;

                case Category:
                    List<DBDiscountAppliedToCategories> categoryRestrictions = discount.getAppliedCategories();
                    for (DBOrderItem item : items) {
                        if (item.quantity > 0.0) {
                            DBProductService productService = item.getProductService();
                            if (productService != null && ListHelper.containsInt(productService.categoryId, categoryRestrictions, new ListHelper.ItemDelegate<DBDiscountAppliedToCategories, Integer>() {
                                @Override
                                public Integer getItem(DBDiscountAppliedToCategories cr) {
                                    return cr.categoryId;
                                }
                            })) {
                                result.add(0, item);
                            }
                        }
                    }
                    break;
            }

            return result;
        }

        /**
         * The price here is per unit. When recalculate is set on an Amount discount, the fixed
         * amount counts per unit and is capped by the line value. Amount 2, price 5 and quantity 3
         * give min(15, 6) = 6; without recalculate the result stays 2.
         */
        protected DBOrderDiscount getOrderDiscount(DBOrder order, DBOrderItem orderItem, double quantity, double price, boolean recalculate) {
            double cost = orderItem.cost == null ? 0.0 : orderItem.cost;
            double amount = getDiscountAmount(orderItem, quantity, cost, price);
            if (discount.getAmountType() == AmountType.Amount && recalculate) {
                amount = Math.min(Money.multiply(price, quantity), Money.multiply(amount, quantity));
            }
            DBOrderDiscount orderDiscount = getOrderDiscount(order, orderItem);
            orderDiscount.amount = amount;

            return orderDiscount;
        }

        /**
         * Builds an unsaved order discount marked as automatic, with the default apply order;
         * getItems skips discounts marked this way when it checks for manual invalidation.
         */
        protected DBOrderDiscount getOrderDiscount(DBOrder order, DBOrderItem orderItem) {
            DBOrderDiscount orderDiscount = new DBOrderDiscount(this.discount, orderItem, order);
            orderDiscount.applyOrder = AUTOMATED_DISCOUNT_APPLY_ORDER_DEFAULT;
            orderDiscount.setAssignmentType(DBOrderDiscount.AssignmentType.AssignedAutomatically);

            return orderDiscount;
        }

        /**
         * Works like calculateAmount, with three differences: it uses the given quantity and unit
         * price, it uses the passed cost, and it does not count measurement items as one unit for
         * price overrides.
         */
        protected double getDiscountAmount(DBOrderItem orderItem, double quantity, double cost, double price) {
            if (discount.getAmountType() == null) {
                return 0.0;
            }

            double totalAmount = quantity * price;

            double amount;
            switch (discount.getAmountType()) {
                case Percentage:
                    amount = DBDiscount.calculatePercentDiscountAmount(discount.amount, totalAmount);
                    break;
                case Amount:
                    amount = DBDiscount.calculateDiscountAmount(discount.amount, totalAmount);
                    break;
                case PriceOverride:
                    amount = DBDiscount.calculatePriceOverrideDiscountAmount(discount.amount, quantity, totalAmount);
                    break;
                case CostPlus:
                    amount = DBDiscount.calculateCostPlusDiscountAmount(discount.amount, cost, quantity, totalAmount);
                    break;
                case AmountPerItem:
                    amount = DBDiscount.calculateDiscountAmount(discount.amount * quantity, totalAmount);
                    break;
                case Custom:
                    amount = DBDiscount.calculateCustomDiscountAmount(discount, orderItem, quantity, totalAmount);
                    break;
                default:
                    amount = 0.0;
            }

            return amount;
        }
    }

    /**
     * Applies when the order holds at least the required quantity in every applied category. The
     * number of complete groups found limits how many units per category get the discount.
     */
    public static class XPerCategoryAutomationSettings extends AutomationSettingsBase {
        public AppliesTo appliesTo;
        public Integer usageQuantity;

        /**
         * A missing usageQuantity reads as 0, and any value of 0 or below becomes null, meaning no
         * limit on groups. Malformed JSON sets IndividualItems, and in that case the base
         * constructor has already set type None.
         */
        public XPerCategoryAutomationSettings(DBDiscount discount, String filter) {
            super(discount, filter);

            try {
                JSONObject conditions = new JSONObject(filter);
                this.appliesTo = AppliesTo.fromValue(conditions.optInt("appliesTo"));

                this.usageQuantity = conditions.optInt("usageQuantity");
            } catch (JSONException e) {
                appliesTo = AppliesTo.IndividualItems;
                usageQuantity = null;
            }

            if (usageQuantity != null && usageQuantity <= 0) {
                usageQuantity = null;
            }
        }

        @Override
        public boolean tryToApplyDiscount(DBOrder order, DBOrder.DiscountApplyDecision decision) {
            boolean applied = super.tryToApplyDiscount(order, decision);
            if (!applied) {
                return false;
            }

            List<DBOrderItem> items = getAffectedItems(order);
            List<Integer> categories = new ArrayList<>();

            final List<DBDiscountAppliedToCategories> appliedCategories = discount.getAppliedCategories();

            // Starts at the largest int so that the first category reaching its quantity sets the
            // count.
            int groupCount = Integer.MAX_VALUE;
            final SparseArray<Double> categoryQuantities = new SparseArray<>();

            // Each category's required quantity is its row's quantity, or 1 when that is null. A
            // measurable product counts once per line. Example: category A needs 2 and holds 5 and
            // category B needs 1 and holds 2, so the floor counts are 2 and 2 and groupCount is 2.
            for (final DBDiscountAppliedToCategories category : appliedCategories) {
                double minQuantity = category.quantity == null ? 1.0 : category.quantity;
                categoryQuantities.put(category.categoryId, minQuantity);

                double quantity = ListHelper.sumDouble(items, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                    @Override
                    public Double getItem(DBOrderItem item) {
                        DBProductService productService = item.getProductService();
                        if (productService == null || !category.categoryId.equals(productService.categoryId)) {
                            return 0.0;
                        }

                        return productService.isMeasurable() ? 1.0 : item.quantity;
                    }
                });

                if (quantity >= minQuantity) {
                    categories.add(category.categoryId);
                    int count = (int)Math.floor(quantity / minQuantity);
                    if (count < groupCount) {
                        groupCount = count;
                    }
                }
            }

            // Any category short of its quantity blocks the discount. usageQuantity then caps the
            // group count, so a limit of 1 in the example above cuts groupCount to 1.
            if (categories.size() != appliedCategories.size()) {
                return false;
            } else if (usageQuantity != null && usageQuantity < groupCount) {
                groupCount = usageQuantity;
            }

            SparseArray<Double> appliedQuantities = new SparseArray<>();

            // A fixed amount for an item group is shared across its lines. The first pass totals
            // the value of the lines within each category's allowed quantity, which is the
            // required quantity times groupCount. The second pass resets the tracking array and
            // claims the same quantities again. Each line gets its value times the amount over the
            // total, so a 10.00 discount on lines worth 30 and 20 gives 6 and 4.
            if (discount.getAmountType() == AmountType.Amount && appliesTo != AppliesTo.IndividualItems) {
                double totalAmount = 0.0;
                for (DBOrderItem item : items) {
                    DBProductService productService = item.getProductService();
                    if (productService == null) continue;
                    if (appliedQuantities.indexOfKey(productService.categoryId) < 0) appliedQuantities.put(productService.categoryId, 0.0);
                    double quantity = productService.isMeasurable() ? 1.0 : item.quantity;
                    double price = item.getFullPrice();
                    double appliedQuantity = appliedQuantities.get(productService.categoryId);
                    Double allowedQuantityDouble = categoryQuantities.get(productService.categoryId);
                    if (allowedQuantityDouble == null) continue;
                    double allowedQuantity = allowedQuantityDouble * groupCount;
                    if (appliedQuantity >= allowedQuantity) continue;
                    if (appliedQuantity + quantity > allowedQuantity) {
                        quantity = allowedQuantity - appliedQuantity;
                    }
                    totalAmount = Money.add(totalAmount, Money.multiply(price, quantity));
                    appliedQuantities.put(productService.categoryId, appliedQuantity + quantity);
                }
                appliedQuantities = new SparseArray<>();
                DBOrderDiscount lastOrderDiscount = null;
                DBOrderItem lastOrderItem = null;
                double discountAmount = discount.amount;
                // The discount cannot exceed the value of the claimed units.
                double amount = Math.min(discountAmount * groupCount, totalAmount);
                double appliedAmount = 0.0;
                applied = false;
                for (DBOrderItem item : items) {
                    DBProductService productService = item.getProductService();
                    if (productService == null) continue;
                    if (appliedQuantities.indexOfKey(productService.categoryId) < 0) appliedQuantities.put(productService.categoryId, 0.0);
                    double quantity = productService.isMeasurable() ? 1.0 : item.quantity;
                    double appliedQuantity = appliedQuantities.get(productService.categoryId);
                    Double allowedQuantityDouble = categoryQuantities.get(productService.categoryId);
                    if (allowedQuantityDouble == null) continue;
                    double allowedQuantity = allowedQuantityDouble * groupCount;
                    if (appliedQuantity >= allowedQuantity) continue;
                    if (appliedQuantity + quantity > allowedQuantity) {
                        quantity = allowedQuantity - appliedQuantity;
                    }
                    lastOrderDiscount = getOrderDiscount(order, item, quantity, item.getFullPrice(), false);
                    double itemTotal = Money.multiply(item.getFullPrice(), quantity);
                    double itemAmount = totalAmount == 0.0 ? 0.0 : Money.multiply(itemTotal, amount / totalAmount);
                    lastOrderDiscount.amount = itemAmount;
                    appliedAmount = Money.add(appliedAmount, itemAmount);
                    item.setAutomatedOrderDiscount(lastOrderDiscount);
                    appliedQuantities.put(productService.categoryId, appliedQuantity + quantity);
                    lastOrderItem = item;
                    applied = true;
                }

                // The rounding difference goes to the last discounted item
                if (amount != appliedAmount && lastOrderItem != null) {
                    double difference = Money.subtract(amount, appliedAmount);
                    if (difference != 0.0) {
                        lastOrderDiscount.amount = Money.add(lastOrderDiscount.amount, difference);
                        lastOrderItem.setAutomatedOrderDiscount(lastOrderDiscount);
                    }
                }
            } else {
                // For individual items and for the other amount types, each line is discounted on
                // its claimed quantity with recalculation, so an Amount discount applies per unit.
                applied = false;
                for (DBOrderItem item : items) {
                    DBProductService productService = item.getProductService();
                    if (productService == null) continue;
                    if (appliedQuantities.indexOfKey(productService.categoryId) < 0) appliedQuantities.put(productService.categoryId, 0.0);
                    double quantity = productService.isMeasurable() ? 1.0 : item.quantity;
                    double appliedQuantity = appliedQuantities.get(productService.categoryId);
                    Double allowedQuantityDouble = categoryQuantities.get(productService.categoryId);
                    if (allowedQuantityDouble == null) continue;
                    double allowedQuantity = allowedQuantityDouble * groupCount;
                    if (appliedQuantity >= allowedQuantity) continue;
                    if (appliedQuantity + quantity > allowedQuantity) {
                        quantity = allowedQuantity - appliedQuantity;
                    }
                    DBOrderDiscount orderDiscount = getOrderDiscount(order, item, quantity, item.getFullPrice(), true);
                    item.setAutomatedOrderDiscount(orderDiscount);
                    appliedQuantities.put(productService.categoryId, appliedQuantity + quantity);
                    applied = true;
                }
            }

            return applied;
        }
    }

    /**
     * Discounts units in whole bundles of quantity items, optionally limited to usageQuantity
     * bundles. The check mode decides whether bundles are counted per line, per product or across
     * all affected items.
     */
    public static class SmartBundleAutomationSettings extends AutomationSettingsBase {
        public Integer quantity;
        public Integer usageQuantity;
        public Target target;

        /**
         * A bundle size of 0 becomes 1, and a usage limit of 0 or below becomes null, meaning
         * unlimited.
         */
        public SmartBundleAutomationSettings(DBDiscount discount, String filter) {
            super(discount, filter);

            try {
                JSONObject conditions = new JSONObject(filter);
                this.quantity = conditions.optInt("quantity");
                this.usageQuantity = conditions.optInt("usageQuantity");
                this.target = Target.fromValue(conditions.optInt("target"));
            } catch (JSONException e) {
                quantity = 1;
                usageQuantity = null;
                target = Target.AllItems;
            }

            if (quantity == 0) {
                quantity = 1;
            }

            if (usageQuantity != null && usageQuantity <= 0) {
                usageQuantity = null;
            }
        }

        @Override
        public boolean tryToApplyDiscount(DBOrder order, DBOrder.DiscountApplyDecision decision) {
            boolean applied = super.tryToApplyDiscount(order, decision);
            if (!applied) {
                return false;
            }

            List<DBOrderItem> items = getAffectedItems(order);
            // The usage limit is held in units: bundles of 3 with 2 usages allow 6 units.
            Double allowedQuantity = usageQuantity == null ? null : (double) (quantity * usageQuantity);

            switch (conditionCheckMode) {
                case PerLineItem:
                    applied = false;
                    double processedQuantity = 0.0;
                    for (DBOrderItem item : items) {
                        // Here quantity still names the field, the bundle size. The local declared
                        // on the next line shadows it, so later lines write this.quantity to reach
                        // the field.
                        if (item.quantity < quantity) {
                            continue;
                        }

                        // Rounds the line down to whole bundles: 7 units in bundles of 3 give 6.
                        // The remaining usage allowance may cut this further, and reaching 0 ends
                        // the loop.
                        double quantity = item.quantity - (item.quantity % this.quantity);
                        if (allowedQuantity != null && processedQuantity + quantity > allowedQuantity) {
                            quantity = allowedQuantity - processedQuantity;
                        }

                        if (quantity == 0.0) {
                            break;
                        }

                        DBOrderDiscount orderDiscount = getOrderDiscount(order, item, quantity, item.getFullPrice(), true);
                        item.setAutomatedOrderDiscount(orderDiscount);
                        applied = true;

                        processedQuantity += quantity;
                    }
                    return applied;

                case PerProduct:
                    // Sums the lines of each product, rounds the sum down to whole bundles and
                    // caps it. The claimed units are then spread over that product's lines in the
                    // order held.
                    Set<Integer> processedProductIds = new HashSet<>();
                    applied = false;
                    processedQuantity = 0.0;
                    for (final DBOrderItem item : items) {
                        if (processedProductIds.contains(item.productId)) {
                            continue;
                        }
                        processedProductIds.add(item.productId);

                        List<DBOrderItem> affectedItems = ListHelper.filter(items,
                                new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                                    @Override
                                    public Boolean getItem(DBOrderItem i) {
                                        return item.productId.equals(i.productId);
                                    }
                                });

                        double quantity = ListHelper.sumDouble(affectedItems,
                                new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                                    @Override
                                    public Double getItem(DBOrderItem item) {
                                        return item.quantity;
                                    }
                                });

                        if (quantity < this.quantity) {
                            continue;
                        }

                        quantity = quantity - (quantity % this.quantity);
                        if (allowedQuantity != null && processedQuantity + quantity > allowedQuantity) {
                            quantity = allowedQuantity - processedQuantity;
                        }

                        if (quantity == 0.0) {
                            break;
                        }

                        double unitClaimed = 0.0;
                        for (DBOrderItem affectedItem : affectedItems) {
                            double unitQuantity = affectedItem.quantity;
                            if (unitClaimed + unitQuantity > quantity) {
                                unitQuantity = quantity - unitClaimed;
                            }

                            if (unitQuantity == 0.0) {
                                break;
                            }

                            DBOrderDiscount orderDiscount = getOrderDiscount(order, affectedItem, unitQuantity, affectedItem.getFullPrice(), true);
                            affectedItem.setAutomatedOrderDiscount(orderDiscount);
                            applied = true;

                            unitClaimed += unitQuantity;
                        }

                        processedQuantity += quantity;
                    }
                    return applied;

                case Aggregated:
                    // Pools all affected units; fewer than one bundle fails.
                    double totalQuantity = ListHelper.sumDouble(items, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                        @Override
                        public Double getItem(DBOrderItem item) {
                            return item.quantity;
                        }
                    });

                    if (totalQuantity < quantity) {
                        return false;
                    }

                    double eligibleQuantity = totalQuantity - (totalQuantity % quantity);
                    if (allowedQuantity != null && eligibleQuantity > allowedQuantity) {
                        eligibleQuantity = allowedQuantity;
                    }

                    List<DBOrderItem> eligibleItems;
                    double unitsToClaim;
                    double eligibleItemsQuantity = 0.0;

                    // Cheapest-item mode discounts one unit per bundle, so an eligible 6 with
                    // bundles of 3 gives 2 units to claim. Lines are taken cheapest first until
                    // their units reach that count. formattedUnits is an int, so the compound
                    // addition truncates the sum to a whole number.
                    if (target == Target.ItemWithLowestPrice) {
                        unitsToClaim = eligibleQuantity / quantity;
                        ListHelper.orderBy(items, new ListHelper.ItemCompareDelegate<DBOrderItem>() {
                            @Override
                            public Integer compare(DBOrderItem i1, DBOrderItem i2) {
                                return Double.compare(i1.price, i2.price);
                            }
                        });

                        eligibleItems = new ArrayList<>();
                        int formattedUnits = 0;
                        while (formattedUnits < unitsToClaim && items.size() > 0) {
                            DBOrderItem affectedItem = items.get(0);
                            items.remove(0);
                            double unitQuantity = affectedItem.quantity;
                            if (formattedUnits + unitQuantity > unitsToClaim) {
                                unitQuantity = unitsToClaim - formattedUnits;
                            }

                            eligibleItems.add(affectedItem);
                            eligibleItemsQuantity += affectedItem.quantity;
                            formattedUnits += unitQuantity;
                        }
                    } else {
                        // AllItems mode discounts every eligible unit. Emptying items leaves
                        // nothing for the tagging loop below.
                        unitsToClaim = eligibleQuantity;
                        eligibleItems = items;
                        items = new ArrayList<>();
                    }

                    applied = false;
                    double claimed = 0.0;
                    // Claims up to unitsToClaim units across the chosen lines, each with a
                    // recalculated amount.
                    for (DBOrderItem item : eligibleItems) {
                        double claimQuantity = item.quantity;
                        if (claimed + claimQuantity > unitsToClaim) {
                            claimQuantity = unitsToClaim - claimed;
                        }

                        if (claimQuantity == 0.0) {
                            break;
                        }

                        DBOrderDiscount orderDiscount = getOrderDiscount(order, item, claimQuantity, item.getFullPrice(), true);
                        item.setAutomatedOrderDiscount(orderDiscount);
                        applied = true;

                        claimed += claimQuantity;
                    }

                    // eligibleItemsQuantity holds the full quantities of the picked lines.
                    // Example: with a bundle of 3 and three single-unit lines priced 1, 2 and 3,
                    // one unit is claimed from the line priced 1. That covers 1 of the 3 eligible
                    // units, so the other two lines are tagged.
                    if (eligibleItemsQuantity >= eligibleQuantity) {
                        return applied;
                    }

                    // The remaining items that complete the bundles get the automated discount without an amount
                    for (DBOrderItem item : items) {
                        double claimQuantity = item.quantity;
                        if (eligibleItemsQuantity + claimQuantity > eligibleQuantity) {
                            claimQuantity = eligibleQuantity - eligibleItemsQuantity;
                        }

                        if (claimQuantity == 0.0) {
                            break;
                        }

                        DBOrderDiscount orderDiscount = getOrderDiscount(order, item);
                        item.setAutomatedOrderDiscount(orderDiscount);

                        eligibleItemsQuantity += claimQuantity;
                    }
                    return applied;
            }

            return false;
        }
    }

    /**
     * Discounts units only once a minimum quantity is reached, and only up to an optional maximum.
     * The check runs per line, per product or across all affected items.
     */
    public static class QuantityBasedAutomationSettings extends AutomationSettingsBase {
        public Integer minQuantity;
        public Integer maxQuantity;

        /**
         * Values that read as 0, missing keys included, become null and remove that bound. The
         * fallback of 1 and 1 is set only for malformed JSON, and in that case the base
         * constructor has already set type None.
         */
        public QuantityBasedAutomationSettings(DBDiscount discount, String filter) {
            super(discount, filter);

            try {
                JSONObject conditions = new JSONObject(filter);
                this.minQuantity = conditions.optInt("minQuantity");
                this.maxQuantity = conditions.optInt("maxQuantity");
            } catch (JSONException e) {
                minQuantity = 1;
                maxQuantity = 1;
            }

            if (this.minQuantity == 0) {
                this.minQuantity = null;
            }

            if (this.maxQuantity == 0) {
                this.maxQuantity = null;
            }
        }

        @Override
        public boolean tryToApplyDiscount(DBOrder order, DBOrder.DiscountApplyDecision decision) {
            boolean applied = super.tryToApplyDiscount(order, decision);
            if (!applied) {
                return false;
            }

            applied = false;

            List<DBOrderItem> items = getAffectedItems(order);

            switch (conditionCheckMode) {
                // Each line must reach the minimum on its own and is discounted on at most
                // maxQuantity units. With a minimum of 2 and a maximum of 5, a line of 7 is
                // discounted on 5 units and a line of 1 is skipped.
                case PerLineItem:
                    for (DBOrderItem item : items) {
                        double quantity = item.quantity;

                        if (minQuantity != null && quantity < minQuantity) {
                            continue;
                        }

                        if (maxQuantity != null && quantity > maxQuantity) {
                            quantity = maxQuantity;
                        }

                        DBOrderDiscount orderDiscount = getOrderDiscount(order, item, quantity, item.getFullPrice(), true);
                        item.setAutomatedOrderDiscount(orderDiscount);
                        applied = true;
                    }
                    break;

                // The minimum and maximum apply to the product's total across its lines. The
                // claimed units are then spread over those lines in turn.
                case PerProduct:
                    Set<Integer> processedProductIds = new HashSet<>();
                    for (final DBOrderItem item : items) {
                        if (processedProductIds.contains(item.productId)) {
                            continue;
                        }
                        processedProductIds.add(item.productId);

                        List<DBOrderItem> affectedItems = ListHelper.filter(items,
                                new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                                    @Override
                                    public Boolean getItem(DBOrderItem i) {
                                        return item.productId.equals(i.productId);
                                    }
                                });

                        double quantity = ListHelper.sumDouble(affectedItems,
                                new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                                    @Override
                                    public Double getItem(DBOrderItem item) {
                                        return item.quantity;
                                    }
                                });

                        if (minQuantity != null && quantity < minQuantity) {
                            continue;
                        }

                        if (maxQuantity != null && quantity > maxQuantity) {
                            quantity = maxQuantity;
                        }

                        double unitClaimed = 0.0;
                        for (DBOrderItem affectedItem : affectedItems) {
                            double unitQuantity = affectedItem.quantity;
                            if (unitClaimed + unitQuantity > quantity) {
                                unitQuantity = quantity - unitClaimed;
                            }

                            if (unitQuantity == 0.0) {
                                break;
                            }

                            DBOrderDiscount orderDiscount = getOrderDiscount(order, affectedItem, unitQuantity, affectedItem.getFullPrice(), true);
                            affectedItem.setAutomatedOrderDiscount(orderDiscount);
                            applied = true;

                            unitClaimed += unitQuantity;
                        }
                    }
                    break;

                // The minimum applies to all affected units together, and the maximum caps the
                // total claimed. With a minimum of 2 and a maximum of 5, lines of 3 and 4 in
                // processing order are claimed as 3 and then 2.
                case Aggregated:
                    double totalQuantity = ListHelper.sumDouble(items, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                        @Override
                        public Double getItem(DBOrderItem item) {
                            return item.quantity;
                        }
                    });

                    if (minQuantity != null && totalQuantity < minQuantity) {
                        return false;
                    }

                    double claimed = 0.0;
                    for (DBOrderItem item : items) {
                        double quantity = item.quantity;

                        if (maxQuantity != null && claimed + quantity > maxQuantity) {
                            quantity = maxQuantity - claimed;
                        }

                        if (quantity == 0.0) {
                            break;
                        }

                        DBOrderDiscount orderDiscount = getOrderDiscount(order, item, quantity, item.getFullPrice(), true);
                        item.setAutomatedOrderDiscount(orderDiscount);
                        applied = true;

                        claimed += quantity;
                    }
                    break;
            }

            return applied;
        }
    }

    /**
     * Handles bundles that can span visits. Units the customer bought before, cached per customer
     * and coupon code, count toward completing bundles, and each completed bundle discounts
     * numberOfItemsToDiscount units.
     */
    public static class ProductBundleAutomationSettings extends AutomationSettingsBase {
        public Integer quantity;
        public Integer usageQuantity;
        public Integer numberOfItemsToDiscount;
        public ProcessingType processingType;
        public boolean enableProgressTracking;

        /**
         * numberOfItemsToDiscount defaults to the bundle size read just before it. A value of 0 is
         * also replaced by the bundle size, after a bundle size of 0 has become 1. Malformed JSON
         * sets the defaults, though the base constructor has then set type None.
         */
        public ProductBundleAutomationSettings(DBDiscount discount, String filter) {
            super(discount, filter);

            try {
                JSONObject conditions = new JSONObject(filter);
                this.quantity = conditions.optInt("quantity");
                this.usageQuantity = conditions.optInt("usageQuantity");
                this.numberOfItemsToDiscount = conditions.optInt("numberOfItemsToDiscount", quantity);
                this.processingType = ProcessingType.fromValue(conditions.optInt("processingType"));
                this.enableProgressTracking = conditions.optBoolean("enableProgressTracking");
            } catch (JSONException e) {
                quantity = 1;
                usageQuantity = null;
                numberOfItemsToDiscount = 1;
                processingType = ProcessingType.AllAffectedProducts;
                enableProgressTracking = false;
            }

            if (quantity == 0) {
                quantity = 1;
            }

            if (usageQuantity != null && usageQuantity <= 0) {
                usageQuantity = null;
            }

            if (numberOfItemsToDiscount == 0) {
                numberOfItemsToDiscount = quantity;
            }
        }

        @Override
        public boolean tryToApplyDiscount(DBOrder order, DBOrder.DiscountApplyDecision decision) {
            boolean applied = super.tryToApplyDiscount(order, decision);

            DBCustomer customer = order.getCustomer();
            // Beyond the base gate, the order needs a customer and the discount needs at least one
            // applied product. The single ampersand evaluates both sides.
            applied &= customer != null & discount.getAppliedProducts().size() > 0;

            if (!applied) {
                return false;
            }

            // Quantities the customer already bought count towards the bundles
            Map<String, Map<String, Double>> customerSales = customer.id == null ? null : mCachedSales.get(customer.id);
            if (customerSales == null) {
                customerSales = new HashMap<>();
            }

            // Looks up past sales for this discount, keyed by sku. A customer with no id or no
            // cached sales counts as having bought nothing.
            Map<String, Double> sales = customerSales.get(discount.couponCode);
            if (sales == null) {
                sales = new HashMap<>();
            }

            List<DBOrderItem> affectedItems = getAffectedItems(order);

            // The usage limit in units; null means unlimited.
            Double allowedUsages = usageQuantity == null ? null : (double) (this.quantity * usageQuantity);
            double totalProcessed = 0.0;
            double totalProcessed2 = 0.0;

            // In pooled mode, totalProcessed counts only the past units that form complete bundles
            // within each sku, while totalProcessed2 counts all past units. Bundles of 3 with past
            // sales of 4 and 2 give 3 and 6. Reaching the usage limit stops the discount.
            if (processingType == ProcessingType.AllAffectedProducts) {
                totalProcessed = 0.0;
                totalProcessed2 = 0.0;
                for (String sku : sales.keySet()) {
                    if (!sales.containsKey(sku)) continue;

                    Double value = sales.get(sku);
                    int count = value == null ? 0 : value.intValue();

                    totalProcessed += count - count % this.quantity;
                    totalProcessed2 += count;
                }

                if (allowedUsages != null && totalProcessed >= allowedUsages) {
                    applied = false;
                } else {
                    applied = true;
                }
            }

            // Items get discounts only in PerProduct mode. With any other mode, the gate result is
            // returned without attaching order discounts.
            if (applied && this.conditionCheckMode == AutomationConditionCheckMode.PerProduct) {
                Set<Integer> processedProductIds = new HashSet<>();
                applied = false;
                for (final DBOrderItem orderItem : affectedItems) {
                    if (processedProductIds.contains(orderItem.productId)) {
                        continue;
                    }

                    int rest;
                    // Per product, past sales are looked up by the line's sku, and rest is the
                    // leftover count toward the next bundle. A product that has reached its usage
                    // limit is skipped.
                    if (processingType == ProcessingType.IndividualProducts) {
                        processedProductIds.add(orderItem.productId);
                        Double value = sales.get(orderItem.sku);
                        int count = value == null ? 0 : value.intValue();

                        totalProcessed = count - count % this.quantity;
                        totalProcessed2 = count;
                        rest = count % this.quantity;

                        if (allowedUsages != null && totalProcessed >= allowedUsages) {
                            continue;
                        }
                    } else {
                        // Pooled mode takes the leftover from all past units, and the loop ends
                        // after a single pass over all affected lines.
                        rest = (int) totalProcessed2 % this.quantity;
                    }

                    List<DBOrderItem> affected = ListHelper.filter(affectedItems,
                            new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                                @Override
                                public Boolean getItem(DBOrderItem item) {
                                    return processingType == ProcessingType.AllAffectedProducts ||
                                            orderItem.productId.equals(item.productId);
                                }
                            });

                    double quantity = ListHelper.sumDouble(affected,
                            new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                                @Override
                                public Double getItem(DBOrderItem item) {
                                    return item.quantity;
                                }
                            });

                    // Past leftovers join the current quantity, and only the current units that
                    // complete bundles are claimed. With bundles of 3, 2 units left over and 4 in
                    // the order, the sum is 6, so 6 - 0 - 2 = 4 units are claimed. usages then
                    // rounds 4/3 up to 2, and up to 2 times numberOfItemsToDiscount units share 2
                    // times the discount amount.
                    quantity += rest;
                    if (quantity >= this.quantity) {
                        quantity = quantity - (quantity % this.quantity) - rest;
                        if (allowedUsages != null && (totalProcessed + quantity) > allowedUsages) {
                            quantity = allowedUsages - totalProcessed;
                        }

                        if (quantity == 0.0) {
                            break;
                        }

                        int usages = (int) (quantity % this.quantity == 0.0
                                ? quantity / this.quantity
                                : quantity / this.quantity + 1.0);
                        double discountedQuantity = Math.round(numberOfItemsToDiscount * (double) usages);
                        double discountAmount = usages * discount.amount;

                        double unitClaimed = 0.0;
                        double appliedAmount = 0.0;
                        for (DBOrderItem affectedItem : affected) {
                            double unitQuantity = affectedItem.quantity;
                            if (unitClaimed + unitQuantity > discountedQuantity) {
                                unitQuantity = discountedQuantity - unitClaimed;
                            }

                            if (unitQuantity == 0.0) {
                                break;
                            }

                            // isLast depends on the line's position in the affected list.
                            boolean isLast = affected.indexOf(affectedItem) == affected.size() - 1;
                            DBOrderDiscount orderDiscount = getOrderDiscount(order, affectedItem, unitQuantity,
                                    discountedQuantity, discountAmount, appliedAmount, affectedItem.getFullPrice(), isLast);
                            appliedAmount += orderDiscount.amount;
                            // With the Store decision, the share is kept in reservedAmount and the
                            // applied amount is set to zero. Otherwise the amount applies now and
                            // nothing is reserved. appliedAmount is summed before the swap, so the
                            // remainder logic works on the real shares.
                            if (decision == DBOrder.DiscountApplyDecision.Store) {
                                orderDiscount.reservedAmount = orderDiscount.amount;
                                orderDiscount.amount = 0.0;
                            } else {
                                orderDiscount.reservedAmount = 0.0;
                            }
                            affectedItem.setAutomatedOrderDiscount(orderDiscount);
                            applied = true;

                            unitClaimed += unitQuantity;
                        }

                        totalProcessed += discountedQuantity;
                    }

                    if (processingType == ProcessingType.AllAffectedProducts) {
                        break;
                    }
                }
            }

            return applied;
        }

        /**
         * For Amount discounts, each line gets its quantity's share of the total, rounded to
         * cents, and the last line gets what remains. No line gets more than its own value.
         * Sharing 10.00 over 3 units as lines of 1 and 2 gives 3.33 and 6.67, provided each line
         * is worth at least that. Other amount types keep the amount from the base calculation,
         * made without recalculation.
         */
        protected DBOrderDiscount getOrderDiscount(DBOrder order, DBOrderItem item, double quantity, double totalQuantity,
                double totalAmount, double appliedAmount, double price, boolean isLast) {
            DBOrderDiscount orderDiscount = super.getOrderDiscount(order, item, quantity, price, false);
            if (discount.getAmountType() == AmountType.Amount) {
                double discountAmount = Money.roundToCents(quantity / totalQuantity * totalAmount);
                double amount = Money.roundToCents(quantity * price);
                if (isLast) {
                    // The last item takes the rest so the parts add up to the total
                    discountAmount = Money.roundToCents(totalAmount - appliedAmount);
                }
                orderDiscount.amount = discountAmount > amount ? amount : discountAmount;
            }

            return orderDiscount;
        }
    }

    private static List<String> getModelColumnNames(Class<? extends Model> type) {
        List<String> names = new ArrayList<>();
        Table table = type.getAnnotation(Table.class);
        names.add(table != null ? table.id() : "_id");
        for (Class<?> current = type; current != null && current != Model.class; current = current.getSuperclass()) {
            for (java.lang.reflect.Field field : current.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null && !java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    names.add(column.name().isEmpty() ? field.getName() : column.name());
                }
            }
        }
        return names;
    }
}
