/*
 * Defines the JSON messages that devices on the local network exchange to keep orders, check-ins,
 * bookings, restaurant tables, entity locks, form settings and company settings in step. Every
 * message type extends LocalSyncProtocolMessage, which gives the base message the device name, the
 * protocol version and the version-error event name. Company-bound messages write or verify
 * companyId. List messages serialize entities under one key. On receive, most of them write the
 * entities into the local ActiveAndroid database, record what they stored in a shared list and
 * broadcast data-change intents. createMessageForEntityList picks the outgoing list message from
 * the type of the first entity, and receiving a SettingsMessage blocks the receiving thread until
 * the main thread has applied the settings.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.common.base.Objects;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBMembershipActivation;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderTax;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.DB.Models.Derivatives.OrderAndOrderItemChildObject;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.ICCommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalSyncProtocol extends ICCommunicationProtocol {

    /**
     * Event name returned to the base message by getProtocolVersionErrorEventName; it is public,
     * so other code can refer to the same string.
     */
    public static final String PROTOCOL_VERSION_ERROR_EVENT = "LS_PROTOCOL_VERSION_ERROR_EVENT";

    /**
     * Single version shared by every message of this protocol, supplied to the base message
     * through getProtocolVersion.
     */
    private static final int PROTOCOL_VERSION = 31;

    /**
     * Common base for all messages here: it only fills in the three values the base message asks
     * for, which are the user-defined device name, PROTOCOL_VERSION and the version-error event
     * name.
     */
    static abstract class LocalSyncProtocolMessage extends ICProtocolMessage {
        public LocalSyncProtocolMessage() { }

        public LocalSyncProtocolMessage(String data) throws JSONException {
            super(data);
        }

        @Override
        protected String getDeviceName() {
            return ICDevice.getUserDefinedName();
        }

        @Override
        protected int getProtocolVersion() {
            return PROTOCOL_VERSION;
        }

        @Override
        protected String getProtocolVersionErrorEventName() {
            return LocalSyncProtocol.PROTOCOL_VERSION_ERROR_EVENT;
        }
    }

    /**
     * Base for messages tied to one company. On send it writes the current company id; on parse it
     * rejects a message whose companyId differs from the session's. For example, a message
     * carrying 12 on a device whose current company is 7 fails with JSONException, so no message
     * object is built.
     */
    static abstract class CompanyRelatedLocalSyncMessage extends LocalSyncProtocolMessage {
        public static final String COMPANY_ID_FIELD_NAME = "companyId";

        /**
         * Used for outgoing messages; companyId is added in onSend rather than here.
         */
        CompanyRelatedLocalSyncMessage() { }

        CompanyRelatedLocalSyncMessage(String data) throws JSONException {
            super(data);
            int receivedCompanyId = getInt(COMPANY_ID_FIELD_NAME);
            int currentCompanyId = UserSession.getInstance().getCurrentCompanyId();
            if (receivedCompanyId != currentCompanyId) {
                throw new JSONException(String.format("Message received has been sent from another company (%s)", receivedCompanyId));
            }
        }

        @Override
        public void onSend() throws Exception {
            super.onSend();

            // Written after super.onSend, so the company id is part of every outgoing
            // company-related message, including all ObjectListMessage subclasses.
            put(COMPANY_ID_FIELD_NAME, UserSession.getInstance().getCurrentCompanyId());
        }
    }

    /**
     * Adds no fields of its own beyond what LocalSyncProtocolMessage supplies.
     */
    public static class HandshakeMessage extends LocalSyncProtocolMessage {
        public HandshakeMessage() { }

        public HandshakeMessage(String data) throws JSONException {
            super(data);
        }
    }

    /**
     * Receives entity locks from peers; each incoming lock takes the place of whatever lock was
     * stored for the same entityMid.
     */
    public static class EntityLockListMessage extends ObjectListMessage {
        public EntityLockListMessage(String data) throws JSONException {
            super(data);
        }

        EntityLockListMessage(List<? extends SyncableEntity> entities) throws JSONException {
            super(entities);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            JSONArray objects = getJSONArray(OBJECT_LIST_KEY);
            for (int i = 0; i < objects.length(); ++i) {
                JSONObject item = objects.getJSONObject(i);
                // Empty JSON objects in the list are ignored; the same check appears in the other
                // list receivers.
                if (item.length() == 0) {
                    continue;
                }

                long entityMid = item.getLong("entityMid");
                // Any stored lock for the same entity is removed before the incoming one is
                // written, so a peer's lock replaces the old one rather than adding a second row
                // for that entity.
                new Delete().from(DBEntityLock.class).where("entityMid = ?", entityMid).execute();

                DBEntityLock entityLock = SyncableEntity.replaceFromJSON(DBEntityLock.class, item);
                LogManager.log("Order lock received: %s", entityLock);

                getObjectListReplaced().add(entityLock);
            }
        }
    }

    /**
     * Receives orders from peers and rewrites each accepted order from the JSON, along with its
     * taxes, tips, items, discounts, modifiers, gift cards, membership activations, kitchen
     * records, void reports, payments, card token and customer.
     */
    public static class OrderOnHoldListMessage extends ObjectListMessage {
        /**
         * Entity classes whose rows changed during the current saveObjects run; a LinkedHashSet,
         * so each class is broadcast once, in the order it was first touched.
         */
        private LinkedHashSet<Class<? extends SyncableEntity>> mChangedDataClasses = new LinkedHashSet<>();

        public OrderOnHoldListMessage(String data) throws JSONException {
            super(data);
        }

        OrderOnHoldListMessage(List<? extends SyncableEntity> entities) throws JSONException {
            super(entities);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            long time = System.nanoTime();

            // All orders in the message are saved in one transaction: if saveObjects throws,
            // setTransactionSuccessful is skipped and endTransaction rolls every order back.
            ActiveAndroid.beginTransaction();
            try {
                saveObjects();
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }

            // Elapsed nanoseconds are divided by 1e6 and truncated; for example, 2,500,000 ns is
            // logged as 2 ms.
            LogManager.log(String.format(Locale.US,
                    "+++ Receiving time: %d ms",
                    (long)((System.nanoTime() - time) / 1e6)));
        }

        private void saveObjects() throws Exception {
            JSONArray objects = getJSONArray(OBJECT_LIST_KEY);
            // Cleared at the start of each run, so the broadcasts at the end reflect only this
            // message's changes.
            mChangedDataClasses.clear();

            LogManager.log("Receiving %d orders", objects.length());

            for (int i = 0; i < objects.length(); ++i) {
                JSONObject item = objects.getJSONObject(i);

                // Three guards skip an arriving order: it is the transaction this device is
                // editing now, this device holds its lock, or the stored copy is already
                // finalized.
                String orderTmpId = item.optString("temporaryOrderId");
                String currentOrderTmpId = Settings.getString("CURRENT_TRANSACTION_ID");
                Long orderMid = item.optLong("mobileId");
                // Matching the transaction this device has open means local edits win over the
                // peer's version of that order.
                if (orderTmpId.equals(currentOrderTmpId)) {
                    LogManager.log("Order mid: %s, tmpid %s is currently editing, skipping arrived changes",
                            orderMid, orderTmpId);
                    continue;
                }

                // Only a lock owned by this device blocks the update; a lock held by another
                // device lets the arriving order through.
                DBEntityLock entityLock = DBEntityLock.getLockInfoForEntity(orderMid);
                if (entityLock != null && entityLock.isOwnedByThisDevice()) {
                    LogManager.log("This device keeps the original version of order mid %d, skipping arrived changes",
                            orderMid);
                    continue;
                }

                DBOrder order = SyncableEntity.findByField(DBOrder.class, "mobileId", orderMid);
                LogManager.log("Order arrived, mId: %s", orderMid);
                if (order != null) {
                    LogManager.log("Arrived order found: %s", order.getDebugDescription());
                    // A finalized local order is not overwritten; only the refunded quantities on
                    // its items may still change.
                    if (order.isFinalized()) {
                        updateOrderRefundQuantityIfNeeded(item.optJSONArray("items"));
                        LogManager.log("Order %s already finalized, skipping arrived changes", order);
                        continue;
                    }
                }

                // From here the order row is replaced and listed in getObjectListReplaced; the
                // company check below only stops its children and the final save from being
                // processed.
                order = SyncableEntity.replaceFromJSON(DBOrder.class, item, false);
                getObjectListReplaced().add(order);
                mChangedDataClasses.add(DBOrder.class);

                LogManager.log("Order received: %s", order.getDebugDescription());

                int currentCompanyId = UserSession.getInstance().getCurrentCompanyId();
                // For example, an order with companyId 5 arriving while the session uses company 3
                // keeps its replaced order row but skips taxes, tips, items, payments, customer
                // and the final save.
                if (order.companyId.intValue() != currentCompanyId) {
                    LogManager.log("Order %s belongs to company %d, not applicable to current company %d, skipping",
                            order, order.companyId, currentCompanyId);
                    continue;
                }

                replaceOrderChildrenFromJSON(DBOrderTax.class, orderMid, item.getJSONArray("orderTaxes"));
                replaceOrderChildrenFromJSON(DBTip.class, orderMid, item.getJSONArray("orderTips"));

                // Current items are loaded before replacement. Each incoming item is removed from
                // this list through List.remove, which relies on the entity's equals, and whatever
                // remains afterwards is deleted, so items dropped on the sending device disappear
                // here too.
                List<DBOrderItem> itemsToDelete = new Select().from(DBOrderItem.class)
                        .where("orderMobileId = ?", orderMid).execute();

                JSONArray orderItems = item.getJSONArray("items");
                if (orderItems.length() > 0) {
                    mChangedDataClasses.add(DBOrderItem.class);
                }

                for (int j = 0; j < orderItems.length(); ++j) {
                    JSONObject orderItemJSONObject = orderItems.getJSONObject(j);
                    DBOrderItem orderItem = SyncableEntity.replaceFromJSON(DBOrderItem.class, orderItemJSONObject, false);

                    if (orderItemJSONObject.has("orderDiscounts")) {
                        JSONArray orderItemDiscounts = orderItemJSONObject.getJSONArray("orderDiscounts");
                        LogManager.log("Order item discounts received: %d", orderItemDiscounts.length());
                        // Discounts are only reconciled when the key exists; without it the stored
                        // discounts for this item stay as they are, though the item's discounts
                        // are still reloaded below.
                        replaceOrderAndOrderItemChildrenFromJSON(DBOrderDiscount.class, orderMid, orderItem.mobileId, orderItemDiscounts);
                    }
                    orderItem.reloadOrderDiscounts();

                    // The link is cleared first; when the JSON has a giftCard, that card is
                    // replaced in the database from it.
                    orderItem.setGiftCard(null);
                    if (orderItemJSONObject.has("giftCard")) {
                        SyncableEntity.replaceFromJSON(DBGiftCard.class, orderItemJSONObject.getJSONObject("giftCard"), false);
                    }

                    // Same pattern as the gift card: the link is cleared, then the activation is
                    // replaced when the JSON carries one.
                    orderItem.setMembershipActivation(null);
                    if (orderItemJSONObject.has("membershipActivation")) {
                        SyncableEntity.replaceFromJSON(DBMembershipActivation.class, orderItemJSONObject.getJSONObject("membershipActivation"), false);
                    }

                    if (orderItemJSONObject.has("menuModifiers")) {
                        JSONArray modifiersJSONArray = orderItemJSONObject.getJSONArray("menuModifiers");
                        replaceOrderAndOrderItemChildrenFromJSON(DBOrderItemMenuModifier.class, orderMid, orderItem.mobileId, modifiersJSONArray);
                    }
                    // Reloaded after the modifier rows are rewritten, so the item's cached
                    // modifiers match the database.
                    orderItem.reloadModifiers();

                    if (orderItemJSONObject.has("sentToKitchenInfo")) {
                        // Only the most recent earlier kitchen record is removed, from both the
                        // database and the cache, before the new one is written.
                        DBSentToKitchen previousSentToKitchenInfo = DBSentToKitchen.findMostRecentForOrderItem(orderItem);
                        if (previousSentToKitchenInfo != null) {
                            previousSentToKitchenInfo.deleteWithRelations();
                            previousSentToKitchenInfo.removeFromCacheWithRelations();
                        }
                        SyncableEntity.replaceFromJSON(DBSentToKitchen.class, orderItemJSONObject.getJSONObject("sentToKitchenInfo"), false);
                    }

                    // Void reports are only upserted; stored ones absent from the JSON are kept,
                    // unlike the tax, tip, payment, discount and modifier lists.
                    if (orderItemJSONObject.has("voidReports")) {
                        JSONArray voidReports = orderItemJSONObject.getJSONArray("voidReports");
                        for (int k = 0; k < voidReports.length(); ++k) {
                            SyncableEntity.replaceFromJSON(DBVoidReport.class, voidReports.getJSONObject(k), false);
                        }
                    }

                    itemsToDelete.remove(orderItem);
                }

                // Removes stored items the peer no longer sends; for example, stored items A, B
                // and C with incoming A and C deletes B along with its relations.
                for (DBOrderItem itemToDelete : itemsToDelete) {
                    itemToDelete.deleteWithRelations();
                }

                LogManager.log("Order items received: %d", orderItems.length());

                replaceOrderChildrenFromJSON(DBPayment.class, orderMid, item.getJSONArray("payments"));

                if (item.has("creditCardToken")) {
                    SyncableEntity.replaceFromJSON(DBCreditCardToken.class, item.getJSONObject("creditCardToken"), false);
                }

                // The reloads come after every child table is rewritten, so the order's cached
                // collections reflect the new rows before it is saved.
                order.reloadItems();
                order.reloadPayments();
                order.reloadOrderTaxes();
                order.reloadTips();
                order.reloadCreditCardToken();

                if (item.has("customer")) {
                    DBCustomer.replaceFromJSON(DBCustomer.class, item.getJSONObject("customer"), false);
                }

                // Applies only when the arriving order is finalized; an open order keeps whatever
                // modified state replaceFromJSON left.
                if (order.isFinalized()) {
                    order.clearModifiedState();
                }

                // Saved without relations because each child was already written individually
                // above.
                order.saveWithoutRelations();
            }

            // Broadcasts happen once per changed class after the whole loop, not once per order.
            for (Class<? extends SyncableEntity> entityClass : mChangedDataClasses) {
                IntentBuilder.dataDidChange(entityClass).broadcast();
            }
        }

        /**
         * For finalized orders, copies a positive refundedQuantity from each item's
         * customAttributes string onto the stored item.
         */
        private void updateOrderRefundQuantityIfNeeded(JSONArray items) throws JSONException {
            // optJSONArray returns null when the order JSON has no items array, leaving nothing to
            // update.
            if (items == null) {
                return;
            }

            for (int i = 0; i < items.length(); ++i) {
                JSONObject item = items.getJSONObject(i);

                String customAttributesJson = item.optString("customAttributes");
                if(TextUtils.isEmpty(customAttributesJson)) {
                    continue;
                }

                DBOrderItem.OrderItemCustomAttributes attributes = DBOrderItem.OrderItemCustomAttributes.fromJson(customAttributesJson);

                double newRefundedQuantity = attributes.refundedQuantity;
                // A zero or negative quantity never overwrites the stored value. For example,
                // stored 1.0 with incoming 2.0 saves 2.0, while incoming 0 changes nothing.
                if (newRefundedQuantity > 0) {
                    Long mobileId = item.optLong("mobileId");
                    // Items not stored locally are ignored.
                    DBOrderItem entity = SyncableEntity.findByMobileId(DBOrderItem.class, mobileId);

                    if (entity != null) {
                        Double refundedQuantity = entity.getRefundedQuantity();
                        if (refundedQuantity != newRefundedQuantity) {
                            LogManager.log("Item %s refunded quantity updated from %s to %s",
                                    entity, refundedQuantity, newRefundedQuantity);

                            entity.setRefundedQuantity(newRefundedQuantity);
                            entity.saveWithoutRelations();
                        }
                    }
                }
            }
        }

        /**
         * Reconciles all children of one class for an order. Stored rows for orderMid are loaded,
         * each incoming object is upserted and struck from that list, and leftovers are deleted.
         * An empty array deletes every stored child and does not mark the class as changed.
         */
        private void replaceOrderChildrenFromJSON(Class<? extends OrderChildObject> entityClass, Long orderMid, JSONArray objects) throws Exception {
            LogManager.log("%s objects received: %d", entityClass.getSimpleName(), objects.length());

            List<? extends OrderChildObject> objectsToDelete = new Select().from(entityClass)
                    .where("orderMobileId = ?", orderMid).execute();

            if (objects.length() > 0) {
                mChangedDataClasses.add(entityClass);
            }

            for (int i = 0; i < objects.length(); ++i) {
                JSONObject item = objects.getJSONObject(i);
                OrderChildObject entityObject = SyncableEntity.replaceFromJSON(entityClass, item, false);
                objectsToDelete.remove(entityObject);
            }

            for (OrderChildObject objectToDelete : objectsToDelete) {
                objectToDelete.deleteWithRelations();
            }
        }

        /**
         * Same reconciliation as above but scoped to one order item. It does not add the class to
         * mChangedDataClasses, so discounts and modifiers trigger no broadcast of their own.
         */
        private void replaceOrderAndOrderItemChildrenFromJSON(Class<? extends OrderAndOrderItemChildObject> entityClass, Long orderMid, Long orderItemMid, JSONArray objects) throws Exception {
            LogManager.log("%s objects received: %d", entityClass.getSimpleName(), objects.length());

            List<? extends OrderAndOrderItemChildObject> objectsToDelete = new Select().from(entityClass)
                    .where("orderMobileId = ?", orderMid)
                    .and("orderItemMobileId = ?", orderItemMid).execute();
            for (int i = 0; i < objects.length(); ++i) {
                JSONObject item = objects.getJSONObject(i);

                OrderAndOrderItemChildObject entityObject = SyncableEntity.replaceFromJSON(entityClass, item, false);
                objectsToDelete.remove(entityObject);
            }

            for (OrderAndOrderItemChildObject objectToDelete : objectsToDelete) {
                objectToDelete.deleteWithRelations();
            }
        }
    }

    /**
     * Reply to an order lock request, carrying the lock decision, the order it concerns and a text
     * message. The first constructor sets the fields for sending, and onReceive fills them from
     * the JSON.
     */
    public static class OrderLockResponseMessage extends CompanyRelatedLocalSyncMessage {
        static final String LOCK_ALLOWED_FIELD_NAME = "isLockAllowed";
        static final String ORDER_MID_FIELD_NAME = "orderMid";
        static final String MESSAGE_FIELD_NAME = "message";

        Long orderMid;
        boolean isLockAllowed;
        String message;

        public String getMessage() {
            return message;
        }

        public Long getOrderMid() {
            return orderMid;
        }

        public boolean isLockAllowed() {
            return isLockAllowed;
        }

        public OrderLockResponseMessage(Long orderMid, boolean isLockAllowed, String message) {
            this.orderMid = orderMid;
            this.isLockAllowed = isLockAllowed;
            this.message = message;
        }

        public OrderLockResponseMessage(String data) throws JSONException {
            super(data);
        }

        @Override
        public void onSend() throws Exception {
            super.onSend();

            put(ORDER_MID_FIELD_NAME, this.orderMid);
            put(LOCK_ALLOWED_FIELD_NAME, this.isLockAllowed);
            put(MESSAGE_FIELD_NAME, this.message);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            this.orderMid = getLong(ORDER_MID_FIELD_NAME);
            this.isLockAllowed = getBoolean(LOCK_ALLOWED_FIELD_NAME);
            this.message = getString(MESSAGE_FIELD_NAME);
        }
    }

    /**
     * Receives customer check-ins. Each one first removes that customer's earlier check-ins, and
     * on a register configuration it also marks the linked appointment as checked in.
     */
    public static class CheckInListMessage extends ObjectListMessage {
        public static final String APPOINTMENT_MOBILE_ID_KEY = "appointmentMId";

        public CheckInListMessage(String data) throws JSONException {
            super(data);
        }

        CheckInListMessage(List<? extends SyncableEntity> entities) throws JSONException {
            super(entities);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            JSONArray objects = getJSONArray(OBJECT_LIST_KEY);
            for (int i = 0; i < objects.length(); ++i) {
                JSONObject item = objects.getJSONObject(i);
                if (item.length() == 0) {
                    continue;
                }

                // customerData is a nested JSON string; if it yields an empty object, the whole
                // message fails at this item, while earlier items are already stored.
                JSONObject customerDataJSONObject = new JSONObject(item.optString("customerData"));
                if (customerDataJSONObject.length() == 0) {
                    throw new Exception("No customer data in check-in object");
                }
                // A fresh DBCustomer is filled from the JSON and used to find that customer's
                // earlier check-ins.
                DBCustomer customer = new DBCustomer();
                customer.mapPropertyValuesFromJSON(customerDataJSONObject);
                LogManager.log("Customer received in check-in: %s", customer);

                // isNull covers both a missing key and a JSON null, giving a Java null instead of
                // the 0 that optLong would return.
                Long appointmentMid = item.isNull(APPOINTMENT_MOBILE_ID_KEY) ? null : item.optLong(APPOINTMENT_MOBILE_ID_KEY);
                if (appointmentMid != null) {
                    LogManager.log("AppointmentMId received in check-in: %d", appointmentMid);
                }
                // Deleted check-ins are reported in the replaced list too, so callers see removals
                // as well as the new check-in.
                List<DBWalkInCustomer> deletedCheckIns = DBWalkInCustomer.deleteCustomerCheckIns(customer, appointmentMid);
                getObjectListReplaced().addAll(deletedCheckIns);

                DBWalkInCustomer checkIn = SyncableEntity.replaceFromJSON(DBWalkInCustomer.class, item, false);
                LogManager.log("Check-in received: %s", checkIn);

                // Only the register configuration updates bookings on receipt of a check-in.
                if (Settings.isRegisterAppConfig()) {
                    checkInAppointment(checkIn.appointmentMId);
                }

                getObjectListReplaced().add(checkIn);
            }

            // One broadcast per message when the array is non-empty, even if every item was an
            // empty object and was skipped.
            if (objects.length() > 0) {
                IntentBuilder.dataDidChange(DBWalkInCustomer.class).broadcast();
            }
        }

        /**
         * Marks every part of the booking CheckedIn and sends each part to peers; a missing id or
         * an unknown booking leaves everything unchanged.
         */
        private void checkInAppointment(Long appointmentMid) {
            if (appointmentMid == null) {
                return;
            }

            DBBooking booking = DBBooking.findByMobileId(DBBooking.class, appointmentMid);
            if (booking == null) {
                return;
            }

            for (DBBooking part : booking.getAllParts()) {
                part.saveWithStatus(DBBooking.BookingStatus.CheckedIn);
                LocalSyncManager.getInstance().broadcastEntity(part);
            }

            IntentBuilder.dataDidChange(DBBooking.class).broadcast();
        }
    }

    /**
     * Carries the queue wait time and optional per-check-in wait times; on receipt it rebroadcasts
     * them locally as a WAIT_TIME_UPDATE_ACTION intent.
     */
    public static class QueueWaitTimeMessage extends LocalSyncProtocolMessage {
        public static final String WAIT_TIME_KEY = "WAIT_TIME_KEY";
        public static final String CHECK_INS_WAIT_TIME = "CHECK_INS_WAIT_TIME";
        public static final String WAIT_TIME_UPDATE_ACTION = "WAIT_TIME_UPDATE_ACTION";

        public QueueWaitTimeMessage(String data) throws JSONException {
            super(data);
        }

        public QueueWaitTimeMessage(long waitTime, Map<String, Long> checkInsWaitTime) throws JSONException {
            put(WAIT_TIME_KEY, waitTime);

            // The map is stored as JSON text under CHECK_INS_WAIT_TIME and left out entirely when
            // null or empty; for example, a one-entry map becomes a one-key JSON object string.
            if (checkInsWaitTime != null && !checkInsWaitTime.isEmpty()) {
                put(CHECK_INS_WAIT_TIME, new JSONObject(checkInsWaitTime).toString());
            }
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            Intent intent = new Intent(WAIT_TIME_UPDATE_ACTION);
            intent.putExtra(WAIT_TIME_KEY, getLong(WAIT_TIME_KEY));
            // Receivers get the per-check-in times still as a JSON string and must parse it
            // themselves; the extra is absent when the sender had none.
            if (!isNull(CHECK_INS_WAIT_TIME)) {
                intent.putExtra(CHECK_INS_WAIT_TIME, getString(CHECK_INS_WAIT_TIME));
            }
            BroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * General request message: the Request travels by enum name, and an optional payload is
     * carried under the data field.
     */
    public static class HelloMessage extends CompanyRelatedLocalSyncMessage {
        static final String DATA_FIELD_NAME = "data";
        static final String REQUEST_FIELD_NAME = "request";
        static final String ORDER_LOCK_ORDER_MID_KEY = "mid";
        static final String ORDER_LOCK_DEVICE_KEY = "device";

        Object data;

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public Request getRequest() throws JSONException {
            String name = getString(REQUEST_FIELD_NAME);
            // Enum.valueOf throws IllegalArgumentException for any name not in Request.
            return Request.valueOf(name);
        }

        public void setRequest(Request request) throws JSONException {
            put(REQUEST_FIELD_NAME, request.name());
        }

        HelloMessage() { }

        public HelloMessage(String data) throws JSONException {
            super(data);
        }

        @Override
        public void onSend() throws Exception {
            super.onSend();

            Object data = getData();
            // A null payload is omitted, so on the receiving side has() is false and data stays
            // null.
            if (data != null) {
                put(DATA_FIELD_NAME, data);
            }
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            if (has(DATA_FIELD_NAME)) {
                data = get(DATA_FIELD_NAME);
            }
        }

        /**
         * Requests travel as their name() strings, so renaming or removing a constant breaks
         * exchange with peers that still send the old name.
         */
        public enum Request {
            ListOfServerObjects,
            ChangesFromClient,
            OrderLock,
            OrderUnlock,
            CheckForCustomersAppointments,
            EmployeeWaitTime
        }
    }

    /**
     * Response listing the appointments found for a customer. Each item is mapped into a new
     * DBBooking object for callers, rather than being replaced in the database through
     * replaceFromJSON as the other list receivers do.
     */
    public static class CheckAppointmentsResponseMessage extends ObjectListMessage {
        public CheckAppointmentsResponseMessage(String data) throws JSONException {
            super(data);
        }

        CheckAppointmentsResponseMessage(List<? extends SyncableEntity> entities) throws JSONException {
            super(entities);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            JSONArray objects = getJSONArray(OBJECT_LIST_KEY);
            for (int i = 0; i < objects.length(); ++i) {
                JSONObject item = objects.getJSONObject(i);
                if (item.length() == 0) {
                    continue;
                }

                DBBooking appointment = new DBBooking();
                appointment.mapPropertyValuesFromJSON(item);
                LogManager.log("Customer appointment received: %s", appointment);

                getObjectListReplaced().add(appointment);
            }
        }
    }

    /**
     * Receives restaurant table objects and upserts each one.
     */
    public static class RestaurantTablesListMessage extends ObjectListMessage {
        public RestaurantTablesListMessage(String data) throws JSONException {
            super(data);
        }

        RestaurantTablesListMessage(List<? extends SyncableEntity> entities) throws JSONException {
            super(entities);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            JSONArray objects = getJSONArray(OBJECT_LIST_KEY);
            for (int i = 0; i < objects.length(); ++i) {
                JSONObject item = objects.getJSONObject(i);
                if (item.length() == 0) {
                    continue;
                }

                DBRestaurantObject restaurantTable = SyncableEntity.replaceFromJSON(DBRestaurantObject.class, item);
                LogManager.log("Restaurant table received: %s", item);

                getObjectListReplaced().add(restaurantTable);
            }

            // A single broadcast covers the whole batch; none is sent for an empty array.
            if (objects.length() > 0) {
                IntentBuilder.dataDidChange(DBRestaurantObject.class).broadcast();
            }
        }
    }

    /**
     * Sends bookings together with their distinct headers; on receipt it stores the bookings
     * first, then the headers.
     */
    public static class BookingsListMessage extends ObjectListMessage {
        private static final String BOOKING_HEADERS_KEY = "BOOKING_HEADERS_KEY";

        public BookingsListMessage(String data) throws JSONException {
            super(data);
        }

        BookingsListMessage(List<SyncableEntity> entities) throws JSONException {
            super(entities);

            // The HashSet keeps each header once when several bookings share it. The cast means
            // every entity must be a DBBooking, otherwise construction fails with
            // ClassCastException.
            Set<DBBookingHeader> headers = new HashSet<>();
            for (SyncableEntity entity : entities) {
                DBBookingHeader header = ((DBBooking) entity).getHeader();
                headers.add(header);
            }

            serializeEntities(BOOKING_HEADERS_KEY, headers);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            JSONArray objects = getJSONArray(OBJECT_LIST_KEY);
            JSONArray headers = getJSONArray(BOOKING_HEADERS_KEY);

            for (int i = 0; i < objects.length(); ++i) {
                JSONObject item = objects.getJSONObject(i);
                if (item.length() == 0) {
                    continue;
                }

                DBBooking booking = SyncableEntity.replaceFromJSON(DBBooking.class, item);
                LogManager.log("Booking received via local sync: %s, %s", booking.id, booking.mobileId);

                getObjectListReplaced().add(booking);
            }

            for (int i = 0; i < headers.length(); ++i) {
                JSONObject item = headers.getJSONObject(i);
                if (item.length() == 0) {
                    continue;
                }

                DBBookingHeader header = SyncableEntity.replaceFromJSON(DBBookingHeader.class, item);
                LogManager.log("Booking  header received via local sync: %s, %s", header.id, header.mobileId);

                getObjectListReplaced().add(header);
            }

            // Only DBBooking is broadcast. Header changes produce no separate notification, and
            // nothing is broadcast when objects is empty, even if headers arrived.
            if (objects.length() > 0) {
                IntentBuilder.dataDidChange(DBBooking.class).broadcast();
            }
        }
    }

    /**
     * Transfers the company configuration, session key, owner employee, and the lists of service
     * providers, services and schedules. Receipt applies them on the main thread while the
     * receiving thread waits.
     */
    public static class SettingsMessage extends LocalSyncProtocolMessage {
        protected static final String SESSION_KEY = "SESSION_KEY";
        protected static final String COMPANY_ENTITY_KEY = "company";
        protected static final String WALK_IN_ENTITY_KEY = "walkin";
        public static final String EMPLOYEE_KEY = "employeeKey";
        public static final String SERVICE_PROVIDERS_KEY = "SERVICE_PROVIDERS";
        public static final String SERVICES_KEY = "SERVICES_KEY";
        public static final String EMPLOYEE_SCHEDULES_KEY = "EMPLOYEE_SCHEDULES_KEY";

        public SettingsMessage() { }

        public SettingsMessage(String data) throws JSONException {
            super(data);
        }

        public SettingsMessage(DBCompany company,
                               DBWalkIn walkIn,
                               String sessionKey,
                               DBEmployee owner,
                               List<DBEmployee> serviceProviders,
                               List<DBEmployeeSchedule> employeeSchedules,
                               List<DBProductService> services) throws JSONException {
            // A null company, walk-in, owner or session key is simply omitted; the three lists are
            // always passed to serializeEntities.
            if (sessionKey != null) {
                put(SESSION_KEY, sessionKey);
            }
            if (company != null) {
                put(COMPANY_ENTITY_KEY, new JSONObject(company.toMapRepresentation()));
            }
            if (walkIn != null) {
                put(WALK_IN_ENTITY_KEY, new JSONObject(walkIn.toMapRepresentation()));
            }
            if (owner != null) {
                put(EMPLOYEE_KEY, new JSONObject(owner.toMapRepresentation()));
            }
            serializeEntities(SERVICE_PROVIDERS_KEY, serviceProviders);
            serializeEntities(SERVICES_KEY, services);
            serializeEntities(EMPLOYEE_SCHEDULES_KEY, employeeSchedules);

            LogManager.log("SettingsMessage created: session %s", sessionKey);
        }

        /**
         * Applies the settings in a fixed order: session, company id and company, walk-in, the
         * three entity lists, the owner as current user, then broadcasts. Each step has its own
         * try block, so a failing step is logged and the rest still run.
         */
        protected void processData() {
            String sessionKey = optString(SESSION_KEY);
            LogManager.log("SettingsMessage received: session %s", sessionKey);
            // A session is new only when a non-empty key differs from the current one; receiving
            // the same key again keeps the session and merges the lists instead of replacing them.
            boolean isSessionNew = !TextUtils.isEmpty(sessionKey) && !Objects.equal(UserSession.getInstance().getSessionKey(), sessionKey);

            if (isSessionNew) {
                // An open session is closed before the new key is opened.
                if (UserSession.getInstance().isOpened()) {
                    UserSession.getInstance().close();
                }
                UserSession.getInstance().open(sessionKey);
            }

            JSONObject companyJSONObject = null;
            try {
                // The entity is read as text and parsed; an absent value leaves the object null,
                // and a parse error is logged and leaves it null as well.
                String s = optString(COMPANY_ENTITY_KEY);
                if (!TextUtils.isEmpty(s)) {
                    companyJSONObject = new JSONObject(s);
                }
            } catch (JSONException e) {
                LogManager.log(e);
            }

            JSONObject walkInJSONObject = null;
            try {
                String s = optString(WALK_IN_ENTITY_KEY);
                if (!TextUtils.isEmpty(s)) {
                    walkInJSONObject = new JSONObject(s);
                }
            } catch (JSONException e) {
                LogManager.log(e);
            }

            JSONObject employeeJSONObject = null;
            try {
                String s = optString(EMPLOYEE_KEY);
                if (!TextUtils.isEmpty(s)) {
                    employeeJSONObject = new JSONObject(s);
                }
            } catch (JSONException e) {
                LogManager.log(e);
            }

            if (companyJSONObject != null) {
                try {
                    // The current company id is set before the company row is written; optInt
                    // yields 0 when id is missing.
                    Integer companyId = companyJSONObject.optInt("id");
                    UserSession.getInstance().setCurrentCompanyId(companyId);

                    SyncableEntity.replaceFromJSON(DBCompany.class, companyJSONObject);
                } catch (Exception e) {
                    LogManager.log(e);
                }
            }

            if (walkInJSONObject != null) {
                try {
                    SyncableEntity.replaceFromJSON(DBWalkIn.class, walkInJSONObject);
                } catch (Exception e) {
                    LogManager.log(e);
                }
            }

            try {
                // isSessionNew is passed as replaceAll, so a new session wipes and reloads
                // employees, schedules and services, while the same session only upserts them.
                parseEntitiesList(SERVICE_PROVIDERS_KEY, DBEmployee.class, isSessionNew);
            } catch (Exception e) {
                LogManager.log(e);
            }

            try {
                parseEntitiesList(EMPLOYEE_SCHEDULES_KEY, DBEmployeeSchedule.class, isSessionNew);
            } catch (Exception e) {
                LogManager.log(e);
            }

            try {
                parseEntitiesList(SERVICES_KEY, DBProductService.class, isSessionNew);
            } catch (Exception e) {
                LogManager.log(e);
            }

            if (employeeJSONObject != null) {
                try {
                    DBEmployee owner = SyncableEntity.replaceFromJSON(DBEmployee.class, employeeJSONObject);
                    // The owner is written after the employee list, so a new-session wipe of
                    // DBEmployee cannot remove it.
                    UserSession.getInstance().setCurrentUserId(owner.id);
                } catch (Exception e) {
                    LogManager.log(e);
                }
            }

            // These broadcasts depend only on the JSON having been parsed, not on the replace
            // having succeeded.
            if (companyJSONObject != null) {
                IntentBuilder.dataDidChange(DBCompany.class).broadcast();
            }

            if (walkInJSONObject != null) {
                IntentBuilder.dataDidChange(DBWalkIn.class).broadcast();
            }
        }

        /**
         * A missing or null key leaves the table untouched; with replaceAll, every row of clazz is
         * deleted first. The logged count includes empty objects that were skipped.
         */
        protected <T extends SyncableEntity> void parseEntitiesList(String key, Class<T> clazz, boolean replaceAll) throws Exception {
            if (isNull(key)) {
                return;
            }
            JSONArray array = getJSONArray(key);

            if (replaceAll) {
                new Delete().from(clazz).execute();
            }

            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                if (item.length() == 0) {
                    continue;
                }
                SyncableEntity.replaceFromJSON(clazz, item);
            }
            LogManager.log("%s received: %d", clazz.getSimpleName(), array.length());
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            // The main-thread task clears this flag when processData ends, even if it throws.
            final AtomicBoolean hasDataToProcess = new AtomicBoolean(true);

            // processData runs on the main looper, and the caller blocks below until it finishes.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        processData();
                    } finally {
                        synchronized (hasDataToProcess) {
                            hasDataToProcess.set(false);
                            hasDataToProcess.notify();
                        }
                    }
                }
            });

            synchronized (hasDataToProcess) {
                // The while loop rechecks the flag, so a spurious wakeup cannot end the wait
                // early.
                while (hasDataToProcess.get()) {
                    try {
                        hasDataToProcess.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Receives form field settings and replaces the whole DBFormFieldSettings table with them.
     */
    public static class SubContactFormFieldsMessage extends ObjectListMessage {
        public SubContactFormFieldsMessage(String data) throws JSONException {
            super(data);
        }

        public SubContactFormFieldsMessage(List<DBFormFieldSettings> entities) throws JSONException {
            super(entities);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            parseEntitiesList(OBJECT_LIST_KEY, DBFormFieldSettings.class);
        }

        /**
         * Unlike SettingsMessage.parseEntitiesList, this version always deletes every row when the
         * key holds an array, so an empty array clears the table. Any exception is logged rather
         * than thrown, which can leave the table partly filled.
         */
        protected <T extends SyncableEntity> void parseEntitiesList(String key, Class<T> clazz) {
            try {
                if (isNull(key)) {
                    return;
                }
                JSONArray array = getJSONArray(key);

                if (array == null) {
                    return;
                }

                new Delete().from(clazz).execute();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    if (item.length() == 0) {
                        continue;
                    }

                    SyncableEntity entity = SyncableEntity.replaceFromJSON(clazz, item);

                    LogManager.log("%s received: %s", clazz.getName(), entity);
                }
            } catch (Exception e) {
                LogManager.log(e);
            }
        }
    }

    /**
     * Base for list messages: outgoing entities are serialized under objects, and receivers
     * collect what they stored or removed in mObjectListReplaced, exposed through
     * getObjectListReplaced.
     */
    abstract static class ObjectListMessage extends CompanyRelatedLocalSyncMessage {
        static final String OBJECT_LIST_KEY = "objects";

        private List<SyncableEntity> mObjectListReplaced = new ArrayList<>();

        /**
         * Wraps a single entity in a one-element list under the same key.
         */
        public ObjectListMessage(SyncableEntity entity) throws JSONException {
            List<SyncableEntity> entities = new ArrayList<>();
            entities.add(entity);
            serializeEntities(OBJECT_LIST_KEY, entities);
        }

        public ObjectListMessage(String data) throws JSONException {
            super(data);
        }

        public ObjectListMessage() { }

        /**
         * Outgoing constructors do not read companyId; it is added later by
         * CompanyRelatedLocalSyncMessage.onSend.
         */
        ObjectListMessage(List<? extends SyncableEntity> entities) throws JSONException {
            serializeEntities(OBJECT_LIST_KEY, entities);
        }

        List<SyncableEntity> getObjectListReplaced() {
            return mObjectListReplaced;
        }
    }

    /**
     * Chooses the message class from the first entity only; for example, a list starting with a
     * DBOrder becomes an OrderOnHoldListMessage whatever follows. An empty list or an unsupported
     * first type throws.
     */
    public static ObjectListMessage createMessageForEntityList(List<SyncableEntity> entities) throws Exception {
        if (entities.isEmpty()) {
            throw new Exception("Entity list is empty");
        }

        SyncableEntity entity = entities.get(0);

        if (entity instanceof DBWalkInCustomer) {
            return new CheckInListMessage(entities);

        } else if (entity instanceof DBOrder) {
            return new OrderOnHoldListMessage(entities);

        } else if (entity instanceof DBBooking) {
            return new BookingsListMessage(entities);

        } else if (entity instanceof DBRestaurantObject) {
            return new RestaurantTablesListMessage(entities);

        } else {
            throw new Exception("Entity type is not supported");
        }
    }
}
