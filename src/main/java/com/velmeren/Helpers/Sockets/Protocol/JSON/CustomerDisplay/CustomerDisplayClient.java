/*
 * Runs one shared socket client on the customer display that talks to the register. It reports
 * that it searches for the server and stores any address it is given in the customer display
 * record. Each send method wraps its data in a protocol message tagged with the order's id and
 * passes it to the base client. Incoming order messages update the id of the order the register is
 * showing.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Sockets.SocketClient;
import com.velmeren.Helpers.Sockets.SocketConnection;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;

import org.json.JSONException;

/** The customer display's end of the link: receives the register's order, sends back what the customer enters. */
public class CustomerDisplayClient extends SocketClient {
    /**
     * Created lazily under the class lock in getInstance, and then reused for the life of the
     * process.
     */
    private static CustomerDisplayClient sInstance;

    /**
     * volatile, so that an id set in onMessageReceived is visible to callers of
     * getCurrentOrderMobileId on other threads.
     */
    private volatile String mCurrentOrderMobileId;

    private CustomerDisplayClient() {
        super(new CustomerDisplayProtocol());
    }

    public static synchronized CustomerDisplayClient getInstance() {
        if (sInstance == null) {
            sInstance = new CustomerDisplayClient();
        }
        return sInstance;
    }

    @Override
    protected String getServerAddress() {
        return DBCustomerDisplay.getServerIPAddress();
    }

    @Override
    protected int getServerPort() {
        // The port comes from the server class, so both ends use the same value.
        return CustomerDisplayServer.getServerPort();
    }

    @Override
    protected boolean searchesForServer() {
        return true;
    }

    @Override
    protected void setServerAddress(String address) {
        DBCustomerDisplay.setServerIPAddress(address);
    }

    public String getCurrentOrderMobileId() {
        return mCurrentOrderMobileId;
    }

    /** Opens the link anew (searching for the register when no address is kept) and asks the register for its current order. */
    public void testConnectionToServer() {
        disconnect();
        send(new CustomerDisplayProtocol.PingMessage());
    }

    public void sendCustomerInfo(OrderInfo orderInfo, DBOrder.OrderCustomerInfo customerInfo) {
        // Building a message can throw JSONException. The exception is logged and the data is not
        // sent, and the caller gets no error. Every send method below follows this pattern.
        try {
            send(new CustomerDisplayProtocol.CustomerInfoMessage(orderInfo, customerInfo));
        } catch (JSONException e) {
            LogManager.log(e);
        }
    }

    public void sendCustomer(OrderInfo orderInfo, DBCustomer customer) {
        try {
            send(new CustomerDisplayProtocol.CustomerMessage(orderInfo, customer));
        } catch (JSONException e) {
            LogManager.log(e);
        }
    }

    public void sendReceiptOptions(OrderInfo orderInfo,
                                   CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions receiptOptions) {
        try {
            send(new CustomerDisplayProtocol.ContactDetailsMessage(orderInfo, receiptOptions));
        } catch (JSONException e) {
            LogManager.log(e);
        }
    }

    public void sendSignature(OrderInfo orderInfo, String signatureSvg) {
        try {
            send(new CustomerDisplayProtocol.SignatureMessage(orderInfo, signatureSvg));
        } catch (JSONException e) {
            LogManager.log(e);
        }
    }

    public void sendUserActivityNotification(OrderInfo orderInfo, boolean isActive) {
        try {
            send(new CustomerDisplayProtocol.UserActivityMessage(orderInfo, isActive));
        } catch (JSONException e) {
            LogManager.log(e);
        }
    }

    @Override
    public void onMessageReceived(SocketConnection connection, ICProtocolMessage message) {
        // Only order messages change state here; any other incoming message is ignored by this
        // client.
        if (message instanceof CustomerDisplayProtocol.OrderInfoMessage) {
            OrderInfo orderInfo = ((CustomerDisplayProtocol.OrderInfoMessage) message).getOrderInfo();
            // A message without order info clears the id.
            mCurrentOrderMobileId = orderInfo == null ? null : orderInfo.getOrderId();
        }
    }
}
