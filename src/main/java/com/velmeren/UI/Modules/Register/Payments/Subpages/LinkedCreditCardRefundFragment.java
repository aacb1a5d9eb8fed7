/*
 * Shows no form of its own. showPaymentForm hides every element and starts the refund at once
 * against the original payment and the order's customer, using the requested amount made positive.
 * The void listener either finalizes the payment from the response or cancels the page.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardPaymentTask;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardVoidTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;

/**
 * Refunds to the card of the original payment: the refund is sent against that payment's
 * transaction, falling back on a refund when the void is refused.
 */
public class LinkedCreditCardRefundFragment extends TokenPaymentFragment {
    @Override
    public void showPaymentForm() {
        if (mForm == null) {
            return;
        }

        hideAllUiElements();

        DBOrder order = getOrder();
        DBCustomer customer = order.getCustomer();
        DBPayment originalPayment = getOriginalPayment();

        // Without an original payment or a customer there is nothing to refund against, so the
        // page cancels instead.
        if (originalPayment == null || customer == null) {
            requestToCancelPayment();
            return;
        }

        // A negative requested amount such as -25.00 is sent as 25.00.
        refundPayment(order, customer, originalPayment, Math.abs(getRequestedPaymentAmount()));
    }

    @Override
    protected boolean shouldFallbackOnRefundIfVoidFails() {
        return true;
    }

    @Override
    protected CreditCardVoidTask.CreditCardVoidCompletionListener getVoidCompletionListener() {
        return new CreditCardVoidTask.CreditCardVoidCompletionListener() {
            @Override
            public void onCreditCardVoidCompleted(CreditCardVoidTask task, boolean success, String message, CreditCardPaymentTask.CreditCardPaymentResponse response) {
                // The reference is cleared before either branch, so the finished task is no longer
                // held.
                mCreditCardVoidTask = null;

                if (success && response != null) {
                    finalizePayment(response);
                } else {
                    // A failed void, or a success without a response, shows the message as a toast
                    // and then cancels the page.
                    ICAlertDialog.toastError(message);
                    requestToCancelPayment();
                }
            }
        };
    }
}
