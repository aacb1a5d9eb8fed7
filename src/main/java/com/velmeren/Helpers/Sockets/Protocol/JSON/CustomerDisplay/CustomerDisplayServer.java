/*
 * Serves the customer-facing displays from one shared instance: the register feeds it the current
 * order and moves through a stack of screen states, and each change becomes one order snapshot
 * sent to every linked display. The state stack, order, tip data and chosen payment method are
 * shared fields guarded by the instance lock. Each mutator that sends changes the fields under the
 * lock and then calls sendOrderInfo, which builds the snapshot through createOrderInfo. A display
 * that links up or sends a ping gets the same snapshot on its own connection. Nothing is sent
 * while no order is set.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay;

import android.text.TextUtils;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.SocketConnection;
import com.velmeren.Helpers.Sockets.SocketServer;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.PaymentMethodInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.TipsInfo;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The register's end of the link to its customer displays: shows them the order and the payment steps. */
public class CustomerDisplayServer extends SocketServer {
    public static final String PORT_KEY = "CUSTOMER_DISPLAY_PORT";
    /**
     * Used when no port is stored under PORT_KEY.
     */
    private static final int DEFAULT_PORT = 8788;

    private static CustomerDisplayServer sInstance;

    /**
     * Screens stacked over the sale screen: the head is the current state, and an empty stack
     * means SALE.
     */
    private final Deque<State> mStates = new ArrayDeque<>();
    private DBOrder mOrder;
    private TipsInfo mTipsInfo;
    /**
     * Null until setDiscountedPaymentMethods is first called; after that it is a list, empty when
     * that call got null.
     */
    private List<PaymentMethodInfo> mDiscountedPaymentMethods;
    private String mPaymentMethod;
    /**
     * The tip chosen on the payment screens; for a finalized order createOrderInfo sends the
     * order's own tips instead.
     */
    private double mTipAmount;

    public enum State {
        SALE(0),
        PAYMENT_METHODS(1),
        TIPS(2),
        SIGNATURE(3),
        PAYMENT_ERROR(4);

        private final int mId;

        State(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Unknown ids fall back to SALE instead of failing, so an id of 9 gives SALE.
         */
        public static State stateFromId(int id) {
            for (State state : values()) {
                if (state.mId == id) {
                    return state;
                }
            }
            return SALE;
        }
    }

    private CustomerDisplayServer() {
        super(new CustomerDisplayProtocol());
    }

    /**
     * Lazily created; the method lock keeps two threads from building two servers.
     */
    public static synchronized CustomerDisplayServer getInstance() {
        if (sInstance == null) {
            sInstance = new CustomerDisplayServer();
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

    public synchronized State getState() {
        // peek gives the most recently pushed state.
        return mStates.isEmpty() ? State.SALE : mStates.peek();
    }

    public void pushState(State state) {
        synchronized (this) {
            mStates.push(state);
        }
        // The snapshot is sent after the change, so every display moves to the new top state.
        sendOrderInfo();
    }

    public void popState() {
        synchronized (this) {
            // poll on an empty stack returns null instead of throwing, so popping past the root
            // just stays on SALE.
            mStates.poll();
        }
        sendOrderInfo();
    }

    public void popToRootState() {
        synchronized (this) {
            // Leaving the payment screens also drops the tip and payment choice; the discounted
            // methods are kept.
            mStates.clear();
            mTipsInfo = null;
            mPaymentMethod = null;
            mTipAmount = 0;
        }
        sendOrderInfo();
    }

    public synchronized void setDiscountedPaymentMethods(List<PaymentMethod> paymentMethods) {
        List<PaymentMethodInfo> infos = new ArrayList<>();
        if (paymentMethods != null) {
            for (PaymentMethod paymentMethod : paymentMethods) {
                infos.add(new PaymentMethodInfo(paymentMethod));
            }
        }
        // Replaces the list without sending; it reaches the displays with the next snapshot.
        mDiscountedPaymentMethods = infos;
    }

    public synchronized void setTipsInfo(TipsInfo tipsInfo) {
        // Stored without sending, unlike updateTipState.
        mTipsInfo = tipsInfo;
    }

    public void updatePaymentMethod(String paymentMethod) {
        synchronized (this) {
            mPaymentMethod = paymentMethod;
        }
        sendOrderInfo();
    }

    public void updateTipState(TipsInfo tipsInfo, double tipAmount) {
        synchronized (this) {
            // A null tipsInfo keeps the stored one, so a caller can change only the amount.
            if (tipsInfo != null) {
                mTipsInfo = tipsInfo;
            }
            mTipAmount = tipAmount;
        }
        sendOrderInfo();
    }

    /** Shows the order on the displays; a new order starts over from the sale state. */
    public void notifyClientsAboutUpdate(DBOrder order, boolean resetState) {
        synchronized (this) {
            // a completed order stays for the customer's receipt choice until the next sale has items
            if (mOrder != null && mOrder.isFinalized() && order != null && !order.isFinalized() && order.getItems().isEmpty()) {
                return;
            }
            // A null order on either side counts as new; otherwise the mobileId decides, so edits
            // to the same order keep the current screen unless resetState is set.
            boolean isNewOrder = mOrder == null || order == null || !order.mobileId.equals(mOrder.mobileId);
            mOrder = order;
            if (isNewOrder || resetState) {
                mStates.clear();
                mTipsInfo = null;
                mPaymentMethod = null;
                mTipAmount = 0;
            }
        }
        // With a null order createOrderInfo returns null, so nothing goes out.
        sendOrderInfo();
    }

    private synchronized OrderInfo createOrderInfo() {
        if (mOrder == null) {
            return null;
        }
        // getState takes the same lock again, which Java's reentrant monitors allow.
        OrderInfo orderInfo = new OrderInfo(mOrder, getState());
        orderInfo.setTipsInfo(mTipsInfo);
        orderInfo.setTipAmount(mTipAmount);
        // While the order is open, the balance due is its total still to pay.
        orderInfo.setBalanceDue(mOrder.getTotalToPay());
        orderInfo.setPaymentMethod(mPaymentMethod);
        orderInfo.setDiscountedPaymentMethods(mDiscountedPaymentMethods);
        if (mOrder.isFinalized()) {
            // the completed order: what was paid, and how
            Set<String> paymentMethods = new LinkedHashSet<>();
            for (DBPayment payment : mOrder.getPayments()) {
                paymentMethods.add(payment.getMethodName());
            }
            double tipAmount = Money.add(mOrder.getTipAmount(), mOrder.getPendingTipAmount());
            orderInfo.setTipAmount(tipAmount);
            // The paid total includes the tip, so paying 55.00 with a 5.00 tip shows a balance of
            // 50.00.
            orderInfo.setBalanceDue(Money.subtract(mOrder.getPaidTotal(), tipAmount));
            orderInfo.setPaymentMethod(TextUtils.join(", ", paymentMethods));
        }
        return orderInfo;
    }

    private synchronized void sendOrderInfo() {
        // With no display linked, the snapshot isn't even built.
        if (getConnections().isEmpty()) {
            return;
        }
        OrderInfo orderInfo = createOrderInfo();
        if (orderInfo == null) {
            return;
        }
        try {
            sendToAll(new CustomerDisplayProtocol.OrderInfoMessage(orderInfo), null);
        } catch (Exception e) {
            // A send failure is only logged; the caller's change of state still stands.
            LogManager.log(e);
        }
    }

    @Override
    protected synchronized void onClientConnected(SocketConnection connection) {
        // Only the new link gets the snapshot, so it starts on the same screen as the others.
        OrderInfo orderInfo = createOrderInfo();
        if (orderInfo == null) {
            return;
        }
        try {
            connection.send(new CustomerDisplayProtocol.OrderInfoMessage(orderInfo));
        } catch (Exception e) {
            LogManager.log(e);
        }
    }

    @Override
    public void onMessageReceived(SocketConnection connection, ICProtocolMessage message) {
        if (message instanceof CustomerDisplayProtocol.PingMessage) {
            // A ping is answered with the current snapshot, sent to that display alone.
            onClientConnected(connection);
        }
    }
}
