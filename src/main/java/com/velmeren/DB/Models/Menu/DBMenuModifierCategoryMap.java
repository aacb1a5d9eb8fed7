/*
 * Links a modifier set to a category by id.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBMenuModifierCategoryMap", id = "_id")
public class DBMenuModifierCategoryMap extends SyncableEntity {
    @Column public Integer modifierSetId;
    @Column public Integer categoryId;
}
