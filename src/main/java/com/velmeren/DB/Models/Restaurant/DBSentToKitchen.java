/*
 * Records one send of an order item as an ActiveAndroid row and reads the newest such record back.
 * createForOrderItem copies the item's order and item mobile ids and its quantity, stamps the
 * current employee and the time, marks the row inserted and saves it immediately.
 * findMostRecentForOrderItem reads the latest non-deleted row for an item.
 */
package com.velmeren.DB.Models.Restaurant;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import java.sql.Date;

@Table(name = "DBSentToKitchen", id = "_id")
public class DBSentToKitchen extends SyncableEntity {
    @Column public Long orderMobileId;
    @Column public Long orderItemMobileId;
    @Column public double quantity;
    @Column public Integer employeeId;
    @Column public Date sentOn;

    public static DBSentToKitchen createForOrderItem(DBOrderItem orderItem) {
        DBSentToKitchen sent = new DBSentToKitchen();
        sent.orderMobileId = orderItem.orderMobileId;
        sent.orderItemMobileId = orderItem.mobileId;
        sent.quantity = orderItem.quantity;
        DBEmployee user = DBEmployee.getCurrentUser();
        // employeeId stays null when no user is signed in.
        sent.employeeId = user == null ? null : user.id;
        sent.sentOn = DateUtil.sqlNow();
        sent.markAsInserted();
        sent.saveWithoutRelations();
        return sent;
    }

    public static DBSentToKitchen findMostRecentForOrderItem(DBOrderItem orderItem) {
        // Returns null without querying when the item or its mobile id is missing.
        if (orderItem == null || orderItem.mobileId == null) {
            return null;
        }
        // isDeleted = 0 skips rows flagged as deleted, and sorting by sentOn DESC makes
        // executeSingle return the latest send.
        return new Select().from(DBSentToKitchen.class)
                .where("orderItemMobileId = ? AND isDeleted = 0", orderItem.mobileId)
                .orderBy("sentOn DESC")
                .executeSingle();
    }
}
