/*
 * Describes one company tax: its name, rate, whether the rate is a percentage, a type code, and
 * active and default flags.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBTax", id = "_id")
public class DBTax extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String name;
    @Column public double rate;
    @Column public boolean isTaxPercentage;
    @Column public Integer taxType;
    @Column public boolean isActive;
    @Column public boolean isDefault;
}
