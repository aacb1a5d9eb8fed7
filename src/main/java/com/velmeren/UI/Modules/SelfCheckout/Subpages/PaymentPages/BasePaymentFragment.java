/*
 * Wraps one register payment method page in a self checkout screen and forwards how it ended.
 * showPaymentPage works out what is still owed, sets up the page with it, makes this fragment its
 * listener and places it in payment_page_container. If the view does not exist yet, onViewCreated
 * does the placing later. Finished and cancelled payments go on to the host, a retry is reported
 * as a cancel with no payment, and errors show in a dialog here; tips and the all-completed signal
 * are dropped.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * Holds one payment method page for the rest of the order's total and reports how the payment ended.
 */
public class BasePaymentFragment<T extends PaymentMethodPageFragment> extends ICFragment
        implements PaymentMethodPageFragment.EventListener {

    public interface EventListener extends ICFragment.EventListener {
        void onPaymentFinished(DBPayment payment);
        void onPaymentCancelled(DBPayment payment);
    }

    /**
     * Placed by showPaymentPage or onViewCreated, whichever runs once both the page and the view
     * exist.
     */
    private T mPaymentPage;

    public void showPaymentPage(DBOrder order, PaymentMethod method, T paymentPage) {
        // Charge total minus paid total through Money.subtract: a 30.00 charge with 12.50 paid
        // gives 17.50, used as both the requested amount and the rest to pay.
        double restToPay = Money.subtract(order.getChargeTotal(), order.getPaidTotal());

        paymentPage.setPaymentMethod(method);
        paymentPage.setOrder(order);
        paymentPage.setRequestedPaymentAmount(restToPay);
        paymentPage.setRestToPay(restToPay);
        // The page reports back to this fragment, which passes the result on to its own listener.
        paymentPage.setListener(this);

        mPaymentPage = paymentPage;
        showPaymentPage();
    }

    private void showPaymentPage() {
        if (getView() == null || mPaymentPage == null) {
            return;
        }

        // replace removes any page placed before. Allowing state loss lets this run after the
        // activity saved its state, though the change may then be lost on restore.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.payment_page_container, mPaymentPage)
                .commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_self_checkout_base_payment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showPaymentPage();
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public void onTipsReceived(double tipAmount) {
    }

    @Override
    public void onPaymentMethodPageFinishedPayment(DBPayment payment, boolean allPaymentsCompleted) {
        if (getListener() != null) {
            getListener().onPaymentFinished(payment);
        }
    }

    @Override
    public void onPaymentMethodPageCancelledPayment(DBPayment payment) {
        if (getListener() != null) {
            getListener().onPaymentCancelled(payment);
        }
    }

    @Override
    public void onPaymentMethodPagePaymentError(String errorMessage) {
        ICAlertDialog.error(errorMessage);
    }

    @Override
    public void onPaymentMethodPagePaymentRetry() {
        if (getListener() != null) {
            getListener().onPaymentCancelled(null);
        }
    }

    @Override
    public void onPaymentMethodPageCompletedPayments() {
    }
}
