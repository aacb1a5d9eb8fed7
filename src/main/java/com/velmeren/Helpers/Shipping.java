/*
 * Models how an order is handed over and tracked: the kind of handover (Type), its progress
 * (Status), the kind of delivery address, the delivery service, and the recipient details (Info).
 * Each enum maps to and from a stored integer id. Status transitions and labels depend on the
 * Type, so callers pass the order's Type into the Status methods. Info is filled from a customer
 * record or a JSON string, trimmed for the chosen Type with updateForType, and checked with
 * validate. It is written back to JSON by toString, using the same keys it reads.
 */
package com.velmeren.Helpers;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class Shipping {
    private Shipping() { }

    /**
     * Kinds of handover, each with a stored id and a display title that toString returns.
     */
    public enum Type {
        None(0, "None"),
        StorePickup(1, "Store pickup"),
        Ship(2, "Ship"),
        Deliver(3, "Deliver"),
        /**
         * RequireAtCheckout is neither preparable nor shippable, and getForCompany never offers
         * it.
         */
        RequireAtCheckout(4, "Require at checkout");

        public final int id;
        private final String mTitle;

        Type(int id, String title) {
            this.id = id;
            mTitle = title;
        }

        /**
         * Kinds that involve fulfilling the order: every kind except None and RequireAtCheckout.
         */
        public boolean isPreparable() {
            return this == StorePickup || this == Ship || this == Deliver;
        }

        /**
         * Kinds that need an address; store pickup does not.
         */
        public boolean isShippable() {
            return this == Ship || this == Deliver;
        }

        /**
         * A null or unknown id gives None, so an unrecognised stored value reads as no handover.
         */
        public static Type withId(Integer id) {
            if (id != null) {
                for (Type type : values()) {
                    if (type.id == id) {
                        return type;
                    }
                }
            }
            return None;
        }

        public static Type fromOrderType(DBOrderType orderType) {
            // A null order type means no handover; otherwise the order type supplies the kind.
            return orderType == null ? None : orderType.getShippingOption();
        }

        /**
         * None is always offered first. The other kinds follow in a fixed order as the current
         * company enables them. Without a company, only None is offered.
         */
        public static List<Type> getForCompany() {
            List<Type> types = new ArrayList<>();
            types.add(None);
            DBCompany company = DBCompany.currentCompany();
            if (company == null) {
                return types;
            }
            if (company.enableStorePickup) {
                types.add(StorePickup);
            }
            if (company.enableShipping) {
                types.add(Ship);
            }
            if (company.enableDelivery) {
                types.add(Deliver);
            }
            return types;
        }

        @Override
        public String toString() {
            return mTitle;
        }
    }

    /**
     * Progress of a handover, stored by id; several of its labels change with the Type.
     */
    public enum Status {
        ShippingNotRequired(0),
        NotYetShipped(1),
        Shipped(2),
        Delivered(3),
        Canceled(4),
        Undeliverable(5);

        private final int mId;

        Status(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /** Still to be handed over: not yet sent, or sent and not yet arrived. */
        public boolean isAwaitingFulfillment(Type type) {
            // For example, NotYetShipped with StorePickup is awaiting, but Shipped with
            // StorePickup is not, because getNext never moves a pickup to Shipped. No status
            // counts as awaiting for None, RequireAtCheckout or a null type.
            return type != null && type.isPreparable()
                    && (this == NotYetShipped || (this == Shipped && type.isShippable()));
        }

        /** The step after this one: picked-up orders go straight to delivered. */
        public Status getNext(Type type) {
            // NotYetShipped moves to Shipped for Ship and Deliver, and straight to Delivered for
            // StorePickup, None or a null type.
            if (this == NotYetShipped) {
                return type != null && type.isShippable() ? Shipped : Delivered;
            }
            // Shipped always moves to Delivered. Every other status, including Delivered, Canceled
            // and ShippingNotRequired, returns itself and so never advances.
            return this == Shipped ? Delivered : this;
        }

        /** What the user does to reach this status. */
        public String getActionName(Type type) {
            switch (this) {
                case Shipped:
                    // For Deliver, the shipped step means sending the order out, so the action
                    // reads "Out for delivery".
                    return type == Type.Deliver ? "Out for delivery" : "Mark as shipped";
                case Delivered:
                    return type == Type.StorePickup ? "Mark as picked up" : "Mark as delivered";
                case Canceled:
                    return "Cancel";
                default:
                    // Statuses without their own action wording reuse their status label.
                    return toString(type);
            }
        }

        public String toString(Type type) {
            switch (this) {
                case NotYetShipped:
                    // The same status is worded for the handover kind; a pickup that has not
                    // happened yet reads "Awaiting pickup".
                    return type == Type.StorePickup ? "Awaiting pickup" : "Not yet shipped";
                case Shipped:
                    return type == Type.Deliver ? "Out for delivery" : "Shipped";
                case Delivered:
                    return type == Type.StorePickup ? "Picked up" : "Delivered";
                case Canceled:
                    return "Canceled";
                case Undeliverable:
                    return "Undeliverable";
                default:
                    // Reached only by ShippingNotRequired, the one status without a case of its
                    // own.
                    return "Shipping not required";
            }
        }

        public static Status withId(Integer id) {
            if (id != null) {
                for (Status status : values()) {
                    if (status.mId == id) {
                        return status;
                    }
                }
            }
            // A null or unknown id gives ShippingNotRequired.
            return ShippingNotRequired;
        }
    }

    /**
     * Whether the delivery address is residential or a business, with ids 0 and 1.
     */
    public enum DeliveryType {
        Residential(0, "Residential"),
        Business(1, "Business");

        private final int mId;
        private final String mTitle;

        DeliveryType(int id, String title) {
            mId = id;
            mTitle = title;
        }

        static DeliveryType withId(int id) {
            // Any id other than Business's gives Residential, including the 0 that optInt returns
            // for a missing JSON key.
            return id == Business.mId ? Business : Residential;
        }

        @Override
        public String toString() {
            return mTitle;
        }
    }

    /**
     * External delivery services by stored id. The ids start at 1, so 0 matches none of them.
     */
    public enum DeliveryProvider {
        Lineten(1),
        Postmates(2),
        Deliverect(3);

        private final int mId;

        DeliveryProvider(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        public static DeliveryProvider withId(Integer id) {
            if (id != null) {
                for (DeliveryProvider provider : values()) {
                    if (provider.mId == id) {
                        return provider;
                    }
                }
            }
            // Unlike the other enums here, an unknown or null id gives null and not a default, so
            // callers must check for null.
            return null;
        }
    }

    /**
     * Recipient, address and contact details of a handover, plus its dates. The fields are public
     * and set directly by callers.
     */
    public static class Info {
        private static final String DELIVERY_TYPE_KEY = "deliveryType";
        private static final String BUSINESS_NAME_KEY = "businessName";
        private static final String FIRST_NAME_KEY = "firstName";
        private static final String LAST_NAME_KEY = "lastName";
        private static final String ADDRESS_KEY = "address";
        private static final String ADDRESS2_KEY = "address2";
        private static final String CITY_KEY = "city";
        private static final String ZIP_KEY = "zip";
        private static final String COUNTRY_ID_KEY = "countryId";
        private static final String STATE_ID_KEY = "stateProvinceId";
        private static final String PHONE_KEY = "phone";
        private static final String EMAIL_KEY = "email";
        private static final String ESTIMATED_TIME_KEY = "estimatedTimeSeconds";
        private static final String ESTIMATED_DISTANCE_KEY = "estimatedDistanceMeters";

        public DeliveryType deliveryType;
        public String businessName;
        public String firstName;
        public String lastName;
        public String address;
        public String address2;
        public String city;
        public String zip;
        public DBCountry country;
        public DBStateProvince state;
        public String phone;
        public String email;
        /**
         * Null means no estimate, and toString then leaves the key out of the JSON.
         */
        public Integer estimatedTimeSeconds;
        public Integer estimatedDistanceMeters;
        public Date date;
        public Date processingStartDate;
        public Date processingEndDate;

        public Info() { }

        /**
         * The dates are kept even without a customer. The customer supplies names, address and
         * contact details, while the delivery type and business name stay null.
         */
        public Info(DBCustomer customer, Date date, Date processingStartDate, Date processingEndDate) {
            this.date = date;
            this.processingStartDate = processingStartDate;
            this.processingEndDate = processingEndDate;
            if (customer == null) {
                return;
            }
            firstName = customer.firstName;
            lastName = customer.lastName;
            address = customer.address;
            address2 = customer.address2;
            city = customer.city;
            zip = customer.zipPostal;
            // The cell phone is preferred; the other phone is used only when the cell phone is
            // null or empty.
            phone = TextUtils.isEmpty(customer.cellPhone) ? customer.phone : customer.cellPhone;
            email = customer.email;
            // The customer gives only a state id, so the country is taken from that state.
            setStateAndCountry(customer.stateProvinceId, null);
        }

        public Info(String json, Date date, Date processingStartDate, Date processingEndDate) {
            this.date = date;
            this.processingStartDate = processingStartDate;
            this.processingEndDate = processingEndDate;
            // Null or empty JSON leaves every detail null but keeps the dates.
            if (TextUtils.isEmpty(json)) {
                return;
            }
            try {
                JSONObject object = new JSONObject(json);
                // optInt gives 0 for a missing key, and withId maps 0 to Residential, so
                // deliveryType is never null after a parse that succeeds.
                deliveryType = DeliveryType.withId(object.optInt(DELIVERY_TYPE_KEY));
                businessName = optString(object, BUSINESS_NAME_KEY);
                firstName = optString(object, FIRST_NAME_KEY);
                lastName = optString(object, LAST_NAME_KEY);
                address = optString(object, ADDRESS_KEY);
                address2 = optString(object, ADDRESS2_KEY);
                city = optString(object, CITY_KEY);
                zip = optString(object, ZIP_KEY);
                phone = optString(object, PHONE_KEY);
                email = optString(object, EMAIL_KEY);
                // The has() check keeps a missing key as null; optInt alone would turn it into 0.
                estimatedTimeSeconds = object.has(ESTIMATED_TIME_KEY) ? object.optInt(ESTIMATED_TIME_KEY) : null;
                estimatedDistanceMeters = object.has(ESTIMATED_DISTANCE_KEY) ? object.optInt(ESTIMATED_DISTANCE_KEY) : null;
                // An explicit country id wins over the state's own country.
                setStateAndCountry(object.has(STATE_ID_KEY) ? object.optInt(STATE_ID_KEY) : null,
                        object.has(COUNTRY_ID_KEY) ? object.optInt(COUNTRY_ID_KEY) : null);
            } catch (JSONException e) {
                // Malformed JSON throws in the JSONObject constructor before any field is set, so
                // all details stay null and only the dates are kept.
                LogManager.log(e);
            }
        }

        private static String optString(JSONObject object, String key) {
            // isNull is true both for a missing key and for a JSON null, so either case gives null
            // instead of "" or the text "null".
            return object.isNull(key) ? null : object.optString(key);
        }

        private void setStateAndCountry(Integer stateId, Integer countryId) {
            if (stateId != null) {
                // The lookup may find nothing; state then stays null, and no country can be taken
                // from it.
                state = SyncableEntity.findById(DBStateProvince.class, stateId);
                if (countryId == null && state != null) {
                    countryId = state.countryId;
                }
            }
            if (countryId != null) {
                country = SyncableEntity.findById(DBCountry.class, countryId);
            }
        }

        public boolean hasFullAddress() {
            // address2, state and country are not required for a full address.
            return !TextUtils.isEmpty(address) && !TextUtils.isEmpty(city) && !TextUtils.isEmpty(zip);
        }

        public boolean validate(Type type) {
            // Kinds without fulfilment need nothing. Preparable kinds need a date, and shippable
            // kinds also need an address, city and zip. For example, StorePickup with a date but
            // no address is valid.
            if (type == null || !type.isPreparable()) {
                return true;
            }
            if (date == null) {
                return false;
            }
            return !type.isShippable() || hasFullAddress();
        }

        /** Drops the address parts that the given way of handing over doesn't use. */
        public void updateForType(Type type) {
            // Shippable kinds keep every detail. Any other kind, including null, keeps only the
            // names, phone, email and dates.
            if (type != null && type.isShippable()) {
                return;
            }
            deliveryType = null;
            businessName = null;
            address = null;
            address2 = null;
            city = null;
            zip = null;
            country = null;
            state = null;
            estimatedTimeSeconds = null;
            estimatedDistanceMeters = null;
        }

        @Override
        public String toString() {
            // Writes the keys that the JSON constructor reads, with country and state stored as
            // ids. putOpt skips null values, and empty strings are turned into null first, so both
            // read back as null. The dates are not part of the JSON.
            JSONObject object = new JSONObject();
            try {
                if (deliveryType != null) {
                    // Written only when set, so a null type reads back as Residential.
                    object.put(DELIVERY_TYPE_KEY, deliveryType.mId);
                }
                object.putOpt(BUSINESS_NAME_KEY, emptyToNull(businessName));
                object.putOpt(FIRST_NAME_KEY, emptyToNull(firstName));
                object.putOpt(LAST_NAME_KEY, emptyToNull(lastName));
                object.putOpt(ADDRESS_KEY, emptyToNull(address));
                object.putOpt(ADDRESS2_KEY, emptyToNull(address2));
                object.putOpt(CITY_KEY, emptyToNull(city));
                object.putOpt(ZIP_KEY, emptyToNull(zip));
                object.putOpt(COUNTRY_ID_KEY, country == null ? null : country.id);
                object.putOpt(STATE_ID_KEY, state == null ? null : state.id);
                object.putOpt(PHONE_KEY, emptyToNull(phone));
                object.putOpt(EMAIL_KEY, emptyToNull(email));
                object.putOpt(ESTIMATED_TIME_KEY, estimatedTimeSeconds);
                object.putOpt(ESTIMATED_DISTANCE_KEY, estimatedDistanceMeters);
            } catch (JSONException e) {
                LogManager.log(e);
            }
            return object.toString();
        }

        private static String emptyToNull(String value) {
            return TextUtils.isEmpty(value) ? null : value;
        }
    }
}
