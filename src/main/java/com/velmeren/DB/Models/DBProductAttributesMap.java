/*
 * Persisted link between a product and an attribute by their ids, with a display order for listing
 * attributes.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBProductAttributesMap", id = "_id")
public class DBProductAttributesMap extends SyncableEntity {
    @Column public Integer productId;
    @Column public Integer attributeId;
    @Column public Integer displayOrder;
}
