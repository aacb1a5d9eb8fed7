/*
 * Persisted link between a production item and a modifier, both referenced by id.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBProductionItemModifierMap", id = "_id")
public class DBProductionItemModifierMap extends SyncableEntity {
    @Column public Integer productionItemId;
    @Column public Integer modifierId;
}
