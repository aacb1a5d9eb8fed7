/*
 * Charges the order customer's membership through a single web payment, with no screen of its own.
 * createWebTask builds the request for the requested amount and never marks it as a refund. On
 * success the payment gets the response amount, type and transaction data and is reported as
 * finished directly. On failure an error toast is shown and the payment is cancelled.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Webservice.WebTask;

public class MembershipPaymentFragment extends WebPaymentWithoutUiFragment {
    @Override
    protected WebTask createWebTask() {
        DBOrder order = getOrder();

        // Refund is fixed to false, and the amount is the requested payment amount rather than the
        // full payment amount the gift card page sends.
        return new WebPaymentTask(
                WebPaymentTask.WebPaymentType.Membership,
                order.customerId,
                null,
                getRequestedPaymentAmount(),
                false,
                true,
                null,
                new WebPaymentTask.WebPaymentCompletionListener() {
                    @Override
                    public void onWebPaymentCompleted(WebPaymentTask task, boolean success, String message, WebPaymentTask.WebPaymentResponse response) {
                        if (success) {
                            DBPayment payment = preparePayment(response.amount);
                            payment.getCustomAttributes().webPaymentTypeId = response.type.getValue();
                            payment.externalTransactionData = response.transactionData;

                            // Listeners are notified directly, not through onPaymentPrepared as in
                            // the bonus and gift card pages.
                            notifyListenerOfFinishedPayment(payment);
                        } else {
                            ICAlertDialog.toastError(message);
                            notifyListenerOfCancelledPayment(null);
                        }
                    }
                }
        );
    }
}
