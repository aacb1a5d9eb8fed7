/*
 * Holds a single denomination of a currency, linked by currencyId, with its face value and display
 * order.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBCurrencyDenomination", id = "_id")
public class DBCurrencyDenomination extends SyncableEntity {
    @Column
    public Integer currencyId;

    @Column
    public String name;

    @Column
    public double value;

    @Column
    public int displayOrder;
}
