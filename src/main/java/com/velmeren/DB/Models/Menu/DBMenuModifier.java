/*
 * Defines the persisted menu modifier and the helpers that load modifiers which are currently
 * sellable. Both getMenuModifiers overloads build ActiveAndroid queries that drop deleted,
 * not-for-sale and out-of-window rows. The single-set overload orders by displayOrder and name.
 * The list overload orders by set first, then modifier. Modifiers are turned into the lighter
 * ModifierItem, either from a menu row or from a saved order-line modifier. ModifierItem also
 * works out a modifier's price against a base price. The popup/embedded layout choice is kept in
 * Settings and can be overridden by device and item conditions.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.sql.Date;
import java.util.Calendar;
import java.util.List;

@Table(id = "_id", name = "DBMenuModifier")
public class DBMenuModifier extends SyncableEntity {

    /**
     * Settings key holding the LayoutMode id; setLayoutMode writes it and getLayoutMode reads it
     * back through LayoutMode.fromId.
     */
    private static final String MODIFIERS_LAYOUT_MODE = "MODIFIERS_LAYOUT_MODE";

    public DBMenuModifierSet.Type modifierSetType;

    @Column
    public boolean selectedByDefault;

    @Column
    public boolean enableQuantitySelection = false;

    @Column
    public String modifierName;

    @Column
    public String modifierCode;

    @Column
    public String kitchenName;

    @Column
    public String onlineOrderName;

    @Column(index = true)
    public Integer modifierSetId;

    @Column(index = true)
    public boolean isNotForSale = false;

    @Column
    public boolean requireModifierOption = false;

    @Column(index = true)
    public Integer modifierOptionId;

    @Column(index = true)
    public Date availableStartDate;

    @Column(index = true)
    public Date availableEndDate;

    @Column
    public Integer companyId;

    public String modifierOptionName;
    public String modifierOptionValues;
    public String modifierOptionValue;

    @Column
    public Integer priceType;

    @Column
    public Double price;

    @Column
    public int defaultSelectedQuantity;

    @Column
    public Integer buttonColor;

    @Column
    public Integer displayOrder;

    /**
     * In-memory only; it is copied into ModifierItem by toModifierItem.
     */
    public Integer pizzaSide;

    /**
     * In-memory default of 1, which ModifierItem(DBMenuModifier) copies as the item's quantity.
     */
    public Integer quantity = 1;

    public static LayoutMode getLayoutMode() {
        return LayoutMode.fromId(Settings.getInt(MODIFIERS_LAYOUT_MODE));
    }

    /**
     * The configured mode applies only on a tablet, when there is no current company or its scale
     * is off, and when the item is null or its units are not a measurement. Example: a phone
     * always gets Embedded whatever is stored.
     */
    public static LayoutMode getSuitableLayoutMode(DBOrderItem item) {
        DBCompany company = DBCompany.currentCompany();
        boolean allowConfiguredMode = ICDevice.isTablet()
                && (company == null || !company.isScaleEnabled())
                && (item == null || !item.getUnits().isMeasurement());

        return allowConfiguredMode ? getLayoutMode() : LayoutMode.Embedded;
    }

    public static void setLayoutMode(LayoutMode mode) {
        Settings.putInt(MODIFIERS_LAYOUT_MODE, mode.getLayoutModeId());
    }

    public static List<DBMenuModifier> getMenuModifiers(Integer modifierSetId) {
        // The current time in epoch milliseconds is put straight into the SQL text, so the date
        // columns are compared as millisecond values. The start bound is inclusive and the end
        // bound exclusive.
        String currentDateTime = String.valueOf(Calendar.getInstance().getTimeInMillis());
        return new Select()
                .from(DBMenuModifier.class)
                .where("modifierSetId == ? and isDeleted == 0", modifierSetId)
                .and("isNotForSale = 0")
                .and("(availableStartDate IS NULL OR availableStartDate <= " + currentDateTime + ")")
                .and("(availableEndDate IS NULL OR availableEndDate > " + currentDateTime + ")")
                .orderBy("displayOrder, modifierName")
                .execute();
    }

    public static List<DBMenuModifier> getMenuModifiers(List<DBMenuModifierSet.ModifierSetItem> modifierSets) {

        final String currentDateTime = String.valueOf(Calendar.getInstance().getTimeInMillis());
        // Turns the set items into a plain id list for the IN clause; ids 4 and 7 become "4, 7".
        String modifierSetIds = ListHelper.join(modifierSets, ", ", new ListHelper.ItemDelegate<DBMenuModifierSet.ModifierSetItem, Object>() {
            @Override
            public Object getItem(DBMenuModifierSet.ModifierSetItem item) {
                return item.id;
            }
        });

        // The join onto DBMenuModifierSet exists so results can be sorted by the set's
        // displayOrder and name, which keeps each set's modifiers together in set order.
        return new Select()
                .from(DBMenuModifier.class)
                .innerJoin(DBMenuModifierSet.class).on("DBMenuModifier.modifierSetId = DBMenuModifierSet.id")
                .where("DBMenuModifier.isDeleted == 0")
                .and("DBMenuModifier.modifierSetId in (" + modifierSetIds + ")")
                .and("DBMenuModifier.isNotForSale = 0")
                .and("(DBMenuModifier.availableStartDate IS NULL OR DBMenuModifier.availableStartDate <= " + currentDateTime + ")")
                .and("(DBMenuModifier.availableEndDate IS NULL OR DBMenuModifier.availableEndDate > " + currentDateTime + ")")
                .orderBy("DBMenuModifierSet.displayOrder, DBMenuModifierSet.modifierSetName, DBMenuModifier.displayOrder, DBMenuModifier.modifierName")
                .execute();
    }

    public ModifierItem toModifierItem() {
        return new ModifierItem(this);
    }

    public enum LayoutMode {
        Popup(0, R.string.setting_modifiers_layout_mode_popup),
        Embedded(1, R.string.setting_modifiers_layout_mode_embedded);

        private int mLayoutModeId;
        private int mPrompt;
        public int getLayoutModeId() { return mLayoutModeId; }

        LayoutMode(int modeId, int prompt) {
            mLayoutModeId = modeId;
            mPrompt = prompt;
        }

        /**
         * A null id, or one matching no constant, falls back to Popup.
         */
        public static LayoutMode fromId(Integer id) {
            for (LayoutMode mode : LayoutMode.values()) {
                if (id != null && id.equals(mode.getLayoutModeId())) {
                    return mode;
                }
            }
            return Popup;
        }

        @Override
        public String toString() {
            // Returns the localized prompt for the mode rather than the constant's name.
            return LocalizationManager.getString(mPrompt);
        }
    }

    /**
     * Lightweight copy of a modifier used once it is chosen. It can be built from a menu row or
     * from a modifier already saved on an order item.
     */
    public static class ModifierItem {
        public Integer id;
        public Integer _id;
        public Integer modifierSetId;
        public String modifierName;
        public String modifierCode;
        public String modifierKitchenName;
        public Boolean enableQuantitySelection;
        public Integer displayOrder;
        public Integer priceType;
        public Double price;
        public Integer quantity;
        public Integer modifierOptionId;
        public String modifierOptionValue;
        public Integer pizzaSide;
        public Double calculatedPrice;

        public ModifierItem() {

        }

        public ModifierItem(DBMenuModifier modifier) {
            // Both id and _id get the modifier's id; hashCode and equals depend on _id.
            this._id = id = modifier.id;
            modifierSetId = modifier.modifierSetId;
            modifierName = modifier.modifierName;
            modifierCode = modifier.modifierCode;
            modifierKitchenName = modifier.kitchenName;
            enableQuantitySelection = modifier.enableQuantitySelection;
            displayOrder = modifier.displayOrder;
            priceType = modifier.priceType;
            price = modifier.price;
            quantity = modifier.quantity;
            modifierOptionId = modifier.modifierOptionId;
            modifierOptionValue = modifier.modifierOptionValue;
            pizzaSide = modifier.pizzaSide;
        }

        public ModifierItem(DBOrderItemMenuModifier modifier) {
            this._id = id = modifier.modifierId;
            modifierSetId = modifier.modifierSetId;
            modifierName = modifier.modifierName;
            modifierCode = modifier.modifierCode;
            priceType = modifier.priceType;
            // price keeps the configured amount (priceAmount), while calculatedPrice keeps the
            // price already stored on the order line.
            price = modifier.priceAmount;
            calculatedPrice = modifier.price;
            // quantity is copied as an int, so any fractional part is dropped.
            quantity = modifier.quantity.intValue();
            modifierOptionId = modifier.modifierOptionId;
            modifierOptionValue = modifier.modifierOptionValue;
            pizzaSide = modifier.pizzaSide;

            // take the remaining fields from the current menu modifier, if it still exists
            DBMenuModifier menuModifier = DBMenuModifier.findById(DBMenuModifier.class, id);
            if (menuModifier != null) {
                modifierKitchenName = menuModifier.kitchenName;
                enableQuantitySelection = menuModifier.enableQuantitySelection;
                displayOrder = menuModifier.displayOrder;
            }
        }

        /**
         * Items compare equal when their _id values match, so two items for the same modifier
         * count as one in hash-based collections.
         */
        @Override
        public int hashCode() {
            return _id;
        }

        @Override
        public boolean equals(Object object) {
            if (object == null) return false;
            return this.hashCode() == object.hashCode();
        }

        /**
         * priceType 2 treats price as a percentage of basePrice. For example, base 12.00 with
         * price 25 gives 12.00 * 25 / 100 = 3.00, passed through Money.roundToCents. Any other
         * type returns price unchanged.
         */
        public Double getPrice(double basePrice) {
            if (this.priceType.intValue() == 2) {

                return Money.roundToCents(basePrice * this.price / 100.0); // use price percentage to calculate
            } else {
                return price; // use fixed price
            }
        }
    }
}
