/*
 * Persisted link assigning a product, by id, to a tax category, by id.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBProductTaxCategoryMap", id = "_id")
public class DBProductTaxCategoryMap extends SyncableEntity {
    @Column public Integer productId;
    @Column public Integer taxCategoryId;
}
