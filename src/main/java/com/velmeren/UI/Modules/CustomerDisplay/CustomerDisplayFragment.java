/*
 * Drives a customer-facing screen that swaps among seven child pages as order snapshots are
 * broadcast. Each broadcast OrderInfo replaces the stored one, and register and loyalty input is
 * cleared when the order id changes. invalidatePage then picks a page from the order's contents
 * and register state, pushes the snapshot into every page, and swaps the container only when the
 * page differs. Child pages report user actions through the listener interfaces, whose handlers
 * switch pages directly. mCurrentPage and mCompletedOrderId hold the state that page selection
 * reads.
 */
package com.velmeren.UI.Modules.CustomerDisplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.DisplayMessageFragment;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.DisplayReceiptFragment;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.DisplaySignatureFragment;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.DisplayStartFragment;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.DisplayTipsFragment;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.Loyalty.DisplayCustomerLoyaltyFragment;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.Register.DisplayRegisterFragment;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * The customer display: shows the page for the register's state as its order info arrives.
 */
public class CustomerDisplayFragment extends ModuleDetailFragment implements DisplayRegisterFragment.EventListener,
        DisplayCustomerLoyaltyFragment.EventListener, DisplaySignatureFragment.EventListener,
        DisplayReceiptFragment.EventListener, DisplayTipsFragment.EventListener {
    private final DisplayStartFragment mStartFragment = new DisplayStartFragment();
    private final DisplayRegisterFragment mRegisterFragment = new DisplayRegisterFragment();
    private final DisplayCustomerLoyaltyFragment mLoyaltyFragment = new DisplayCustomerLoyaltyFragment();
    private final DisplaySignatureFragment mSignatureFragment = new DisplaySignatureFragment();
    private final DisplayMessageFragment mMessageFragment = new DisplayMessageFragment();
    private final DisplayReceiptFragment mReceiptFragment = new DisplayReceiptFragment();
    private final DisplayTipsFragment mTipsFragment = new DisplayTipsFragment();

    /**
     * Latest snapshot. It is null until one arrives, or when a broadcast carries none, and null
     * sends the display to its start page.
     */
    private OrderInfo mOrderInfo;
    /**
     * Order id that the receipt page reported as finished, so later finalized snapshots of that
     * order show the start page instead of the receipt again.
     */
    private String mCompletedOrderId;
    /**
     * Page currently in the container. It is compared by identity to skip redundant transactions
     * and to keep the loyalty page open across updates.
     */
    private ICFragment mCurrentPage;

    private final ICFragment.UiThreadBroadcastReceiver mOrderInfoReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            onOrderInfoReceived((OrderInfo) intent.getSerializableExtra(OrderInfo.CUSTOMER_DISPLAY_ORDER_INFO_KEY));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_customer_display, container, false);

        mRegisterFragment.setListener(this);
        mLoyaltyFragment.setListener(this);
        mSignatureFragment.setListener(this);
        mReceiptFragment.setListener(this);
        mTipsFragment.setListener(this);

        // Cleared because a fresh view has an empty container, so showPage must not skip the
        // transaction for the page that was shown before.
        mCurrentPage = null;
        invalidatePage();

        return view;
    }

    @Override
    public void onActivated() {
        CustomerDisplayClient.getInstance().testConnectionToServer();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        BroadcastManager.observeBroadcast(observe, OrderInfo.CUSTOMER_DISPLAY_ORDER_INFO_DID_ARRIVE, mOrderInfoReceiver);
    }

    private void onOrderInfoReceived(OrderInfo orderInfo) {
        // A null on either side counts as a new order, e.g. the first snapshot or a cleared one;
        // otherwise the ids are compared. This keeps partial register or loyalty input from one
        // order out of the next.
        boolean isNewOrder = orderInfo == null || mOrderInfo == null
                || !orderInfo.getOrderId().equals(mOrderInfo.getOrderId());
        if (isNewOrder) {
            mRegisterFragment.resetCustomerInfo();
            mLoyaltyFragment.reset();
        }

        mOrderInfo = orderInfo;
        invalidatePage();
    }

    private void invalidatePage() {
        // Broadcasts can arrive while there is no view, and then there is no container to place a
        // page into.
        if (view == null) {
            return;
        }

        OrderInfo orderInfo = mOrderInfo;
        ICFragment page;
        // Precedence: no order, or an empty unfinalized one, gives the start page. A finalized
        // order takes priority over any register state. Next come signature, tips and payment
        // error; the loyalty page stays if it is open; otherwise the register page is shown. For
        // example, a finalized order whose id matches mCompletedOrderId returns to start, while a
        // different finalized order with skip-receipt on shows the message page.
        if (orderInfo == null || (orderInfo.getItemsInfo().isEmpty() && !orderInfo.isIsFinalized())) {
            page = mStartFragment;
        } else if (orderInfo.isIsFinalized()) {
            if (orderInfo.getOrderId().equals(mCompletedOrderId)) {
                page = mStartFragment;
            } else if (orderInfo.isSkipReceiptEnabled()) {
                page = mMessageFragment;
            } else {
                page = mReceiptFragment;
            }
        } else if (orderInfo.getRegisterState() == CustomerDisplayServer.State.SIGNATURE) {
            page = mSignatureFragment;
        } else if (orderInfo.getRegisterState() == CustomerDisplayServer.State.TIPS) {
            page = mTipsFragment;
        } else if (orderInfo.getRegisterState() == CustomerDisplayServer.State.PAYMENT_ERROR) {
            page = mMessageFragment;
        } else if (mCurrentPage == mLoyaltyFragment) {
            page = mLoyaltyFragment;
        } else {
            page = mRegisterFragment;
        }

        // Every page gets the snapshot even when it is not shown, so a later switch displays
        // current data. The receipt page keeps its last non-null order.
        mRegisterFragment.setOrderInfo(orderInfo);
        mLoyaltyFragment.setOrderInfo(orderInfo);
        mSignatureFragment.setOrderInfo(orderInfo);
        mMessageFragment.setOrderInfo(orderInfo);
        mTipsFragment.setOrderInfo(orderInfo);
        if (orderInfo != null) {
            mReceiptFragment.setOrderInfo(orderInfo);
        }

        showPage(page);
    }

    private void showPage(ICFragment page) {
        if (page == mCurrentPage) {
            return;
        }

        mCurrentPage = page;
        getChildFragmentManager().beginTransaction()
                .replace(R.id.customer_display_page_container, page)
                .commitAllowingStateLoss();
    }

    // region DisplayRegisterFragment.EventListener
    @Override
    public void onEnterLoyaltyNumberPressed() {
        showPage(mLoyaltyFragment);
    }

    @Override
    public void onLoyaltyInfoRequestStarted() {
    }

    @Override
    public void onLoyaltyInfoRequestCompleted(CustomerInfo customerInfo) {
    }
    // endregion

    // region DisplayCustomerLoyaltyFragment.EventListener
    @Override
    public void onCloseLoyalty() {
        showPage(mRegisterFragment);
    }

    @Override
    public void onCloseWelcomeMessage() {
        showPage(mRegisterFragment);
    }

    @Override
    public void onCustomerSelected(CustomerInfo customerInfo) {
        if (mOrderInfo != null) {
            mOrderInfo.setCustomerInfo(customerInfo);
        }
    }
    // endregion

    // region DisplaySignatureFragment.EventListener
    @Override
    public void onSignatureSend() {
        showPage(mMessageFragment);
    }
    // endregion

    // region DisplayTipsFragment.EventListener
    @Override
    public void onTipsSend() {
        showPage(mMessageFragment);
    }
    // endregion

    // region DisplayReceiptFragment.EventListener
    @Override
    public void onOrderComplete() {
        // Recorded so that finalized snapshots still arriving for this order keep showing the
        // start page; see invalidatePage.
        mCompletedOrderId = mOrderInfo == null ? null : mOrderInfo.getOrderId();
        showPage(mStartFragment);
    }
    // endregion
}
