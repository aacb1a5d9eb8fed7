/*
 * Defines the persisted modifier set and finds which sets apply to a given product.
 * getModifierSetItems runs a raw SQL query and maps each cursor row into a ModifierSetItem. A set
 * applies to every product, to mapped products or to a mapped category, depending on modifierType.
 * It must also be live, within its date window and hold at least one sellable modifier.
 * ModifierSetItem can also be rebuilt from a modifier saved on an order item, by looking up the
 * current set and option rows. It also holds the selection rules (required, multi-select, min/max)
 * and the bracketed details text shown beside a set's name.
 */
package com.velmeren.DB.Models.Menu;

import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.common.collect.ImmutableList;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.sql.Date;
import java.util.Calendar;
import java.util.List;

@Table(id = "_id", name = "DBMenuModifierSet")
public class DBMenuModifierSet extends SyncableEntity {

    @Column
    public String modifierSetName;

    @Column
    public String modifierSetCode;

    @Column
    public String kitchenName;

    @Column
    public String onlineOrderName;

    /**
     * Decides how the set attaches to products in the query: 1 applies to every product, 2 needs a
     * live DBMenuModifierProductMap row for the product, and 3 needs a live
     * DBMenuModifierCategoryMap row for the product's category.
     */
    @Column
    public Integer modifierType;

    /**
     * Stored as a raw id; getType turns it into a Type, falling back to ModifierItem.
     */
    @Column
    public Integer modifierSetType;

    @Column
    public boolean allowMultiSelect = false;

    @Column
    public boolean isRequired = false;

    @Column
    public Integer displayOrder;

    @Column
    public Integer minNumberOfModifierSelected;

    @Column
    public Integer maxNumberOfModifierSelected;

    @Column
    public Integer defaultPriceType;

    @Column
    public Double defaultPrice;

    @Column(index = true)
    public boolean isNotForSale = false;

    @Column
    public boolean availableOnline;

    /**
     * JSON array of order type codes, parsed by ModifierSetItem.getOptionalForOrderTypes; an empty
     * value means no order types.
     */
    @Column
    public String notAvailableInOrderTypes;

    @Column(index = true)
    public Integer modifierOptionId;

    @Column(index = true)
    public Date availableStartDate;

    @Column(index = true)
    public Date availableEndDate;

    @Column
    public Integer companyId;

    public Type getType() {
        return Type.fromId(modifierSetType);
    }

    public static List<ModifierSetItem> getModifierSetItems(DBProductService service) {
        return getModifierSetItems(service, false);
    }

    /**
     * Rows come back in the query's order (set displayOrder, then name), and each is filled by
     * mapFromCursor.
     */
    public static List<ModifierSetItem> getModifierSetItems(DBProductService service, boolean availableOnlineOnly) {
        Cursor cursor = getModifierSetItemsCursor(service, availableOnlineOnly);
        return ListHelper.processCursor(ModifierSetItem.class, cursor, new ListHelper.ICursorMapper<ModifierSetItem>() {
            @Override
            public void mapEntity(ModifierSetItem entity, Cursor cursor) {
                entity.mapFromCursor(cursor);
            }
        });
    }

    private static Cursor getModifierSetItemsCursor(DBProductService service, boolean availableOnlineOnly) {
        // a min/maxNumberOfModifierSelected of -1 in the product map falls back to the modifier set's own value
        String query = getModifierSetItemsQuery(service, availableOnlineOnly);
        return ActiveAndroid.getDatabase().rawQuery(query, null);
    }

    private static String getModifierSetItemsQuery(DBProductService service, boolean availableOnlineOnly) {
        // Epoch milliseconds put into the SQL text, with the same inclusive-start, exclusive-end
        // window rule used for both sets and modifiers.
        final String currentDateTime = String.valueOf(Calendar.getInstance().getTimeInMillis());

        // The inner SELECT picks the sets that apply and is grouped by set id, collapsing the
        // duplicate rows that the category and product map joins can produce. The outer INNER JOIN
        // then counts that set's sellable modifiers as modifiersCount. Any set with no sellable
        // modifier yields no join rows, so it is left out entirely.
        return "SELECT MS.*, " +
                "COUNT(*) modifiersCount " +
                "FROM (SELECT MS.[id] _id, " +
                "MS.[id] id, " +
                "MS.[modifierType] modifierType, " +
                "MS.[modifierSetType] modifierSetType, " +
                "MS.[modifierSetName] modifierSetName, " +
                "MS.[onlineOrderName] onlineOrderName, " +
                "MS.[modifierSetCode] modifierSetCode, " +
                "MS.[allowMultiSelect] allowMultiSelect, " +
                "MS.[isRequired] isRequired, " +
                "MS.[displayOrder] displayOrder, " +
                "CASE WHEN MPM.[modifierSetId] IS NULL OR MPM.[minNumberOfModifierSelected] = -1 THEN MS.[minNumberOfModifierSelected] ELSE MPM.[minNumberOfModifierSelected] END minNumberOfModifierSelected, " +
                "CASE WHEN MPM.[modifierSetId] IS NULL OR MPM.[maxNumberOfModifierSelected] = -1 THEN MS.[maxNumberOfModifierSelected] ELSE MPM.[maxNumberOfModifierSelected] END maxNumberOfModifierSelected, " +
                "MS.[defaultPriceType] defaultPriceType, " +
                "MS.[defaultPrice] defaultPrice, " +
                "MS.[notAvailableInOrderTypes] notAvailableInOrderTypes, " +
                "MS.[availableOnline] availableOnline, " +
                "MMO.[id] modifierOptionId, " +
                "MMO.[name] modifierOptionName, " +
                "MMO.[options] modifierOptionValues " +
                "FROM [DBMenuModifierSet] MS " +
                "LEFT JOIN [DBMenuModifierCategoryMap] MCM ON MCM.[modifierSetId] = MS.[id] " +
                "LEFT JOIN [DBMenuModifierProductMap] MPM ON MPM.[modifierSetId] = MS.[id] " +
                "LEFT JOIN [DBMenuModifierOption] MMO ON MMO.[id] = MS.[modifierOptionId] AND MMO.[isDeleted] = 0 " +
                "WHERE MS.[isDeleted] = 0 AND " + (availableOnlineOnly ? "MS.[availableOnline] = 1 AND " : "") +
                "(MS.[modifierType] = 1 OR " +
                "(MS.[modifierType] = 2 AND MPM.[productId] = " + service.id + " AND MPM.[isDeleted] = 0) OR " +
                "(MS.[modifierType] = 3 AND MCM.[categoryId] = " + service.categoryId + " AND MCM.[isDeleted] = 0)) AND " +
                (!availableOnlineOnly ? "MS.[isNotForSale] = 0 AND " : "") +
                "(MS.[availableStartDate] IS NULL OR MS.[availableStartDate] <= " + currentDateTime + ") AND " +
                "(MS.[availableEndDate] IS NULL OR MS.[availableEndDate] > " + currentDateTime + ") " +
                "GROUP BY MS.[id]) MS " +
                "INNER JOIN [DBMenuModifier] MM ON MM.[modifierSetId] = MS.[id] AND MM.[isDeleted] = 0 AND MM.[isNotForSale] = 0 AND " +
                "(MM.[availableStartDate] IS NULL OR MM.[availableStartDate] <= " + currentDateTime + ") AND " +
                "(MM.[availableEndDate] IS NULL OR MM.[availableEndDate] > " + currentDateTime + ") " +
                "GROUP BY MS.[id] " +
                "ORDER BY MS.[displayOrder], MS.[modifierSetName]";
    }

    /**
     * Ids 1 to 3 match the values stored in modifierSetType.
     */
    public enum Type {
        ModifierItem(1),
        MealItem(2),
        PizzaItem(3);

        private int mId;

        public int getId() {
            return mId;
        }

        Type(int id) {
            mId = id;
        }

        /**
         * A null id, or one matching no constant, falls back to ModifierItem.
         */
        public static Type fromId(Integer id) {
            if (id == null) {
                return ModifierItem;
            }

            for (Type modifierType : Type.values()) {
                if (id.equals(modifierType.getId())) {
                    return modifierType;
                }
            }
            return ModifierItem;
        }
    }

    /**
     * One applicable modifier set, as shown when choosing modifiers. _id and id hold the same set
     * id, and hashCode and equals use _id, so two items for the same set compare equal.
     */
    public static class ModifierSetItem {
        private static final String EMPTY_ORDER_TYPE = "";

        public Integer id;
        public Integer modifierType;
        public Type modifierSetType;
        public String modifierSetName;
        public String modifierSetCode;
        public String modifierSetKitchenName;
        public String onlineOrderName;
        public Boolean allowMultiSelect;
        public Boolean isRequired;
        public Integer displayOrder;
        public Integer minNumberOfModifierSelected;
        public Integer maxNumberOfModifierSelected;
        public Integer defaultPriceType;
        public Double defaultPrice;
        public String modifierOptionName;
        public String modifierOptionValues;
        public boolean availableOnline;

        /**
         * Never null once built by either constructor or by mapFromCursor; it is empty when the
         * set lists no order types.
         */
        public ImmutableList<String> optionalForOrderTypeCodes;

        public Integer modifiersCount;

        public Integer modifierOptionId;

        public Integer _id;

        /**
         * A set counts as required when its flag is set or its minimum is above zero, so min 1
         * makes it required even with the flag off.
         */
        public boolean isRequired() {
            return Boolean.TRUE.equals(isRequired) || getMinRequiredModifiers() > 0;
        }

        /**
         * A missing or zero maximum reads as 0, which is not 1, so it allows multiple picks.
         * Example: flag off, min 0, max 1 gives single select, while max 0 gives multi-select.
         */
        public boolean isMultiSelectAllowed() {
            return Boolean.TRUE.equals(allowMultiSelect)
                    || getMinRequiredModifiers() > 1
                    || geMaxAllowedModifiers() != 1;
        }

        public int getMinRequiredModifiers() {
            return minNumberOfModifierSelected != null ? minNumberOfModifierSelected : 0;
        }

        public int geMaxAllowedModifiers() {
            return maxNumberOfModifierSelected != null ? maxNumberOfModifierSelected : 0;
        }

        public ModifierSetItem(DBOrderItemMenuModifier menuModifier) {
            // Only the identity and option name come from the order-line modifier. If the set row
            // no longer exists, the fields in the block below stay null and the min and max
            // getters read 0.
            this._id = id = menuModifier.modifierSetId;
            modifierSetName = menuModifier.modifierSetName;
            modifierSetCode = menuModifier.modifierSetCode;
            modifierOptionId = menuModifier.modifierOptionId;
            modifierOptionName = menuModifier.modifierOptionName;

            // take the remaining fields from the current modifier set, if it still exists
            DBMenuModifierSet menuModifierSet = DBMenuModifierSet.findById(DBMenuModifierSet.class, this.id);
            optionalForOrderTypeCodes = getOptionalForOrderTypes(menuModifierSet != null ? menuModifierSet.notAvailableInOrderTypes : null);
            if (menuModifierSet != null) {
                modifierSetKitchenName = menuModifierSet.kitchenName;
                modifierType = menuModifierSet.modifierType;
                modifierSetType = Type.fromId(menuModifierSet.modifierSetType);
                allowMultiSelect = menuModifierSet.allowMultiSelect;
                isRequired = menuModifierSet.isRequired;
                displayOrder = menuModifierSet.displayOrder;
                minNumberOfModifierSelected = menuModifierSet.minNumberOfModifierSelected;
                maxNumberOfModifierSelected = menuModifierSet.maxNumberOfModifierSelected;
                defaultPriceType = menuModifierSet.defaultPriceType;
                defaultPrice = menuModifierSet.defaultPrice;
            }

            // Option values are read from the current DBMenuModifierOption row and stay null when
            // that row is missing.
            if (modifierOptionId != null) {
                DBMenuModifierOption modifierOption = DBMenuModifierOption.findById(DBMenuModifierOption.class, modifierOptionId);
                if (modifierOption != null) {
                    modifierOptionValues = modifierOption.options;
                }
            }

            // Rebuilt items have no count of sellable modifiers, so this is fixed at 0.
            modifiersCount = 0;
        }

        public ModifierSetItem() {

        }

        /**
         * Reads the columns named in getModifierSetItemsQuery. kitchenName is not selected there,
         * so modifierSetKitchenName stays null on this path.
         */
        public ModifierSetItem mapFromCursor(Cursor cursor) {
            this._id = cursor.getInt(cursor.getColumnIndex("_id"));
            this.id = cursor.getInt(cursor.getColumnIndex("id"));
            this.modifierType = cursor.getInt(cursor.getColumnIndex("modifierType"));
            this.modifierSetType = Type.fromId(cursor.getInt(cursor.getColumnIndex("modifierSetType")));
            this.modifierSetName = cursor.getString(cursor.getColumnIndex("modifierSetName"));
            this.modifierSetCode = cursor.getString(cursor.getColumnIndex("modifierSetCode"));
            this.allowMultiSelect = cursor.getInt(cursor.getColumnIndex("allowMultiSelect")) == 1;
            this.isRequired = cursor.getInt(cursor.getColumnIndex("isRequired")) == 1;
            this.displayOrder = cursor.getInt(cursor.getColumnIndex("displayOrder"));
            this.minNumberOfModifierSelected = cursor.getInt(cursor.getColumnIndex("minNumberOfModifierSelected"));
            this.maxNumberOfModifierSelected = cursor.getInt(cursor.getColumnIndex("maxNumberOfModifierSelected"));
            this.defaultPriceType = cursor.getInt(cursor.getColumnIndex("defaultPriceType"));
            this.defaultPrice = cursor.getDouble(cursor.getColumnIndex("defaultPrice"));
            this.modifiersCount = cursor.getInt(cursor.getColumnIndex("modifiersCount"));
            this.optionalForOrderTypeCodes = getOptionalForOrderTypes(cursor.getString(cursor.getColumnIndex("notAvailableInOrderTypes")));

            // The option fields are read only when the left-joined option id is present, so
            // modifierOptionId stays null for sets without a live option, which getDetails relies
            // on.
            if (!cursor.isNull(cursor.getColumnIndex("modifierOptionId"))) {
                modifierOptionId = cursor.getInt(cursor.getColumnIndex("modifierOptionId"));
                modifierOptionName = cursor.getString(cursor.getColumnIndex("modifierOptionName"));
                modifierOptionValues = cursor.getString(cursor.getColumnIndex("modifierOptionValues"));
            }

            this.onlineOrderName = cursor.getString(cursor.getColumnIndex("onlineOrderName"));
            this.availableOnline = cursor.getInt(cursor.getColumnIndex("availableOnline")) == 1;

            return this;
        }

        private ImmutableList<String> getOptionalForOrderTypes(String notAvailableInOrderTypes) {
            // A null or empty string yields an empty list; otherwise the text is parsed as a JSON
            // string array and copied into an immutable list.
            if (TextUtils.isEmpty(notAvailableInOrderTypes)) {
                return ImmutableList.of();
            }

            return ImmutableList.copyOf((String[]) JsonParser.fromJson(notAvailableInOrderTypes, String[].class));
        }

        public boolean isOptionalForOrderType(DBOrderType orderType) {
            // A null order type is looked up under the EMPTY_ORDER_TYPE code rather than being
            // treated as no match.
            return orderType == null
                    ? optionalForOrderTypeCodes.contains(EMPTY_ORDER_TYPE)
                    : optionalForOrderTypeCodes.contains(orderType.orderTypeCode);
        }

        public String getNameWithDetails() {
            // The separating space is always added, so a set with no details gives its name
            // followed by a trailing space.
            return this.modifierSetName + " " + getDetails(true);
        }

        /**
         * The bracketed text is built only when at least one part applies, and each separator is
         * added only if a later part follows. Example: required, min 2, max 3 and an option give
         * "(Required, Min - 2, Max - 3, " plus the localized options title and ")". None of the
         * three gives "".
         */
        public String getDetails(boolean showRequired) {
            StringBuilder builder = new StringBuilder();

            boolean needCommaSeparator = false;

            boolean showMax = this.geMaxAllowedModifiers() > 0;
            // When showRequired is false, the required part is left out even for a required set;
            // the max and option parts still show.
            boolean isRequired = isRequired() && showRequired;

            if (isRequired || showMax || modifierOptionId != null) {
                builder.append("(");

                if (isRequired) {
                    builder.append("Required, Min - ").append(getMinRequiredModifiers());
                    needCommaSeparator = showMax || modifierOptionId != null;
                }

                if (showMax) {
                    if (needCommaSeparator) {
                        builder.append(", ");
                    }
                    builder.append("Max - ").append(geMaxAllowedModifiers());
                    needCommaSeparator = modifierOptionId != null;
                }

                if (modifierOptionId != null) {
                    if (needCommaSeparator) {
                        builder.append(", ");
                    }
                    builder.append(LocalizationManager.getString(R.string.modifer_has_options_title));
                }
                builder.append(")");
            }

            return builder.toString();
        }

        @Override
        public int hashCode() {
            return _id;
        }

        @Override
        public boolean equals(Object object) {
            if (object == null) return false;
            return this.hashCode() == object.hashCode();
        }
    }
}
