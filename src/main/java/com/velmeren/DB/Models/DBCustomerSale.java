/*
 * Record of a product sale tied to a customer, holding company, product, SKU, quantity, discount
 * and creation date alongside whatever its OrderAndOrderItemChildObject base adds.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderAndOrderItemChildObject;
import java.sql.Date;

@Table(name = "DBCustomerSale", id = "_id")
public class DBCustomerSale extends OrderAndOrderItemChildObject {
    @Column public Integer companyId;
    @Column public Integer customerId;
    @Column public Long customerMobileId;
    @Column public Integer productId;
    @Column public String sku;
    @Column public double quantity;
    @Column public Integer discountId;
    @Column public String discountCode;
    @Column public Date createdOn;

    /**
     * Keeps both customer keys in step: both come from the given customer, and a null customer
     * clears both instead of leaving stale ids.
     */
    public void setCustomer(DBCustomer customer) {
        customerId = customer == null ? null : customer.id;
        customerMobileId = customer == null ? null : customer.mobileId;
    }
}
