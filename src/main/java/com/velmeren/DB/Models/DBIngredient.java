/*
 * Ingredient of a company with a name, unit cost and unit label; DBOrderItem multiplies this cost
 * by mapped quantities when costing modifiers.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBIngredient", id = "_id")
public class DBIngredient extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String name;
    @Column public double cost;
    @Column public String units;
}
