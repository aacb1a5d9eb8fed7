/*
 * Row recording a cash machine transaction for an order, linked by orderId or orderMobileId, with
 * the amount, the change, its creation time and a details text.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;
import java.sql.Date;

@Table(name = "DBCashMachineTransaction", id = "_id")
public class DBCashMachineTransaction extends SyncableEntity {
    @Column public Integer companyId;
    @Column public Integer orderId;
    @Column public Long orderMobileId;
    @Column public double amount;
    @Column public double change;
    @Column public Date createdOn;
    @Column public String details;
}
