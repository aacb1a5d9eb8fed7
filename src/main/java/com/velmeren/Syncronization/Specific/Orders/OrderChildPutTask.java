/*
 * Uploads rows that belong to an order, holding each back until its parent order has a server id.
 * Before inserts are queried, one SQL update copies into orderId the server id of the order whose
 * mobileId matches the row's orderMobileId. Both the insert and the update queries then keep only
 * rows that satisfy getReadyCondition. Subclasses can narrow readiness by overriding
 * getReadyCondition, and the result must stay a valid SQL where fragment.
 */
package com.velmeren.Syncronization.Specific.Orders;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.StandardPutTask;

import java.util.List;

/**
 * Puts the entities of the orders that the server knows: each takes its order's server id first;
 * the children of orders not yet uploaded wait.
 */
public class OrderChildPutTask extends StandardPutTask {
    public OrderChildPutTask(String resource, Class<? extends SyncableEntity> entityClass) {
        super(resource, entityClass);
    }

    protected String getTableName() {
        // Reads the table name from the entity class's @Table annotation, so a class without one
        // makes this throw a NullPointerException.
        return getEntityClass().getAnnotation(Table.class).name();
    }

    protected void assignParentIds() {
        String table = getTableName();
        // A row whose order has no server id yet, or no matching order, keeps a null orderId
        // because the subquery yields NULL. Rows that already have an orderId are not touched.
        ActiveAndroid.getDatabase().execSQL("UPDATE " + table + " SET " +
                "orderId = (SELECT O.id FROM DBOrder AS O WHERE O.mobileId = " + table + ".orderMobileId) " +
                "WHERE orderId IS NULL AND orderMobileId IS NOT NULL");
    }

    protected String getReadyCondition() {
        return "orderId IS NOT NULL";
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToInsert() {
        try {
            // A failure here is only logged, and the select still runs. It then returns only rows
            // whose orderId was set by an earlier pass.
            assignParentIds();
        } catch (Exception ex) {
            LogManager.log(ex, "Failed to assign the order ids.");
        }
        return new Select().from(getEntityClass())
                .where("isInserted = 1")
                .and(getReadyCondition())
                .execute();
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToUpdate() {
        // isInserted = 0 keeps rows that await their first upload out of this list, so a row is
        // never in both the insert list and the update list.
        return new Select().from(getEntityClass())
                .where("isUpdated = 1 AND isInserted = 0")
                .and(getReadyCondition())
                .execute();
    }
}
