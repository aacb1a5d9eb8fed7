/*
 * Switches the shared credit card form to swipe entry, showing only the swipe data field. It
 * starts the payment as soon as key input arrives, and the request is the base one with the Swipe
 * type and that data.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.view.View;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardPaymentTask;

/**
 * A credit card payment from the card reader's swipe data, processed by the web service.
 */
public class SwipePaymentFragment extends CreditCardPaymentFragment {
    @Override
    public void showPaymentForm() {
        if (mForm == null) {
            return;
        }

        mSwipeDataItem.setVisibility(View.VISIBLE);
        mCardNumberItem.setVisibility(View.GONE);
        mCvvItem.setVisibility(View.GONE);
        mExpirationDateItem.setVisibility(View.GONE);
        mTokenItem.setVisibility(View.GONE);
        // Clearing the field each time the form is shown keeps an earlier swipe from being sent
        // again.
        mSwipeDataItem.setValue("");

        super.showPaymentForm();
    }

    @Override
    protected void onKeyInputReceived(String inputText) {
        if (mSwipeDataItem != null) {
            mSwipeDataItem.setValue(inputText);
            // Input that arrives as keystrokes fills the field and starts the payment with no
            // button press. If the field does not exist yet, the input is ignored.
            initiatePaymentFlow();
        }
    }

    @Override
    protected CreditCardPaymentTask.CreditCardPaymentRequest getCreditCardPaymentRequest(DBOrder order, DBCustomer customer) {
        CreditCardPaymentTask.CreditCardPaymentRequest request = super.getCreditCardPaymentRequest(order, customer);
        request.type = CreditCardPaymentTask.CreditCardPaymentType.Swipe;
        request.swipeData = (String) mSwipeDataItem.getValue();
        return request;
    }
}
