/*
 * Link row tying a discount, by server id or mobile id, to one product, with copies of its SKU and
 * name plus a per-link amount type, amount and quantity.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBDiscountAppliedToProductService", id = "_id")
public class DBDiscountAppliedToProductService extends SyncableEntity {
    @Column public Integer discountId;
    @Column public Long discountMobileId;
    @Column public Integer productId;
    @Column public String productSku;
    @Column public String productName;
    @Column public Integer amountType;
    @Column public Double amount;
    @Column public Double quantity;
}
