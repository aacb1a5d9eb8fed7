/*
 * Pays with the token already set on the order, with no choice offered. The page hides its form
 * and cancels when the token, a token provider id or a valid synced customer is missing. It then
 * hands off to refundPaymentIfNeeded; otherwise it loads the single token into the picker and
 * starts the payment flow.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Charges the credit card token already chosen for the order (the customer's preferred card)
 * without asking for another one.
 */
public class PreselectedTokenPaymentFragment extends TokenPaymentFragment {
    @Override
    public void showPaymentForm() {
        if (mForm == null) {
            return;
        }

        hideAllUiElements();

        DBOrder order = getOrder();
        DBCustomer customer = order.getCustomer();
        DBCreditCardToken token = order.getCreditCardToken();

        if (token == null || getCurrentTokenProviderId() == null || !DBCustomer.isValidSyncedCustomer(customer)) {
            requestToCancelPayment();
            return;
        }

        // A true result means the refund path has taken over, so the charge below is skipped.
        if (refundPaymentIfNeeded(order, customer)) {
            return;
        }

        mTokenItem.setOptionsModels(new ArrayList<>(Collections.singletonList(token)));
        mTokenItem.setValue(token);
        setState(State.DEFAULT);

        initiatePaymentFlow();
    }
}
