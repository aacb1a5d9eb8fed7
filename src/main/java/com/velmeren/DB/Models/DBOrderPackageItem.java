/*
 * Persisted row mapped by ActiveAndroid's @Table/@Column annotations. It records a quantity of one
 * product, by id and sku, held for a customer, with an optional discount code and an expiration
 * date.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;
import java.sql.Date;

@Table(name = "DBOrderPackageItem", id = "_id")
public class DBOrderPackageItem extends SyncableEntity {
    @Column public Integer companyId;
    @Column public Integer customerId;
    @Column public Integer productId;
    @Column public String sku;
    @Column public String discountCode;
    @Column public double quantity;
    @Column public Date expirationDate;
}
