/*
 * Stores a customer's membership, subscription or recurring product record and finds the active
 * ones for a customer. Both public lookups share activeMembershipsForCustomerQuery, which filters
 * by the customer clause and isActive = 1, and by productTypeId when a type is given. When no
 * customer clause can be built, the lookups return false or an empty list without running a query.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Table(name = "DBMembershipInfo", id = "_id")
public class DBMembershipInfo extends SyncableEntity {
    @Column public String type;
    @Column public String name;
    @Column public boolean autoRenew;
    @Column public Integer companyId;
    @Column public Integer customerId;
    @Column public Integer productId;
    @Column public Integer productTypeId;
    @Column public Integer employeeId;
    @Column public Integer orderId;
    @Column public Integer orderItemId;
    @Column public double price;
    @Column public Integer term;
    @Column public Integer frequencyTypeId;
    @Column public String frequencyType;
    @Column public String termFull;
    @Column public Date startDate;
    @Column public Date finishDate;
    @Column public Date nextChargeDate;
    @Column public Date createdDate;
    @Column public String status;
    @Column public String membershipId;
    @Column public boolean isMembership;
    @Column public Integer creditCardTokenId;
    @Column public String serviceDiscountCode;
    @Column public boolean isActive;
    @Column public String productDiscountCode;
    @Column public double balance;
    @Column public String stopReason;
    @Column public boolean isFinished;
    @Column public boolean isFullPaid;

    public enum ProductType {
        Recurring(1),
        Membership(2),
        Subscription(3);

        ProductType(int id) {
            this.id = id;
        }
        private final int id;
        public int getId() { return this.id; }

        /**
         * Unknown ids fall back to Membership.
         */
        public static ProductType getById(int id) {
            for (ProductType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return Membership;
        }
    }


    /**
     * Returns null when the customer yields no clause; a null productType matches every product
     * type.
     */
    private static From activeMembershipsForCustomerQuery(DBCustomer customer, ProductType productType) {
        String clause;
        if(TextUtils.isEmpty(clause = getCustomerMembershipsClause(customer))) {
            return null;
        }

        From query = new Select()
                .from(DBMembershipInfo.class)
                .where(clause)
                .and("isActive = 1");

        if(productType != null) {
            query = query.and("productTypeId = ?", productType.getId());
        }

        return query;
    }

    public static boolean existsActiveForCustomer(DBCustomer customer, ProductType productType) {
        From query = activeMembershipsForCustomerQuery(customer, productType);

        if(query == null) {
            return false;
        }

        return query.exists();
    }

    public static List<DBMembershipInfo> getActiveForCustomer(DBCustomer customer, ProductType productType) {
        From query = activeMembershipsForCustomerQuery(customer, productType);

        if(query == null) {
            return new ArrayList<>();
        }

        return query.execute();
    }

    /**
     * A child customer is matched by its parent's id, so memberships on the parent account count.
     * For example, id 42 with parentCustomerId 7 gives "customerId = 7". Locale.US keeps the
     * number in ASCII digits. Returns null for an invalid customer or when both ids are null.
     */
    public static String getCustomerMembershipsClause(DBCustomer customer) {
        Integer customerId;
        if (DBCustomer.isValidCustomer(customer) && (customerId = customer.parentCustomerId != null ?
                customer.parentCustomerId : customer.id) != null) {
            return String.format(Locale.US,"customerId = %d", customerId);
        }
        return null;
    }
}
