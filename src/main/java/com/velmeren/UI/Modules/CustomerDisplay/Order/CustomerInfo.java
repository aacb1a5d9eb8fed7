/*
 * Holds the customer shown on the customer display for an order: record id, phone, names, email
 * and optional loyalty data. It can be built from a stored customer record, from the order's
 * embedded customer info, or from a phone number alone. The nested LoyaltyInfo carries the reward
 * amount and points. Any name equal to the localized UNREGISTERED label counts as missing, so
 * getCustomerName joins only real first and last names.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class CustomerInfo {
    /**
     * Loyalty snapshot for one account. The constructor sets only the account number, available
     * amount and points balance; the other fields stay null until assigned directly.
     */
    public static class LoyaltyInfo {
        public String accountNumber;
        public Double availableAmount;
        public Double pointsBalance;
        public Double pointsUntilNextReward;
        public String rewardDescription;
        public String customerFirstName;
        public String customerLastName;

        public LoyaltyInfo(String accountNumber, Double availableAmount, Double pointsBalance) {
            this.accountNumber = accountNumber;
            this.availableAmount = availableAmount;
            this.pointsBalance = pointsBalance;
        }

        /**
         * Applies the same reward rule as the order's embedded customer info, so both sources
         * agree on what counts as a reward.
         */
        public boolean hasValidReward() {
            return DBOrder.OrderCustomerInfo.isValidReward(this.availableAmount);
        }

        /**
         * Only the first name is checked, so a valid last name alone still returns false.
         */
        public boolean hasValidCustomerName() {
            return isValidName(this.customerFirstName);
        }

        /**
         * Returns false for null, for "" and for the UNREGISTERED label. For example "Ann" gives
         * true, and the placeholder text gives false.
         */
        static boolean isValidName(String name) {
            return !TextUtils.isEmpty(name) && !name.equals(CustomerInfo.UNREGISTERED);
        }
    }

    private Integer customerId;
    private String customerCellPhone;
    private LoyaltyInfo loyaltyInfo;
    private String customerFirstName;
    private String customerLastName;
    private String customerEmail;
    private boolean rewardCheckCompleted;

    /**
     * Read from resources once, when the class is first loaded.
     */
    public static String UNREGISTERED = LocalizationManager.getString(R.string.loyalty_unregistered);

    public CustomerInfo(String customerCellPhone) {
        this();
        this.customerCellPhone = customerCellPhone;
    }

    public CustomerInfo() {}

    /**
     * Leaves customerId null. Loyalty data is attached only when the embedded info passes
     * hasValidReward, and its cell phone becomes the account number.
     */
    public CustomerInfo(DBOrder.OrderCustomerInfo customerInfo) {
        this();

        this.customerCellPhone = customerInfo.cellPhone;
        this.customerFirstName = customerInfo.firstName;
        this.customerLastName = customerInfo.lastName;
        this.customerEmail = customerInfo.email;

        if (customerInfo.hasValidReward()) {
            this.loyaltyInfo = new LoyaltyInfo(customerInfo.cellPhone,
                    customerInfo.rewardAmount,
                    customerInfo.pointsBalance);
        }
    }

    /**
     * Dereferences customer, so it must not be null; customerInfo may be null. Names and email
     * come from the record, not from customerInfo.
     */
    public CustomerInfo(DBCustomer customer, DBOrder.OrderCustomerInfo customerInfo) {
        this(customer.cellPhone);

        this.customerId = customer.id;
        this.customerFirstName = customer.firstName;
        this.customerLastName = customer.lastName;
        this.customerEmail = customer.email;

        // Consider the reward as default
        if(customer.id == null && !DBLoyaltyProgram.isSynergy()) {
            // A record without an id outside the Synergy program always gets a zero reward with no
            // points, and customerInfo is then ignored. Otherwise the order's reward is copied
            // only if valid, and loyaltyInfo stays null if not.
            loyaltyInfo = new LoyaltyInfo(
                    customer.cellPhone,
                    0.0,
                    null);
        } else if (customerInfo != null && customerInfo.hasValidReward()) {
            this.loyaltyInfo = new LoyaltyInfo(customerInfo.cellPhone,
                    customerInfo.rewardAmount,
                    customerInfo.pointsBalance);
        }
    }

    /**
     * Defaults to false; no constructor sets it, only the setter.
     */
    public boolean isRewardCheckCompleted() {
        return rewardCheckCompleted;
    }

    public void setRewardCheckCompleted(boolean rewardCheckCompleted) {
        this.rewardCheckCompleted = rewardCheckCompleted;
    }

    public void setCustomerCellPhone(String customerCellPhone) {
        this.customerCellPhone = customerCellPhone;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    /**
     * Joins valid parts with one space. First "Ann" and last "Lee" give "Ann Lee". First null and
     * last "Lee" give "Lee". First "Ann" and last UNREGISTERED give "Ann". Both invalid give "".
     */
    public String getCustomerName() {
        String result = "";

        if (LoyaltyInfo.isValidName(this.customerFirstName)) {
            result = this.customerFirstName;
        }

        if (LoyaltyInfo.isValidName(this.customerLastName)) {
            result += (result.isEmpty() ? "" : " ") + this.customerLastName;
        }

        return result;
    }

    public void setCustomerName(String firstName, String lastName) {
        this.customerFirstName = firstName;
        this.customerLastName = lastName;
    }

    public String getFirstName() {
        return customerFirstName;
    }

    public String getLastName() {
        return customerLastName;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public String getCustomerCellPhone() {
        return customerCellPhone;
    }

    /**
     * Produces, for example, "CustomerInfo@1a2b:7:c:5551234:r:0.0:p:null:Ann:Lee"; the reward and
     * points parts print null when there is no loyaltyInfo.
     */
    public String toString() {
        return String.format("%s:%s:c:%s:r:%s:p:%s:%s:%s",
                this.getClass().getSimpleName()+"@"+Integer.toHexString(this.hashCode()),
                this.customerId,
                this.customerCellPhone,
                (this.loyaltyInfo != null) ? this.loyaltyInfo.availableAmount : null,
                (this.loyaltyInfo != null) ? this.loyaltyInfo.pointsBalance : null,
                this.customerFirstName,
                this.customerLastName);
    }

    public LoyaltyInfo getLoyaltyInfo() {
        return loyaltyInfo;
    }

    public void setLoyaltyInfo(LoyaltyInfo info) {
        this.loyaltyInfo = info;
    }
}
