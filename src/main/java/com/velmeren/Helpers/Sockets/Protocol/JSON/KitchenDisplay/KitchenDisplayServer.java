/*
 * Sends orders from the register to linked kitchen displays and, on the display side, keeps each
 * received item as a kitchen row. notifyClientsAboutUpdate wraps the order and its items in an
 * OrderUpdateMessage and sends it to every link. On arrival, onReceive updates or adds one
 * DBKitchenOrderItem per item, matched by the item's mobileId, inside one database transaction. It
 * then broadcasts the kitchen-item change event on the main thread. Both ends use the nested
 * Protocol class.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay;

import android.content.Intent;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBKitchenOrderItem;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.SocketConnection;
import com.velmeren.Helpers.Sockets.SocketServer;
import com.velmeren.UI.Modules.KitchenDisplay.Order.ItemInfo;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Sockets.ICCommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** The register's end of the link to its kitchen displays: sends them the orders sent to the kitchen. */
public class KitchenDisplayServer extends SocketServer {
    public static final String PORT_KEY = "KITCHEN_DISPLAY_PORT";
    private static final int DEFAULT_PORT = 8789;

    private static KitchenDisplayServer sInstance;

    public static class Protocol extends ICCommunicationProtocol {
        public static final String PROTOCOL_VERSION_ERROR_EVENT = "KD_PROTOCOL_VERSION_ERROR_EVENT";
        private static final int PROTOCOL_VERSION = 1;

        /** An order with the items to prepare; forcePrint: sent again on purpose, even if sent before. */
        public static class OrderUpdateMessage extends ICProtocolMessage {
            static final String ORDER_KEY = "order";
            static final String ITEMS_KEY = "items";
            static final String FORCE_PRINT_KEY = "forcePrint";

            /**
             * Builds the message from received JSON text; onReceive then reads its fields.
             */
            public OrderUpdateMessage(String data) throws JSONException {
                super(data);
            }

            /**
             * Sender side: the order goes as its map representation and the items as a serialized
             * list.
             */
            OrderUpdateMessage(DBOrder order, List<DBOrderItem> orderItems, boolean forcePrint) throws JSONException {
                put(ORDER_KEY, new JSONObject(order.toMapRepresentation()));
                serializeEntities(ITEMS_KEY, orderItems);
                put(FORCE_PRINT_KEY, forcePrint);
            }

            /** On the kitchen display: keeps the order's items as its rows; a bumped item comes back only when forced. */
            @Override
            public void onReceive() throws Exception {
                super.onReceive();
                // The order's mobileId ties every stored row to its order.
                long orderMobileId = getJSONObject(ORDER_KEY).getLong("mobileId");
                // A missing forcePrint reads as false, as a plain update.
                boolean forcePrint = optBoolean(FORCE_PRINT_KEY);
                JSONArray items = getJSONArray(ITEMS_KEY);
                // One transaction for the whole list: if any item throws, setTransactionSuccessful
                // is skipped and no row from this message is kept.
                ActiveAndroid.beginTransaction();
                try {
                    for (int i = 0; i < items.length(); i++) {
                        // A scratch item filled from JSON only to read its fields through
                        // ItemInfo; it is never saved.
                        DBOrderItem orderItem = new DBOrderItem();
                        orderItem.mapPropertyValuesFromJSON(items.getJSONObject(i));
                        ItemInfo info = new ItemInfo(orderItem);
                        // Finds the row already kept for this order item, so a resend updates it
                        // instead of adding a second one.
                        DBKitchenOrderItem item = new Select().from(DBKitchenOrderItem.class)
                                .where("orderItemMobileId = ?", orderItem.mobileId)
                                .executeSingle();
                        if (item == null) {
                            item = new DBKitchenOrderItem();
                            item.orderMobileId = orderMobileId;
                            item.orderItemMobileId = orderItem.mobileId;
                            item.isDeleted = info.isDeleted();
                        } else if (forcePrint || info.isDeleted()) {
                            item.isDeleted = info.isDeleted();
                        }
                        // The item's details are refreshed on every receive, whatever the flag.
                        item.itemName = info.getProductName();
                        item.itemDescription = info.getDescription();
                        item.itemSku = info.getSKU();
                        item.quantity = info.getQuantity();
                        item.canBeGrouped = info.canBeGrouped();
                        // The creation time arrives as milliseconds and is kept as a
                        // java.sql.Date.
                        item.createdOn = new java.sql.Date(info.getCreatedOn());
                        item.saveWithoutRelations();
                    }
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
                // Reached only when every item was saved; an exception skips the broadcast.
                BroadcastManager.sendBroadcastOnMainThread(new Intent(SyncableEntity.getDataDidChangeEventName(DBKitchenOrderItem.class)));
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
                return PROTOCOL_VERSION_ERROR_EVENT;
            }
        }
    }

    private KitchenDisplayServer() {
        super(new Protocol());
    }

    public static synchronized KitchenDisplayServer getInstance() {
        if (sInstance == null) {
            sInstance = new KitchenDisplayServer();
        }
        return sInstance;
    }

    static int getServerPort() {
        return Settings.getInt(PORT_KEY, DEFAULT_PORT);
    }

    @Override
    protected int getPort() {
        return getServerPort();
    }

    public void notifyClientsAboutUpdate(DBOrder order, List<DBOrderItem> orderItems, boolean forcePrint) throws JSONException {
        // With no display linked, the message isn't even built.
        if (getConnections().isEmpty()) {
            return;
        }
        // A JSONException from building the message goes to the caller.
        sendToAll(new Protocol.OrderUpdateMessage(order, orderItems, forcePrint), null);
    }

    @Override
    public void onMessageReceived(SocketConnection connection, ICProtocolMessage message) {
    }
}
