/*
 * Switches the shared credit card form to keyed entry: it shows the card number, CVV and
 * expiration fields and hides the swipe and token fields. It then fills the base request with
 * those three values and the Manual type.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.view.View;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardPaymentTask;

import java.util.Date;

/**
 * A credit card payment from a card number, CVV and expiration date keyed in by hand.
 */
public class ManualEntryPaymentFragment extends CreditCardPaymentFragment {
    @Override
    public void showPaymentForm() {
        if (mForm == null) {
            return;
        }

        mSwipeDataItem.setVisibility(View.GONE);
        mTokenItem.setVisibility(View.GONE);
        mCardNumberItem.setVisibility(View.VISIBLE);
        mCvvItem.setVisibility(View.VISIBLE);
        mExpirationDateItem.setVisibility(View.VISIBLE);

        super.showPaymentForm();
    }

    @Override
    protected CreditCardPaymentTask.CreditCardPaymentRequest getCreditCardPaymentRequest(DBOrder order, DBCustomer customer) {
        // The base request carries the order and customer data, and only the type and card fields
        // are overwritten here. The casts expect the items to hold a String, a String and a Date.
        CreditCardPaymentTask.CreditCardPaymentRequest request = super.getCreditCardPaymentRequest(order, customer);
        request.type = CreditCardPaymentTask.CreditCardPaymentType.Manual;
        request.cardNumber = (String) mCardNumberItem.getValue();
        request.cvv = (String) mCvvItem.getValue();
        request.expirationDate = (Date) mExpirationDateItem.getValue();
        return request;
    }
}
