/*
 * Links two products as related, with the image, price and display order used for the pairing.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBRelatedProduct", id = "_id")
public class DBRelatedProduct extends SyncableEntity {
    @Column public Integer productId1;
    @Column public Integer productId2;
    @Column public String imageUrl;
    @Column public Double price;
    @Column public Integer displayOrder;
}
