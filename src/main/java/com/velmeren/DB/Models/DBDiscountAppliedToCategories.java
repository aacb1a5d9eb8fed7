/*
 * Link row tying a discount, by server id or mobile id, to a product category, with an amount
 * type, amount and quantity kept per link.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBDiscountAppliedToCategories", id = "_id")
public class DBDiscountAppliedToCategories extends SyncableEntity {
    @Column public Integer discountId;
    @Column public Long discountMobileId;
    @Column public Integer categoryId;
    @Column public Integer amountType;
    @Column public Double amount;
    @Column public Double quantity;
}
