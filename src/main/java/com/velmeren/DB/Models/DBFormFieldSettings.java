/*
 * Models the settings of one form field: its label, input type, whether it is shown or mandatory,
 * which form it belongs to, and a JSON string of extra settings. Option fields keep their choices
 * under a "Values" object in additionalSettings. getListValues parses that object into an
 * integer-keyed map, and getOptionValueLabel uses the map to turn a stored index into a label.
 * Static queries pick a field by descriptor id, list a form's visible custom fields by excluding
 * built-in descriptor ids, and build the sub-contact title. The enums tie built-in customer,
 * employee and product fields to descriptor ids, and customer fields also to bit masks.
 */
package com.velmeren.DB.Models;

import android.provider.BaseColumns;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "DBFormFieldSettings", id = BaseColumns._ID)
public class DBFormFieldSettings extends SyncableEntity {
    /**
     * Form codes stored in the entity column and passed as type to the static queries.
     */
    public static final int CUSTOMER_FORM = 0;
    public static final int EMPLOYEE_FORM = 1;
    public static final int PRODUCT_FORM = 2;
    public static final int SUB_CONTACT_FORM = 3;
    public static final int WALK_IN_CUSTOMER_FORM = 4;

    public static final int ALL_FIELDS = Integer.MAX_VALUE;

    public static final int NAMES = 3;
    public static final int NAMES_BALANCE_REWARD = 99;

    public static final String REQUIRED_FIELDS = "required_fields";
    public static final String VISIBLE_FIELDS = "visibility_fields";

    /**
     * Source retention only, so the annotation leaves no trace at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface InputType {}

    public static final int INPUT_TYPE_TEXT = 1;
    public static final int INPUT_TYPE_SWITCH = 2;
    public static final int INPUT_TYPE_OPTION = 3;

    @Column
    public Integer inputType;

    @Column
    public String name;

    @Column
    public String additionalSettings;

    @Column
    public Integer fieldSettingDescriptorId;

    @Column
    public boolean show;

    @Column
    public boolean isMandatory;

    @Column
    public Integer companyId;

    @Column
    public Integer entity;

    public Map<Integer, String> getListValues() {
        // A null string, invalid JSON or a missing "Values" object all give null rather than an
        // empty map; an empty "Values" object gives an empty map.
        if (additionalSettings == null) return null;
        try {
            JSONObject additionalSettingsJson = new JSONObject(additionalSettings);
            JSONObject valuesJson = additionalSettingsJson.optJSONObject("Values");
            if (valuesJson == null){
                return null;
            }

            Map<Integer, String> values = new HashMap<>();
            Iterator<String> keys = valuesJson.keys();
            // Non-integer keys are skipped one at a time without dropping the rest; e.g.
            // {"1":"Red","x":"Blue","2":"Green"} yields {1=Red, 2=Green}.
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    String value = valuesJson.optString(key);
                    Integer intKey = Integer.valueOf(key);
                    if (value != null) {
                        values.put(intKey, value);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            return values;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getOptionValueLabel(String value) {
        // Returns null unless the field is an option field and the value parses as an integer
        // found in the map; e.g. value "2" with Values {"2":"Green"} gives "Green", while "abc"
        // gives null.
        if (value == null || inputType == null || inputType != INPUT_TYPE_OPTION) return null;
        Map<Integer, String> optionValues = getListValues();
        if (optionValues == null) return null;
        try {
            Integer index = Integer.valueOf(value);
            return optionValues.get(index);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static DBFormFieldSettings findCustomerFieldByDescriptorId(int fieldSettingDescriptorId, int type) {
        List<DBFormFieldSettings> formFields =
                new Select().from(DBFormFieldSettings.class).where("isDeleted = 0")
                        .and("entity = ?", type).and("fieldSettingDescriptorId = ?", fieldSettingDescriptorId)
                        .execute();
        if (formFields.isEmpty()) {
            return null;
        }
        // When several rows share the descriptor id, the first row with a non-null companyId is
        // preferred; otherwise the first row returned is used.
        if (formFields.size() > 1) {
            for (DBFormFieldSettings field : formFields) {
                if (field.companyId != null) {
                    return field;
                }
            }
        }
        return formFields.get(0);
    }

    public static List<DBFormFieldSettings> getVisibleCustomFields(final int type) {
        // Built-in customer descriptor ids are excluded so only custom fields remain. Entries with
        // bit mask -1 are excluded by their raw id. The rest are excluded by id plus type * 100:
        // FirstName (1) on EMPLOYEE_FORM becomes 101, and CustomerCode (3) on PRODUCT_FORM becomes
        // 203.
        String whereClause = String.format("isDeleted = 0 AND show = 1 and fieldSettingDescriptorId not in (%s)",
                ListHelper.join(Arrays.asList(CustomerFormField.values()),
                        new ListHelper.ItemDelegate<CustomerFormField, Object>() {
                            @Override
                            public Object getItem(CustomerFormField item) {
                                return item.getBitMask() == -1 ?
                                        item.getDescriptorId() :
                                        Integer.toString(item.getDescriptorId() + type * 100);
                            }
                        }));

        return new Select()
                .from(DBFormFieldSettings.class)
                .where(whereClause)
                .and("entity = ?", type)
                .execute();
    }

    public static String getSubContactsTitle() {
        // No entity or companyId filter, so the sub-contact field is looked up across all forms
        // and companies, and executeSingle takes one row.
        DBFormFieldSettings field = new Select()
                .from(DBFormFieldSettings.class)
                .where("isDeleted = 0 AND fieldSettingDescriptorId = ?", CustomerFormField.SubContacts.getDescriptorId())
                .executeSingle();
        String defaultSubContactLabel = LocalizationManager.getString(R.string.sub_contact);
        // A missing field or an empty name falls back to the localized default; the chosen label
        // is lowercased before it goes into the title string.
        String subContactLabel = field != null && !TextUtils.isEmpty(field.name) ? field.name : defaultSubContactLabel;
        return LocalizationManager.getString(R.string.add_sub_contact_title, subContactLabel.toLowerCase());
    }

    /**
     * Each built-in customer field carries a descriptor id and a bit mask; entries with -1 have no
     * bit of their own.
     */
    public enum CustomerFormField {
        FirstName(1, 1),
        LastName(2, 2),
        CustomerCode(3, 0x00040000),
        DateOfBirth(4, 0x00000400),
        Gender(5, 0x00000800),
        LeadSource(6, 0x00000080),
        WorkPhone(7, 0x00000008),
        CellPhone(8, 0x00000004),
        Email(9, 0x00000010),
        Address(10, 0x00001000),
        Address2(11, 0x00002000),
        City(12, 0x00004000),
        Zip(13, 0x00008000),
        Country(14, 0x00010000),
        State(15, 0x00020000),
        ContactPreference(16, 0x00000100),
        PreferredProvider(17, 0x00000200),
        Receipts(18, -1),
        Notes(19, -1),
        Appointments(20, -1),
        SubContacts(21, -1),
        PriceList(220, -1)
        ;

        private int fieldSettingsDescriptorId;
        private int fieldBitMask;

        public int getDescriptorId() {
            return fieldSettingsDescriptorId;
        }
        public int getBitMask() { return fieldBitMask; }

        CustomerFormField(int fieldSettingsDescriptorId, int fieldBitMask) {
            this.fieldSettingsDescriptorId = fieldSettingsDescriptorId;
            this.fieldBitMask = fieldBitMask;
        }

        public static CustomerFormField fromDescriptorId(int descriptorId) {
            for (CustomerFormField field: values()) {
                if (field.getDescriptorId() == descriptorId) {
                    return field;
                }
            }
            return null;
        }

        /**
         * Returns the first field with exactly this mask, or null. Passing -1 returns Receipts,
         * the first entry with that mask. A mask with several bits set, such as 3, matches
         * nothing.
         */
        public static CustomerFormField fromBitMask(int bitMask) {
            for (CustomerFormField field: values()) {
                if (field.getBitMask() == bitMask) {
                    return field;
                }
            }
            return null;
        }
    }

    /**
     * Employee descriptor ids sit in the 100s; where a customer field has the same name, such as
     * WorkPhone 7 and 107, the employee id is the customer id plus EMPLOYEE_FORM * 100.
     */
    public enum EmployeeFieldsName {
        FirstName(101),
        LastName(102),
        EmployeeCode(103),
        DateOfBirth(104),
        TitlePosition(105),
        PayRate(106),
        WorkPhone(107),
        CellPhone(108),
        Email(109),
        Address(110),
        Address2(111),
        City(112),
        Zip(113),
        Country(114),
        State(115),
        PinCode(116),
        Password(117),
        AssignedLocations(120),
        AccessPermission(121),
        BookingGroup(122);

        private int fieldSettingsDescriptorId;

        public int getDescriptorId() {
            return fieldSettingsDescriptorId;
        }

        EmployeeFieldsName(int fieldSettingsDescriptorId) {
            this.fieldSettingsDescriptorId = fieldSettingsDescriptorId;
        }
    }

    /**
     * Product descriptor ids sit in the 200s, the range that the PRODUCT_FORM offset in
     * getVisibleCustomFields produces.
     */
    public enum ProductFieldsName {
        Name(201),
        SKU(202),
        Code(203),
        Category(204),
        Vendor(205),
        TaxCategory(206),
        AllowPriceOverride(207),
        RentalOrMembership(208),
        PayByMembership(209),
        ShortDescription(210),
        Description(211),
        Keywords(212),
        Tags(213),
        BinAisleNumber(214),
        NotForSale(215),
        AllowNegativeQuantityInStorePickup(216),
        IsCustomerFavorite(217),
        NeedsPreparation(218),
        SellOnline(219);

        private int fieldSettingsDescriptorId;

        public int getDescriptorId() {
            return fieldSettingsDescriptorId;
        }

        ProductFieldsName(int fieldSettingsDescriptorId) {
            this.fieldSettingsDescriptorId = fieldSettingsDescriptorId;
        }
    }
}
