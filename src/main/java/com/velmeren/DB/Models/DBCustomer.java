/*
 * Customer records synced with the server, with the logic built on them: creating customers
 * locally or from a shipping contact, building display names, addresses and contact lines with
 * optional masking, and following family links. A child keeps both the parent's server id and its
 * mobileId, and family lookups match on either. The parent is looked up once and cached in memory,
 * while country, state, group and employee rows are fetched by id on every call. An unsaved-change
 * flag is raised by markAsUpdated and lowered by each save.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import java.sql.Date;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

@Table(name = "DBCustomer", id = "_id")
public class DBCustomer extends VersionedSyncableEntity {
    @Column public Integer companyId;
    /**
     * A parent link uses either or both of these; setParentCustomer fills both together.
     */
    @Column public Integer parentCustomerId;
    @Column public Long parentCustomerMobileId;
    @Column public String firstName;
    @Column public String lastName;
    @Column public String fullName;
    @Column public String email;
    @Column public String phone;
    @Column public String cellPhone;
    @Column public String address;
    @Column public String address2;
    @Column public String city;
    @Column public String zipPostal;
    @Column public Integer stateProvinceId;
    @Column public Integer countryId;
    @Column public Integer gender;
    @Column public Date dateOfBirth;
    @Column public String customerCode;
    @Column public String pinCode;
    @Column public String imageUrl;
    @Column public Integer contactPreferenceId;
    @Column public Integer customerTypeId;
    @Column public Integer groupId;
    @Column public Integer leadSourceId;
    @Column public Integer preferredServiceProviderId;
    /**
     * Overwritten with the house account's remaining amount whenever a house account is set.
     */
    @Column public double balance;
    @Column public double pendingStoreCredit;
    @Column public boolean isGuest;
    @Column public boolean isAdmin;
    @Column public boolean isServiceProvider;
    @Column public boolean hasAlerts;
    @Column public boolean isPayLaterEnabled;
    @Column public Integer houseAccountId;
    /**
     * JSON object text that maps custom field ids, as strings, to values; read and write it
     * through getCustomFieldsValues and setCustomFieldsValues.
     */
    @Column public String customFields;
    @Column public Date createdOn;

    /**
     * Stored in the gender column by id (1, 2 or 3), not by enum position; display names come from
     * localized strings.
     */
    public enum Gender {
        Male(1, R.string.gender_male), Female(2, R.string.gender_female), Other(3, R.string.gender_other);

        private final int mId;
        private final int mNameRes;

        Gender(int id, int nameRes) {
            mId = id;
            mNameRes = nameRes;
        }

        public int getId() {
            return mId;
        }

        public String getName() {
            return LocalizationManager.getString(mNameRes);
        }

        public static Gender fromId(Integer id) {
            for (Gender gender : values()) {
                // Checking id for null before the comparison keeps unboxing from throwing; a null
                // or unknown id falls through to return null.
                if (id != null && gender.mId == id) {
                    return gender;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    public enum BonusType {
        Loyalty(1), StoreCredit(2);

        private final int mId;

        BonusType(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * Shown in place of any non-empty value when masking is on.
     */
    private static final String MASK = "***";
    /**
     * Not a column, so it is never stored; a cache filled by getParentCustomer or
     * setParentCustomer.
     */
    private DBCustomer mParentCustomer;
    /**
     * Raised by markAsUpdated and cleared at the start of saveWithoutRelations; isInModifiedState
     * reads it.
     */
    private boolean mIsModified;

    /**
     * Builds an unsaved customer for the session's current company, stamped with the current time
     * and marked as inserted; the caller must save it.
     */
    public static DBCustomer createNew() {
        DBCustomer customer = new DBCustomer();
        customer.companyId = UserSession.getInstance().getCurrentCompanyId();
        customer.createdOn = DateUtil.sqlNow();
        customer.markAsInserted();
        return customer;
    }

    /** The customer an answer brings; one changed here and not yet put to the server keeps its change. */
    public static <T extends SyncableEntity> T replaceFromJSON(Class<T> type, JSONObject json)
            throws InstantiationException, IllegalAccessException, ParseException {
        return replaceFromJSON(type, json, false, true);
    }

    public static DBCustomer getGuestCustomer() {
        // The first non-deleted guest row, or null if there is none.
        return new Select().from(DBCustomer.class).where("isGuest = 1 AND isDeleted = 0").executeSingle();
    }

    public static DBCustomer findByCellPhone(String cellPhone) {
        // A null or empty number returns null without querying, so it never matches customers who
        // have no cell phone.
        if (TextUtils.isEmpty(cellPhone)) {
            return null;
        }
        // Exact match only; guests and deleted rows are skipped, and the first row wins if several
        // share the number.
        return new Select().from(DBCustomer.class)
                .where("cellPhone = ? AND isDeleted = 0 AND isGuest = 0", cellPhone)
                .executeSingle();
    }

    /** The order's customer with the shipping contact filled in where it has none, or a new one for the shipping contact. */
    public static DBCustomer createOrUpdateFromShippingInfo(DBCustomer customer, Shipping.Info shippingInfo) {
        // && binds tighter than ||, so this returns null when there is no shipping info or when it
        // has neither a first nor a last name.
        if (shippingInfo == null || TextUtils.isEmpty(shippingInfo.firstName) && TextUtils.isEmpty(shippingInfo.lastName)) {
            return null;
        }
        // A null, guest or deleted customer is replaced by a new one, so the shipping contact
        // never lands on the guest record.
        DBCustomer target = isValidCustomer(customer) ? customer : createNew();
        // Each group is filled only when the target lacks it: the names only if both are empty,
        // and the whole address block only if address is empty. Example: a customer with address
        // "1 Main St" keeps a blank city and zip, while one with no address gets all six fields
        // from shipping.
        if (TextUtils.isEmpty(target.firstName) && TextUtils.isEmpty(target.lastName)) {
            target.firstName = shippingInfo.firstName;
            target.lastName = shippingInfo.lastName;
            target.updateFullName();
        }
        if (TextUtils.isEmpty(target.cellPhone)) {
            target.cellPhone = shippingInfo.phone;
        }
        if (TextUtils.isEmpty(target.email)) {
            target.email = shippingInfo.email;
        }
        if (TextUtils.isEmpty(target.address)) {
            target.address = shippingInfo.address;
            target.address2 = shippingInfo.address2;
            target.city = shippingInfo.city;
            target.zipPostal = shippingInfo.zip;
            target.setState(shippingInfo.state);
            target.setCountry(shippingInfo.country);
        }
        // Saved on every call, even when nothing was filled in; markAsUpdated raises mIsModified
        // and the save right after clears it again.
        target.markAsUpdated();
        target.saveWithoutRelations();
        return target;
    }

    public static boolean isValidCustomer(DBCustomer customer) {
        return customer != null && !customer.isGuest && !customer.isDeleted;
    }

    public static boolean isValidSyncedCustomer(DBCustomer customer) {
        return isValidCustomer(customer) && customer.isSynced();
    }

    private static String mask(String value, boolean masked) {
        // Null or empty values pass through unchanged, so a masked blank stays blank.
        return masked && !TextUtils.isEmpty(value) ? MASK : value;
    }

    public void updateFullName() {
        // Joins the non-empty name parts with one space: "Ann" and null give "Ann", and both empty
        // give an empty string.
        fullName = TextUtils.join(" ", ListHelper.filter(Arrays.asList(firstName, lastName), new ListHelper.ItemDelegate<String, Boolean>() {
            @Override
            public Boolean getItem(String part) {
                return !TextUtils.isEmpty(part);
            }
        })).trim();
    }

    public String getFullName() {
        return getFullName(false);
    }

    public String getFullName(boolean masked) {
        return getFullName(masked, true);
    }

    public String getFullName(boolean masked, boolean withParentName) {
        // Falls back to the name parts when fullName is empty; a null first name and "Lee" give "
        // Lee", which is trimmed below to "Lee".
        String name = TextUtils.isEmpty(fullName) ? (firstName == null ? "" : firstName) + (lastName == null ? "" : " " + lastName) : fullName;
        // Masking needs a last name: "Ann" and "Lee" become "Ann L.", and with no last name the
        // unmasked name is kept.
        if (masked && !TextUtils.isEmpty(lastName)) {
            name = String.format("%s %s.", firstName == null ? "" : firstName, lastName.substring(0, 1));
        }
        DBCustomer parent = withParentName ? getParentCustomer() : null;
        // The parent is named without its own parent, so only one level shows, as in "Tim L. (Ann
        // L.)".
        return parent == null ? name.trim() : String.format("%s (%s)", name.trim(), parent.getFullName(masked, false));
    }

    public String getInitials() {
        String first = TextUtils.isEmpty(firstName) ? "" : firstName.substring(0, 1);
        String last = TextUtils.isEmpty(lastName) ? "" : lastName.substring(0, 1);
        // Uppercased in the device locale; empty when both names are blank.
        return (first + last).toUpperCase(Locale.getDefault());
    }

    public String getEmail(boolean masked) {
        return mask(email, masked);
    }

    public String getCellPhone(boolean masked) {
        return mask(cellPhone, masked);
    }

    public String getPhone(boolean masked) {
        return mask(phone, masked);
    }

    public String getContactInfo(boolean masked) {
        // Picks the first non-empty of cell phone, phone and email; when all are empty the email
        // value is returned as it is, possibly null.
        if (!TextUtils.isEmpty(cellPhone)) {
            return getCellPhone(masked);
        }
        if (!TextUtils.isEmpty(phone)) {
            return getPhone(masked);
        }
        return getEmail(masked);
    }

    public String getAddress() {
        List<String> parts = new ArrayList<>();
        for (String part : new String[]{address, address2, city}) {
            if (!TextUtils.isEmpty(part)) {
                parts.add(part);
            }
        }
        DBStateProvince state = getState();
        // The state abbreviation and zip share one part, which is trimmed and skipped when both
        // are missing. Example: "1 Main St", null, "Springfield", IL and "62701" give "1 Main St,
        // Springfield, IL 62701".
        String stateZip = ((state != null ? state.abbreviation : "") + " " + (zipPostal == null ? "" : zipPostal)).trim();
        if (!stateZip.isEmpty()) {
            parts.add(stateZip);
        }
        return TextUtils.join(", ", parts);
    }

    public Gender getGender() {
        return Gender.fromId(gender);
    }

    public DBCountry getCountry() {
        // These lookups query by id on every call, with nothing cached, and return null when the
        // id is null.
        return countryId == null ? null : findById(DBCountry.class, countryId);
    }

    public void setCountry(DBCountry country) {
        countryId = country == null ? null : country.id;
    }

    public DBStateProvince getState() {
        return stateProvinceId == null ? null : findById(DBStateProvince.class, stateProvinceId);
    }

    public void setState(DBStateProvince state) {
        stateProvinceId = state == null ? null : state.id;
    }

    public DBCustomerType getCustomerType() {
        return customerTypeId == null ? null : findById(DBCustomerType.class, customerTypeId);
    }

    public void setCustomerType(DBCustomerType type) {
        customerTypeId = type == null ? null : type.id;
    }

    public DBGroup getGroup() {
        return groupId == null ? null : findById(DBGroup.class, groupId);
    }

    /**
     * Lead sources are stored as DBGroup rows, the same type that getGroup returns.
     */
    public DBGroup getLeadSource() {
        return leadSourceId == null ? null : findById(DBGroup.class, leadSourceId);
    }

    public void setLeadSource(DBGroup group) {
        leadSourceId = group == null ? null : group.id;
    }

    public DBEmployee getPreferredServiceProvider() {
        return preferredServiceProviderId == null ? null : findById(DBEmployee.class, preferredServiceProviderId);
    }

    public void setPreferredServiceProvider(DBEmployee employee) {
        preferredServiceProviderId = employee == null ? null : employee.id;
    }

    public void setHouseAccount(DBGiftCard houseAccount) {
        houseAccountId = houseAccount == null ? null : houseAccount.id;
        // Setting a house account copies its remaining amount into balance; clearing it leaves
        // balance as it was.
        if (houseAccount != null) {
            balance = houseAccount.remainingAmount;
        }
    }

    @SuppressWarnings("unchecked")
    public Map<Integer, String> getCustomFieldsValues() {
        Map<Integer, String> values = new HashMap<>();
        // Keys are stored as strings and each is parsed back to an Integer, so a non-numeric key
        // makes Integer.valueOf throw NumberFormatException. Example: {"12":"Blue"} gives
        // {12=Blue}. An empty column or a null parse result gives an empty map.
        if (!TextUtils.isEmpty(customFields)) {
            Map<String, String> stored = JsonParser.fromJson(customFields, HashMap.class);
            if (stored != null) {
                for (Map.Entry<String, String> entry : stored.entrySet()) {
                    values.put(Integer.valueOf(entry.getKey()), entry.getValue());
                }
            }
        }
        return values;
    }

    public void setCustomFieldsValues(Map<Integer, String> values) {
        Map<String, String> stored = new HashMap<>();
        for (Map.Entry<Integer, String> entry : values.entrySet()) {
            stored.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        // Replaces the whole column; field ids become string keys so the text stays a JSON object.
        customFields = JsonParser.toJson(stored);
    }

    public double getPendingStoreCredit() {
        return pendingStoreCredit;
    }

    public boolean hasActiveMembership() {
        // Guests and deleted customers never count as members, whatever their membership rows say.
        return isValidCustomer(this) && DBMembershipInfo.existsActiveForCustomer(this, DBMembershipInfo.ProductType.Membership);
    }

    // region Family

    public boolean hasParent() {
        return parentCustomerId != null || parentCustomerMobileId != null;
    }

    public DBCustomer getParentCustomer() {
        // Loaded once and then reused; change the link through setParentCustomer, because setting
        // the id fields directly leaves an already loaded parent in place.
        if (mParentCustomer == null && hasParent()) {
            mParentCustomer = findByIdOrMobileId(DBCustomer.class, parentCustomerId, parentCustomerMobileId);
        }
        return mParentCustomer;
    }

    public void setParentCustomer(DBCustomer parent) {
        mParentCustomer = parent;
        // Both ids are copied so lookups by either will match, including getChildren on the
        // parent.
        parentCustomerId = parent == null ? null : parent.id;
        parentCustomerMobileId = parent == null ? null : parent.mobileId;
    }

    public DBCustomer getParentOrSelf() {
        DBCustomer parent = getParentCustomer();
        return parent != null ? parent : this;
    }

    public List<DBCustomer> getChildren() {
        From query = new Select().from(DBCustomer.class).where("isDeleted = 0");
        // With a server id, children linked by either id are found; without one, only mobileId
        // links are searched. Children sort by fullName ignoring case.
        if (id != null) {
            query.and("(parentCustomerMobileId = ? OR parentCustomerId = ?)", mobileId, id);
        } else {
            query.and("parentCustomerMobileId = ?", mobileId);
        }
        return query.orderBy("fullName COLLATE NOCASE").execute();
    }

    public boolean isRelativeOf(DBCustomer customer) {
        if (customer == null) {
            return false;
        }
        DBCustomer ownRoot = getParentOrSelf();
        DBCustomer otherRoot = customer.getParentOrSelf();
        // Two customers are related when their family roots match by mobileId or by a non-null
        // server id, so a parent and its child, or two siblings, both qualify.
        return Objects.equals(ownRoot.mobileId, otherRoot.mobileId)
                || (ownRoot.id != null && ownRoot.id.equals(otherRoot.id));
    }

    public List<DBCustomer> getFamilyMembers(boolean wholeFamily) {
        // Only one level is collected: the head first, then its direct children. With wholeFamily
        // a child starts from its parent, so siblings are included; without it a child gets just
        // itself plus its own children.
        DBCustomer head = wholeFamily ? getParentOrSelf() : this;
        List<DBCustomer> members = new ArrayList<>();
        members.add(head);
        members.addAll(head.getChildren());
        return members;
    }

    public List<Integer> getSyncedFamilyMembersIds(boolean wholeFamily) {
        List<Integer> ids = new ArrayList<>();
        for (DBCustomer member : getFamilyMembers(wholeFamily)) {
            // Members whose id fails isValidEntityId are left out.
            if (isValidEntityId(member.id)) {
                ids.add(member.id);
            }
        }
        return ids;
    }

    // endregion

    public boolean isInModifiedState() {
        // True after markAsUpdated until the next save, or while the inherited inserted or updated
        // flag is set.
        return mIsModified || isInserted || isUpdated;
    }

    @Override
    public void markAsUpdated() {
        super.markAsUpdated();
        mIsModified = true;
    }

    @Override
    protected void onPermanentIdAssigned(Integer permanentId) {
        super.onPermanentIdAssigned(permanentId);
        // Once the server id is known, walk-in check-ins that still point at this customer only by
        // mobileId get that id and are saved as updated.
        List<DBWalkInCustomer> checkIns = new Select().from(DBWalkInCustomer.class)
                .where("customerMobileId = ? AND customerId IS NULL", mobileId).execute();
        for (DBWalkInCustomer checkIn : checkIns) {
            checkIn.customerId = permanentId;
            checkIn.markAsUpdated();
            checkIn.saveWithoutRelations();
        }
    }

    @Override
    public boolean saveWithoutRelations() {
        // Cleared before the save runs, so the flag drops even if the save returns false.
        mIsModified = false;
        return super.saveWithoutRelations();
    }

    public Map<String, Object> toMapRepresentation(boolean withParent) {
        Map<String, Object> map = toMapRepresentation();
        DBCustomer parent = withParent ? getParentCustomer() : null;
        if (parent != null) {
            // The parent is nested under "parentCustomer" as its own plain map, without its own
            // parent.
            map.put("parentCustomer", parent.toMapRepresentation());
        }
        return map;
    }

    @Override
    public String toString() {
        // Uses the masked name without the parent, so the text shows "Ann L." rather than the full
        // name.
        return String.format("%s:%s", super.toString(), getFullName(true, false));
    }
}
