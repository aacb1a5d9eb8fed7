/*
 * Persisted product or service record with lookups, raw SQL search helpers and derived pricing.
 * findBySku, find and both search queries filter out deleted rows. The createFrom* factories load
 * the product by id and then overlay context values, such as a menu name, a price or a chosen
 * matrix sku, onto that instance. Fields without @Column carry cart context in memory only.
 * getKitProducts loads a kit's component products and can split a kit price across them.
 * saveWithoutRelations recomputes categoryPath before every save.
 */
package com.velmeren.DB.Models;

import android.database.Cursor;
import android.text.TextUtils;
import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.DB.SearchResultItem;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.isskit.DB.SyncableEntity;
import java.sql.Date;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Table(name = "DBProductService", id = "_id")
public class DBProductService extends SyncableEntity {
    @Column public Integer companyId;
    @Column public Integer categoryId;
    /**
     * Derived on every save from the category, so setting it directly is overwritten.
     */
    @Column public String categoryPath;
    @Column public String name;
    @Column public String sku;
    @Column public String productCode;
    @Column public String description;
    @Column public String keywords;
    @Column public String tags;
    /**
     * Base price; getPrice returns salePrice instead while a sale is active.
     */
    @Column public double price;
    @Column public Double cost;
    @Column public Double memberPrice;
    @Column public Double salePrice;
    @Column public Date saleStartDate;
    @Column public Date saleEndDate;
    @Column public double stock;
    @Column public String imageUrl;
    @Column public String ecommerceImageUrl;
    @Column public Integer buttonColor;
    @Column public String kitchenName;
    @Column public Integer taxCategoryId;
    /**
     * Ordinal of Units, decoded by getUnits.
     */
    @Column public Integer unitsType;
    @Column public boolean isService;
    @Column public boolean isGiftCard;
    @Column public boolean isMeal;
    @Column public boolean isKit;
    @Column public boolean isPrepaidPackage;
    @Column public boolean isMiscellaneous;
    @Column public boolean ebtQualified;
    @Column public boolean enableSerialNumber;
    @Column public boolean allowNegativeInventory;
    @Column public boolean priceCanBeFree;
    @Column public boolean enablePayingByMembership;
    @Column public boolean disableTaxes;
    @Column public boolean printToKitchen;
    @Column public boolean isStarter;
    @Column public boolean isLoyaltyEligible;
    @Column public boolean isPayableByLoyalty;
    @Column public boolean isActive;
    @Column public boolean quickCheckout;
    @Column public boolean rmptAutoRenew;
    @Column public boolean rmptChargeInFull;
    @Column public Integer rmptProductTypeId;
    /**
     * Ordinal of MembershipType, decoded by getMembershipType.
     */
    @Column public Integer membershipType;
    @Column public boolean qualifiedForInstallment;
    @Column public Integer maximumSelection;
    @Column public Integer maximumItemAllowed;
    @Column public Integer ageRestriction;
    @Column public Integer bookingResourceId;
    @Column public Integer companionProductId;
    @Column public String specialReceiptText;
    /**
     * Comma-separated shipping type ids checked by isShippingTypeAllowed; empty allows every type.
     */
    @Column public String shippingTypes;
    @Column public String attributeNames;
    @Column public boolean hasRequiredAttributes;
    @Column public boolean hasMatrixCombinations;

    public enum MembershipType {
        None, Membership, Rental
    }

    public enum Units {
        /**
         * Each has an empty symbol and is the only unit that is not a measurement.
         */
        Each(""), Pound("lb"), Kilogram("kg"), Ounce("oz"), Gram("g");

        private final String mSymbol;

        Units(String symbol) {
            mSymbol = symbol;
        }

        public String getSymbol() {
            return mSymbol;
        }

        public boolean isMeasurement() {
            return this != Each;
        }
    }

    public static class SearchItem implements SearchResultItem {
        public Integer id;
        public Integer parentProductId;
        public String name;
        public String sku;
        public String productCode;
        public double price;
        public String imageUrl;
        /**
         * Stays 1 because mapFromCursor does not set it.
         */
        public Integer selectedQuantity = 1;

        /**
         * The cursor must contain id, name, sku, productCode, price and imageUrl, or
         * getColumnIndexOrThrow throws. parentProductId is not read here and stays null.
         */
        public SearchItem mapFromCursor(Cursor cursor) {
            id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            sku = cursor.getString(cursor.getColumnIndexOrThrow("sku"));
            productCode = cursor.getString(cursor.getColumnIndexOrThrow("productCode"));
            price = cursor.getDouble(cursor.getColumnIndexOrThrow("price"));
            imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("imageUrl"));
            return this;
        }

        @Override
        public DBMenu getMenu() {
            return null;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public Integer itemSource;
    public Integer adId;
    public Double predefinedPrice;
    /**
     * Holds the chosen combination's sku; needsMatrixCombinationSelection treats null as not
     * chosen yet.
     */
    public String matrixCombination;
    public DBKitProductItem kitProductItem;
    public DBMenuProduct.MenuProductItem menuProduct;
    private boolean mGroupingEnabled = true;

    public static DBProductService findBySku(String sku, String additionalSelection) {
        // additionalSelection is appended as raw SQL with AND; when several rows share the sku,
        // only a single row is returned.
        From query = new Select().from(DBProductService.class).where("sku = ? AND isDeleted = 0", sku);
        if (!TextUtils.isEmpty(additionalSelection)) {
            query.and(additionalSelection);
        }
        return query.executeSingle();
    }

    public static List<DBProductService> find(String selection) {
        // selection is raw SQL ANDed onto the not-deleted filter, so it must be a valid condition.
        return new Select().from(DBProductService.class).where("isDeleted = 0").and(selection).execute();
    }

    public static DBProductService createFromSearchItem(SearchItem item) {
        DBProductService product = findById(DBProductService.class, item.id);
        // For a combination item, the product with item.id is loaded and the item's sku is
        // recorded as the chosen combination.
        if (product != null && item.parentProductId != null) {
            product.matrixCombination = item.sku;
        }
        return product;
    }

    public static DBProductService createFromMenuProductItem(DBMenuProduct.MenuProductItem item) {
        DBProductService product = findById(DBProductService.class, item.productId);
        if (product != null) {
            product.menuProduct = item;
            // The menu name and price replace the product's own only when set; the change lives on
            // this instance unless it is saved.
            product.name = TextUtils.isEmpty(item.name) ? product.name : item.name;
            product.price = item.price != null ? item.price : product.price;
        }
        return product;
    }

    public static DBProductService createFromRelatedProductItem(DBMenuProduct.RelatedProductItem item) {
        DBProductService product = findById(DBProductService.class, item.productId);
        if (product != null && item.price != null) {
            product.price = item.price;
        }
        return product;
    }

    private static String searchSelection(String selection) {
        // Filter shared by both search queries: active and not deleted, with the caller's raw
        // condition ANDed on when present.
        return "isDeleted = 0 AND isActive = 1" + (TextUtils.isEmpty(selection) ? "" : " AND " + selection);
    }

    public static Cursor getSearchProductsCursor(String selection, String orderBy) {
        // Also selects _id alongside id; the caller owns and must close the returned cursor.
        String sql = "SELECT _id, id, name, sku, productCode, price, imageUrl, buttonColor, stock FROM DBProductService WHERE "
                + searchSelection(selection) + (TextUtils.isEmpty(orderBy) ? "" : " ORDER BY " + orderBy);
        return ActiveAndroid.getDatabase().rawQuery(sql, null);
    }

    public static List<SearchItem> searchProductsWithCombinations(String selection, String[] selectionArgs) {
        List<SearchItem> items = new ArrayList<>();
        // Sorted by name ignoring case; selectionArgs bind the ? placeholders in selection.
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(
                "SELECT id, name, sku, productCode, price, imageUrl FROM DBProductService WHERE " + searchSelection(selection)
                        + " ORDER BY name COLLATE NOCASE", selectionArgs);
        try {
            while (cursor.moveToNext()) {
                items.add(new SearchItem().mapFromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * Upper-cased initials of at most the first two words, so "  green tea latte" gives "GT". One
     * word gives one letter, and null or empty gives "".
     */
    public static String placeholderFromName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && builder.length() < 2) {
                builder.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        return builder.toString();
    }

    public DBCategory getCategory() {
        return categoryId == null ? null : findById(DBCategory.class, categoryId);
    }

    public DBBookingResources getResource() {
        return bookingResourceId == null ? null : findById(DBBookingResources.class, bookingResourceId);
    }

    public DBProductService getCompanionProduct() {
        return companionProductId == null ? null : findById(DBProductService.class, companionProductId);
    }

    public String getDetailedDescription() {
        return TextUtils.isEmpty(description) ? name : description;
    }

    public Double getPrice() {
        // Falls back to the base price when there is no active sale or no sale price.
        return isActiveSale() && salePrice != null ? salePrice : price;
    }

    public boolean isActiveSale() {
        // A sale is active when salePrice is set and now lies within start and end, both
        // inclusive; a null bound is open-ended.
        long now = System.currentTimeMillis();
        return salePrice != null && (saleStartDate == null || saleStartDate.getTime() <= now)
                && (saleEndDate == null || saleEndDate.getTime() >= now);
    }

    public Units getUnits() {
        // A code of 2 gives Kilogram, while a null or out-of-range code such as 9 gives Each.
        return unitsType == null || unitsType < 0 || unitsType >= Units.values().length ? Units.Each : Units.values()[unitsType];
    }

    public boolean isMeasurable() {
        return getUnits().isMeasurement();
    }

    public boolean isMiscellaneous() {
        return isMiscellaneous;
    }

    public MembershipType getMembershipType() {
        return membershipType == null || membershipType < 0 || membershipType >= MembershipType.values().length
                ? MembershipType.None : MembershipType.values()[membershipType];
    }

    public boolean isMembership() {
        return getMembershipType() != MembershipType.None;
    }

    public int getAgeRestriction() {
        // Null means no restriction and is returned as 0.
        return ageRestriction == null ? 0 : ageRestriction;
    }

    public boolean isShippingTypeAllowed(Shipping.Type type) {
        // Wraps both the list and the id in commas so only whole ids match. With "1, 12" and id 2,
        // the check looks for ",2," in ",1,12," and fails.
        return TextUtils.isEmpty(shippingTypes) || ("," + shippingTypes.replace(" ", "") + ",").contains("," + type.id + ",");
    }

    public boolean hasAttributes() {
        return !TextUtils.isEmpty(attributeNames);
    }

    public boolean hasRequiredAttributes() {
        return hasRequiredAttributes;
    }

    public boolean needsMatrixCombinationSelection() {
        // Only a product with matrix combinations and no chosen combination needs a selection.
        return hasMatrixCombinations && matrixCombination == null;
    }

    public List<DBMenuModifierSet.ModifierSetItem> getRequiredModifiers(DBOrder order) {
        List<DBMenuModifierSet.ModifierSetItem> required = new ArrayList<>();
        DBOrderType orderType = order == null ? null : order.getOrderType();
        for (DBMenuModifierSet.ModifierSetItem item : DBMenuModifierSet.getModifierSetItems(this)) {
            // A required set is skipped only when an order type is known and marks it optional;
            // with no order, every required set counts.
            if (item.isRequired() && (orderType == null || !item.isOptionalForOrderType(orderType))) {
                required.add(item);
            }
        }
        return required;
    }

    public boolean hasRequiredModifiers(DBOrder order) {
        return !getRequiredModifiers(order).isEmpty();
    }

    public boolean hasOptions() {
        // A serial number requirement alone counts as an option.
        return hasAttributes() || !DBMenuModifierSet.getModifierSetItems(this).isEmpty() || enableSerialNumber;
    }

    public Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> getPreSelectedModifiers() {
        // LinkedHashMap keeps the sets in the order getModifierSetItems returns them; sets with no
        // default-selected modifiers are left out.
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> selected = new LinkedHashMap<>();
        for (DBMenuModifierSet.ModifierSetItem setItem : DBMenuModifierSet.getModifierSetItems(this)) {
            List<DBMenuModifier.ModifierItem> items = new ArrayList<>();
            for (DBMenuModifier modifier : DBMenuModifier.getMenuModifiers(setItem.id)) {
                if (modifier.defaultSelectedQuantity > 0) {
                    DBMenuModifier.ModifierItem item = modifier.toModifierItem();
                    // The pre-selected quantity is the modifier's default quantity.
                    item.quantity = modifier.defaultSelectedQuantity;
                    items.add(item);
                }
            }
            if (!items.isEmpty()) {
                selected.put(setItem, items);
            }
        }
        return selected;
    }

    public List<DBProductService> getKitProducts() {
        return getKitProducts(null, null);
    }

    /** The kit's products; a kit price given is shared among them in proportion to their own prices. */
    public List<DBProductService> getKitProducts(Double kitPrice, Double kitPredefinedPrice) {
        List<DBProductService> products = new ArrayList<>();
        List<DBKitProductItem> kitItems = new Select().from(DBKitProductItem.class)
                .where("kitProductId = ? AND isDeleted = 0", id)
                .execute();
        double itemsTotal = 0;
        for (DBKitProductItem kitItem : kitItems) {
            DBProductService product = findById(DBProductService.class, kitItem.productId);
            // Missing or deleted component products are dropped, so they get no share and add
            // nothing to itemsTotal.
            if (product != null && !product.isDeleted) {
                product.kitProductItem = kitItem;
                if (kitItem.price != null) {
                    // A kit item price replaces the product's own unit price on this instance.
                    product.price = kitItem.price;
                }
                // itemsTotal sums unit price times quantity over the kept items and is the basis
                // for proportional shares.
                itemsTotal = Money.add(itemsTotal, Money.multiply(product.price, kitItem.quantity));
                products.add(product);
            }
        }
        // With neither price given, products keep their own or kit item prices.
        if (kitPrice != null || kitPredefinedPrice != null) {
            double priceLeft = kitPrice == null ? 0 : kitPrice;
            for (int i = 0; i < products.size(); i++) {
                DBProductService product = products.get(i);
                // The share is the item's fraction of itemsTotal, or an equal split when
                // itemsTotal is 0. With no products the loop never runs, so nothing is divided by
                // zero.
                double share = itemsTotal == 0 ? 1.0 / products.size() : product.price * product.kitProductItem.quantity / itemsTotal;
                if (kitPrice != null) {
                    // Every item but the last gets its rounded share, and the last takes the
                    // remainder so the parts sum to kitPrice exactly. Splitting 10.00 over three
                    // items priced 1, 1 and 1 gives 3.33, 3.33, then 3.34.
                    double itemPrice = i == products.size() - 1 ? priceLeft : Money.roundToCents(kitPrice * share);
                    priceLeft = Money.subtract(priceLeft, itemPrice);
                    // Turns the item's line amount into a unit price by dividing by its quantity,
                    // so 3.34 with quantity 2 gives 1.67. A quantity of 0 keeps the line amount
                    // instead of dividing.
                    product.price = product.kitProductItem.quantity == 0 ? itemPrice : Money.roundToCents(itemPrice / product.kitProductItem.quantity);
                }
                if (kitPredefinedPrice != null) {
                    // Uses the same shares, but each part is rounded on its own, without the
                    // last-item remainder step used for kitPrice.
                    product.predefinedPrice = Money.roundToCents(kitPredefinedPrice * share);
                }
            }
        }
        return products;
    }

    /**
     * Clears the kit context that getKitProducts set on this instance.
     */
    public void clearKitValues() {
        kitProductItem = null;
        predefinedPrice = null;
    }

    public void clearItemSourceInfo() {
        itemSource = null;
        adId = null;
    }

    public void enableGrouping(boolean enabled) {
        // In-memory flag, true by default and never stored.
        mGroupingEnabled = enabled;
    }

    public boolean isGroupingEnabled() {
        return mGroupingEnabled;
    }

    @Override
    public boolean saveWithoutRelations() {
        DBCategory category = categoryId == null ? null : findById(DBCategory.class, categoryId);
        // The path comes from the category when that row exists. With an id but no category row it
        // becomes "/id/", so categoryId 7 gives "/7/". No categoryId stores null.
        categoryPath = category != null ? category.getPathToRootCategory() : categoryId != null ? "/" + categoryId + "/" : null;
        return super.saveWithoutRelations();
    }

    @Override
    public String toString() {
        return name;
    }
}
