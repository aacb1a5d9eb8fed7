/*
 * Links a modifier set to a product, with the minimum and maximum number of modifiers to select;
 * either bound may be null.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBMenuModifierProductMap", id = "_id")
public class DBMenuModifierProductMap extends SyncableEntity {
    @Column public Integer modifierSetId;
    @Column public Integer productId;
    @Column public Integer minNumberOfModifierSelected;
    @Column public Integer maxNumberOfModifierSelected;
}
