/*
 * Membership activation tied to an order and an order item, holding the customer, product, term,
 * billing frequency, card token, start date and a completion flag. DBOrderItem links these rows to
 * itself, saves them with its relations and marks them completed.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderAndOrderItemChildObject;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;
import java.sql.Date;

@Table(name = "DBMembershipActivation", id = "_id")
public class DBMembershipActivation extends OrderAndOrderItemChildObject {
    @Column public Integer companyId;
    @Column public Integer customerId;
    @Column public Long customerMobileId;
    @Column public Integer productId;
    @Column public boolean isMembership;
    @Column public String membershipId;
    @Column public Integer term;
    @Column public Integer frequencyType;
    @Column public Integer creditCardTokenId;
    @Column public Long creditCardTokenMobileId;
    @Column public Date startDate;
    @Column public boolean isCompleted;

    /**
     * Stored by ordinal in frequencyType, so the constant order defines saved values: 0 Monthly, 1
     * Quarterly, 2 Yearly.
     */
    public enum FrequencyType {
        Monthly(R.string.membership_frequency_monthly), Quarterly(R.string.membership_frequency_quarterly), Yearly(R.string.membership_frequency_yearly);

        private final int mNameRes;

        FrequencyType(int nameRes) {
            mNameRes = nameRes;
        }

        public String getName() {
            return LocalizationManager.getString(mNameRes);
        }
    }

    /**
     * Null or out-of-range values fall back to Monthly, so a stored 5 reads as Monthly instead of
     * throwing.
     */
    public FrequencyType getFrequencyType() {
        return frequencyType == null || frequencyType < 0 || frequencyType >= FrequencyType.values().length
                ? FrequencyType.Monthly : FrequencyType.values()[frequencyType];
    }
}
