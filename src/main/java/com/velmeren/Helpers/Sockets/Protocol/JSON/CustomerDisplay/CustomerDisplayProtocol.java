/*
 * Defines the messages sent between a register and its customer display, each carrying an order id
 * field and a data field. Every message type has one constructor from received text and one from
 * the values to send. onReceive decodes the data field and publishes it as a broadcast on the main
 * thread, using an action and an extra name from the constants here. All message types report the
 * device's user-defined name and protocol version 1.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay;

import android.content.Intent;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Sockets.ICCommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * What a register and its customer display say to each other: the register sends the order as the
 * display shows it; the display sends back what the customer entered, each as a sticky broadcast
 * on the register.
 */
public class CustomerDisplayProtocol extends ICCommunicationProtocol {
    /**
     * Action and extra names for the broadcasts below: receivers filter on the action and read the
     * value under the matching key.
     */
    public static final String PROTOCOL_VERSION_ERROR_EVENT = "CD_PROTOCOL_VERSION_ERROR_EVENT";
    public static final String SIGNATURE_DID_ARRIVE = "CUSTOMER_DISPLAY_SIGNATURE_DID_ARRIVE";
    public static final String SIGNATURE_KEY = "CUSTOMER_DISPLAY_SIGNATURE_KEY";
    public static final String TIPS_DID_ARRIVE = "CUSTOMER_DISPLAY_TIPS_DID_ARRIVE";
    public static final String TIP_KEY = "CUSTOMER_DISPLAY_TIP_KEY";
    public static final String CUSTOMER_INFO_DID_ARRIVE = "CUSTOMER_DISPLAY_CUSTOMER_INFO_DID_ARRIVE";
    public static final String CUSTOMER_INFO_KEY = "CUSTOMER_DISPLAY_CUSTOMER_INFO_KEY";
    public static final String CUSTOMER_DID_ARRIVE = "CUSTOMER_DISPLAY_CUSTOMER_DID_ARRIVE";
    public static final String CUSTOMER_MOBILE_ID_KEY = "CUSTOMER_DISPLAY_CUSTOMER_MOBILE_ID_KEY";
    public static final String RECEIPT_OPTIONS_DID_ARRIVE = "CUSTOMER_DISPLAY_RECEIPT_OPTIONS_DID_ARRIVE";
    public static final String RECEIPT_OPTIONS_KEY = "CUSTOMER_DISPLAY_RECEIPT_OPTIONS_KEY";
    public static final String USER_ACTIVITY_DID_CHANGE = "CUSTOMER_DISPLAY_USER_ACTIVITY_DID_CHANGE";
    public static final String USER_ACTIVITY_KEY = "CUSTOMER_DISPLAY_USER_ACTIVITY_KEY";
    /**
     * Every reply broadcast also carries the order id under this key, so a receiver can ignore
     * replies meant for another order.
     */
    public static final String ORDER_ID_KEY = "CUSTOMER_DISPLAY_ORDER_ID_KEY";

    /**
     * Returned as the protocol version by every message type in this protocol.
     */
    private static final int PROTOCOL_VERSION = 1;
    /**
     * JSON field names shared by all message types: the order id and the payload.
     */
    private static final String ORDER_ID_FIELD = "orderId";
    private static final String DATA_FIELD = "data";

    /**
     * Base for every message here; it supplies the order id field, the reply broadcast helper, and
     * the device name and version details.
     */
    abstract static class CustomerDisplayMessage extends ICProtocolMessage {
        CustomerDisplayMessage() { }

        /**
         * Builds a message from received text; used on the receiving side.
         */
        CustomerDisplayMessage(String data) throws JSONException {
            super(data);
        }

        /**
         * putOpt leaves the order id out when orderInfo or its id is null, and getOrderId then
         * returns null.
         */
        CustomerDisplayMessage(OrderInfo orderInfo) throws JSONException {
            putOpt(ORDER_ID_FIELD, orderInfo == null ? null : orderInfo.getOrderId());
        }

        String getOrderId() {
            return optString(ORDER_ID_FIELD, null);
        }

        /**
         * The broadcast is sent on the main thread. The value must be Serializable to travel as an
         * Intent extra.
         */
        void broadcast(String action, String key, Serializable value) {
            Intent intent = new Intent(action);
            intent.putExtra(ORDER_ID_KEY, getOrderId());
            intent.putExtra(key, value);
            BroadcastManager.sendBroadcastOnMainThread(intent);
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

    /** Register to display: the order and the state the register is in. */
    public static class OrderInfoMessage extends CustomerDisplayMessage {
        private OrderInfo mOrderInfo;

        public OrderInfoMessage(String data) throws JSONException {
            super(data);
        }

        OrderInfoMessage(OrderInfo orderInfo) throws JSONException {
            super(orderInfo);
            // Needs a non-null orderInfo, because toJson is called on it.
            put(DATA_FIELD, orderInfo.toJson());
        }

        OrderInfo getOrderInfo() {
            return mOrderInfo;
        }

        @Override
        public void onReceive() throws Exception {
            // The order info is parsed and kept before the broadcast, so the client can read it
            // from the message afterwards.
            super.onReceive();
            mOrderInfo = new OrderInfo(getJSONObject(DATA_FIELD));
            // Uses OrderInfo's own action and key instead of the reply helper, so there is no
            // separate order id extra.
            Intent intent = new Intent(OrderInfo.CUSTOMER_DISPLAY_ORDER_INFO_DID_ARRIVE);
            intent.putExtra(OrderInfo.CUSTOMER_DISPLAY_ORDER_INFO_KEY, mOrderInfo);
            BroadcastManager.sendBroadcastOnMainThread(intent);
        }
    }

    public static class CustomerInfoMessage extends CustomerDisplayMessage {
        public CustomerInfoMessage(String data) throws JSONException {
            super(data);
        }

        CustomerInfoMessage(OrderInfo orderInfo, DBOrder.OrderCustomerInfo customerInfo) throws JSONException {
            super(orderInfo);
            // The true flag is passed to both toJson and fromJson, so the sender and the receiver
            // use the same JsonParser mode.
            put(DATA_FIELD, JsonParser.toJson(customerInfo, true));
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();
            broadcast(CUSTOMER_INFO_DID_ARRIVE, CUSTOMER_INFO_KEY, JsonParser.fromJson(getString(DATA_FIELD), DBOrder.OrderCustomerInfo.class, true));
        }
    }

    public static class CustomerMessage extends CustomerDisplayMessage {
        public CustomerMessage(String data) throws JSONException {
            super(data);
        }

        CustomerMessage(OrderInfo orderInfo, DBCustomer customer) throws JSONException {
            super(orderInfo);
            // The customer must not be null; it is sent as its map representation.
            put(DATA_FIELD, new JSONObject(customer.toMapRepresentation()));
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();
            // The received customer replaces the local record and listeners for customer changes
            // are told. Only the mobile id is then broadcast, or null when no customer results.
            DBCustomer customer = SyncableEntity.replaceFromJSON(DBCustomer.class, getJSONObject(DATA_FIELD));
            BroadcastManager.broadcastEntityChanges(DBCustomer.class);
            broadcast(CUSTOMER_DID_ARRIVE, CUSTOMER_MOBILE_ID_KEY, customer == null ? null : customer.mobileId);
        }
    }

    public static class ContactDetailsMessage extends CustomerDisplayMessage {
        public ContactDetailsMessage(String data) throws JSONException {
            super(data);
        }

        ContactDetailsMessage(OrderInfo orderInfo, CustomerDisplayReceiptOptions receiptOptions) throws JSONException {
            super(orderInfo);
            // JsonParser is used without the flag on both ends.
            put(DATA_FIELD, JsonParser.toJson(receiptOptions));
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();
            broadcast(RECEIPT_OPTIONS_DID_ARRIVE, RECEIPT_OPTIONS_KEY, JsonParser.fromJson(getString(DATA_FIELD), CustomerDisplayReceiptOptions.class));
        }

        /** How the customer wants the receipt. */
        public static class CustomerDisplayReceiptOptions implements Serializable {
            public boolean noReceipt;
            public boolean printReceipt;
            public String phone;
            public String email;
            public boolean signUpForLoyalty;
        }
    }

    public static class SignatureMessage extends CustomerDisplayMessage {
        public SignatureMessage(String data) throws JSONException {
            super(data);
        }

        SignatureMessage(OrderInfo orderInfo, String signatureSvg) throws JSONException {
            super(orderInfo);
            // The SVG text is sent as a plain string and broadcast unchanged.
            put(DATA_FIELD, signatureSvg);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();
            broadcast(SIGNATURE_DID_ARRIVE, SIGNATURE_KEY, getString(DATA_FIELD));
        }
    }

    public static class TipsMessage extends CustomerDisplayMessage {
        public TipsMessage(String data) throws JSONException {
            super(data);
        }

        public TipsMessage(OrderInfo orderInfo, double tipAmount) throws JSONException {
            super(orderInfo);
            // Sent as a JSON number. On receipt, getDouble throws if the field is missing or not
            // numeric, and the exception leaves onReceive.
            put(DATA_FIELD, tipAmount);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();
            broadcast(TIPS_DID_ARRIVE, TIP_KEY, getDouble(DATA_FIELD));
        }
    }

    public static class UserActivityMessage extends CustomerDisplayMessage {
        public UserActivityMessage(String data) throws JSONException {
            super(data);
        }

        UserActivityMessage(OrderInfo orderInfo, boolean isActive) throws JSONException {
            super(orderInfo);
            // Sent as a JSON boolean and read back with getBoolean, which throws if the field is
            // missing.
            put(DATA_FIELD, isActive);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();
            broadcast(USER_ACTIVITY_DID_CHANGE, USER_ACTIVITY_KEY, getBoolean(DATA_FIELD));
        }
    }

    /** Display to register, to see that the link works; the register answers with the current order. */
    public static class PingMessage extends CustomerDisplayMessage {
        public PingMessage(String data) throws JSONException {
            super(data);
        }

        /**
         * Carries no order id and no data, and it adds no onReceive handling of its own.
         */
        PingMessage() { }
    }
}
