/*
 * Links a modifier set to a menu product within a menu, by ids.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBMenuModifierItemMap", id = "_id")
public class DBMenuModifierItemMap extends SyncableEntity {
    @Column public Integer modifierSetId;
    @Column public Integer menuProductId;
    @Column public Integer menuId;
}
