/*
 * Relates a product to a menu product at a display order.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBMenuRelatedProduct", id = "_id")
public class DBMenuRelatedProduct extends SyncableEntity {
    @Column public Integer menuProductId;
    @Column public Integer productId;
    @Column public Integer displayOrder;
}
