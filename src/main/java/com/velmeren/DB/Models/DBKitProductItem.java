/*
 * Component of a kit product with a quantity and an optional price; DBOrderItem.setProductService
 * uses a non-null price in place of the product price.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBKitProductItem", id = "_id")
public class DBKitProductItem extends SyncableEntity {
    @Column public Integer kitProductId;
    @Column public Integer productId;
    @Column public double quantity;
    @Column public Double price;
}
