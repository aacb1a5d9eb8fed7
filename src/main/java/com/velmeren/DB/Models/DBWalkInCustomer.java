/*
 * Tracks a walk-in customer's check-in and links it, by both server id and mobile id, to a
 * customer, an appointment, an order and an order item. Static helpers find a check-in by
 * appointment, soft-delete a customer's check-ins, and detach or resume the check-ins tied to an
 * order. Changes that others must see go through saveAndNotifyChanges, which saves the row,
 * broadcasts it over local sync and sends a data-changed intent for this class. Each set method
 * writes its id pair together, and a null argument writes both ids as null.
 */
package com.velmeren.DB.Models;

import android.app.FragmentManager;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.isskit.DB.SyncableEntity;
import java.sql.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

@Table(name = "DBWalkInCustomer", id = "_id")
public class DBWalkInCustomer extends SyncableEntity {
    @Column public Integer companyId;
    @Column public Integer customerId;
    @Column public Long customerMobileId;
    @Column public Integer employeeId;
    @Column public Integer productId;
    @Column public Integer status;
    @Column public Integer appointmentId;
    @Column public Long appointmentMId;
    @Column public Integer orderId;
    @Column public Long orderMId;
    @Column public Integer orderItemId;
    @Column public Long orderItemMId;
    @Column public Date checkedInDateTime;
    @Column public Date checkedOutDateTime;

    /**
     * status stores getStatusId, which starts at 1 rather than the ordinal, so Waiting is 1 and
     * Done is 4.
     */
    public enum CheckInStatus {
        Waiting(1), InService(2), OnHold(3), Done(4);

        private final int mStatusId;

        CheckInStatus(int statusId) {
            mStatusId = statusId;
        }

        public int getStatusId() {
            return mStatusId;
        }
    }

    /**
     * Matches on the booking's mobile id, and also on its server id when it has one. A null
     * booking returns null without querying, and when several rows match only one is returned.
     */
    public static DBWalkInCustomer findWithAppointment(DBBooking booking) {
        if (booking == null) {
            return null;
        }
        From query = new Select().from(DBWalkInCustomer.class).where("isDeleted = 0");
        if (booking.id != null) {
            query.and("(appointmentMId = ? OR appointmentId = ?)", booking.mobileId, booking.id);
        } else {
            query.and("appointmentMId = ?", booking.mobileId);
        }
        return query.executeSingle();
    }

    /**
     * Builds a literal SQL fragment rather than a bound parameter, matching by mobile id and, when
     * the customer has a server id, by that too. Id 7 with mobile id 42 gives "(customerMobileId =
     * 42 OR customerId = 7)". The customer must be non-null.
     */
    public static String getCustomerIdSelection(DBCustomer customer) {
        if (customer.id != null) {
            return String.format(Locale.US, "(customerMobileId = %d OR customerId = %d)", customer.mobileId, customer.id);
        }
        return String.format(Locale.US, "customerMobileId = %d", customer.mobileId);
    }

    /**
     * Marks each undeleted check-in of the customer as deleted, limited to one appointment when
     * appointmentMid is given, and returns them. These saves do not go through
     * saveAndNotifyChanges, so nothing is broadcast here.
     */
    public static List<DBWalkInCustomer> deleteCustomerCheckIns(DBCustomer customer, Long appointmentMid) {
        From query = new Select().from(DBWalkInCustomer.class).where("isDeleted = 0").and(getCustomerIdSelection(customer));
        if (appointmentMid != null) {
            query.and("appointmentMId = ?", appointmentMid);
        }
        List<DBWalkInCustomer> checkIns = query.execute();
        for (DBWalkInCustomer checkIn : checkIns) {
            checkIn.markAsDeleted();
            checkIn.saveWithoutRelations();
        }
        return checkIns;
    }

    /**
     * Detaches each check-in returned by the order's getCheckIns; a null order is ignored.
     */
    public static void removeCheckInFromOrder(DBOrder order) {
        if (order == null) {
            return;
        }
        for (DBWalkInCustomer checkIn : order.getCheckIns()) {
            checkIn.detachFromOrder();
        }
    }

    /**
     * Scans only undeleted check-ins on the order's mobile id. A check-in matches on equal
     * customer mobile ids, where two nulls count as equal, or on a non-null equal server id. A
     * null productId matches any product, and each match is detached.
     */
    public static void removeCheckInFromOrder(Long orderMobileId, Integer customerId, Long customerMobileId, Integer productId) {
        List<DBWalkInCustomer> checkIns = new Select().from(DBWalkInCustomer.class)
                .where("orderMId = ? AND isDeleted = 0", orderMobileId)
                .execute();
        for (DBWalkInCustomer checkIn : checkIns) {
            boolean sameCustomer = Objects.equals(checkIn.customerMobileId, customerMobileId)
                    || (customerId != null && customerId.equals(checkIn.customerId));
            if (sameCustomer && (productId == null || productId.equals(checkIn.productId))) {
                checkIn.detachFromOrder();
            }
        }
    }

    /**
     * Only check-ins on hold move back to in service; the others are left as they are. The order
     * must be non-null.
     */
    public static void resumeWalkInCustomerForOrder(DBOrder order) {
        for (DBWalkInCustomer checkIn : order.getCheckIns()) {
            if (checkIn.status != null && checkIn.status == CheckInStatus.OnHold.getStatusId()) {
                checkIn.status = CheckInStatus.InService.getStatusId();
                checkIn.markAsUpdated();
                checkIn.saveWithoutRelations();
            }
        }
    }

    /**
     * Clears the order and order item links and the check-out time, sets the status to in service,
     * and then saves and broadcasts.
     */
    private void detachFromOrder() {
        setOrder(null);
        setOrderItem(null);
        checkedOutDateTime = null;
        status = CheckInStatus.InService.getStatusId();
        saveAndNotifyChanges();
    }

    public void setCustomer(DBCustomer customer) {
        customerId = customer == null ? null : customer.id;
        customerMobileId = customer == null ? null : customer.mobileId;
    }

    public void setAppointment(DBBooking booking) {
        appointmentId = booking == null ? null : booking.id;
        appointmentMId = booking == null ? null : booking.mobileId;
    }

    public void setOrder(DBOrder order) {
        orderId = order == null ? null : order.id;
        orderMId = order == null ? null : order.mobileId;
    }

    public void setOrderItem(DBOrderItem orderItem) {
        orderItemId = orderItem == null ? null : orderItem.id;
        orderItemMId = orderItem == null ? null : orderItem.mobileId;
    }

    /**
     * Sets the status to in service and saves and broadcasts before running onStarted, so the
     * callback sees the saved state; onStarted may be null.
     */
    public void startService(FragmentManager fragmentManager, Runnable onStarted) {
        status = CheckInStatus.InService.getStatusId();
        saveAndNotifyChanges();
        if (onStarted != null) {
            onStarted.run();
        }
    }

    /**
     * The update mark comes before the save so the stored row carries it. The broadcasts follow
     * the save so listeners read the saved data.
     */
    public void saveAndNotifyChanges() {
        markAsUpdated();
        saveWithoutRelations();
        LocalSyncManager.getInstance().broadcastEntity(this);
        IntentBuilder.dataDidChange(DBWalkInCustomer.class).broadcast();
    }
}
