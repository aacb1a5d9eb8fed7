/*
 * Resets an order's sync state by hand. markOrderWithChildrenAsInserted gathers the order with its
 * items, each item's modifiers, its discounts, payments, taxes and tips, then marks and saves each
 * of them inside one ActiveAndroid transaction; a null order does nothing.
 */
package com.velmeren.Helpers;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.List;

public final class Diagnostics {
    private Diagnostics() { }

    /** Marks the order and everything it holds as not yet sent, so that the next sync sends all of it again. */
    public static void markOrderWithChildrenAsInserted(DBOrder order) {
        if (order == null) {
            return;
        }
        List<SyncableEntity> entities = new ArrayList<>();
        entities.add(order);
        entities.addAll(order.getItems());
        for (DBOrderItem item : order.getItems()) {
            entities.addAll(item.getMenuModifiers());
        }
        entities.addAll(order.getOrderDiscounts());
        entities.addAll(order.getPayments());
        entities.addAll(order.getOrderTaxes());
        entities.addAll(order.getTips());

        // If any save throws, endTransaction runs without setTransactionSuccessful and all changes
        // roll back, so the order is never left half marked.
        ActiveAndroid.beginTransaction();
        try {
            for (SyncableEntity entity : entities) {
                if (entity == null) {
                    continue;
                }
                entity.markAsInserted();
                entity.saveWithoutRelations();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        // The count leaves out the order itself: an order with two items, one modifier each, and
        // one payment logs 5.
        LogManager.log("Order %s marked as inserted with %d related objects", order.mobileId, entities.size() - 1);
    }
}
