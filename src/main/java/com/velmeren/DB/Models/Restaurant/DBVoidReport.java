/*
 * Persists one void record per call, for either a whole order or a single order item, told apart
 * by entityType. Both public factories go through create, which fills the company, entity ids,
 * reason id and name, employee and timestamp. Each factory then sets the amount (the order total,
 * or the item subtotal plus its quantity), marks the row inserted and saves it.
 * getAllWithEntityMobileId lists the records for one entity by type and mobile id.
 */
package com.velmeren.DB.Models.Restaurant;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import java.sql.Date;
import java.util.List;

@Table(name = "DBVoidReport", id = "_id")
public class DBVoidReport extends SyncableEntity {
    @Column public Integer companyId;
    @Column public int entityType;
    @Column public Integer entityId;
    @Column public Long entityMobileId;
    @Column public Integer voidReasonId;
    @Column public String voidReasonName;
    @Column public Integer employeeId;
    @Column public double amount;
    @Column public double quantity;
    @Column public Date createdOn;

    /**
     * These are the values stored in entityType; getAllWithEntityMobileId must be passed one of
     * them to match any rows.
     */
    public static final int ENTITY_TYPE_ORDER = 0;
    public static final int ENTITY_TYPE_ORDER_ITEM = 1;

    private static DBVoidReport create(int entityType, Integer entityId, Long entityMobileId, DBVoidReason reason, DBEmployee employee) {
        DBVoidReport report = new DBVoidReport();
        report.companyId = UserSession.getInstance().getCurrentCompanyId();
        report.entityType = entityType;
        report.entityId = entityId;
        report.entityMobileId = entityMobileId;
        report.voidReasonId = reason == null ? null : reason.id;
        // The reason's name is stored as well as its id; both stay null when no reason is given.
        report.voidReasonName = reason == null ? null : reason.name;
        report.employeeId = employee == null ? null : employee.id;
        report.createdOn = DateUtil.sqlNow();
        return report;
    }

    public static DBVoidReport createForOrder(DBOrder order, DBVoidReason reason, DBEmployee employee) {
        DBVoidReport report = create(ENTITY_TYPE_ORDER, order.id, order.mobileId, reason, employee);
        report.amount = order.getTotal();
        report.markAsInserted();
        report.saveWithoutRelations();
        return report;
    }

    public static DBVoidReport createForOrderItem(DBOrderItem item, DBVoidReason reason, DBEmployee employee) {
        DBVoidReport report = create(ENTITY_TYPE_ORDER_ITEM, item.id, item.mobileId, reason, employee);
        report.amount = item.getSubTotal();
        // quantity is set only for items; order reports keep the default 0.
        report.quantity = item.quantity;
        report.markAsInserted();
        report.saveWithoutRelations();
        return report;
    }

    public static List<DBVoidReport> getAllWithEntityMobileId(int entityType, Long entityMobileId) {
        // Unlike the DBSentToKitchen lookup, rows are not filtered by isDeleted and no ordering is
        // applied.
        return new Select().from(DBVoidReport.class)
                .where("entityType = ? AND entityMobileId = ?", entityType, entityMobileId)
                .execute();
    }
}
