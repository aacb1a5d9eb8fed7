/*
 * Card payment screen that shows one of three views: an entry form, a wait message or an on-device
 * signature pad. Pressing Next validates the form and then may ask for tips and then a signature.
 * The tips and signature callbacks resume the same chain, which ends in processPayment sending a
 * CreditCardPaymentTask built from the order. On success the response becomes a DBPayment whose
 * transaction data the base class uses to extract a card token before listeners are told the
 * payment is finished. On failure an error toast is shown and the payment is cancelled.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardPaymentTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.SignatureView;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.PinInputFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.CreditCardNumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.FutureDateValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.UI.Shared.Forms.Validation.StringLengthValidator;

public abstract class CreditCardPaymentFragment extends BaseCreditCardPaymentFragment {
    /**
     * invalidateView shows exactly one container per value: LOADING the wait text, DEFAULT the
     * form and SIGNATURE the signature pad.
     */
    protected enum State {
        DEFAULT,
        LOADING,
        SIGNATURE
    }

    protected TextView mWaitTextView;
    protected View mSignatureContainer;
    protected SignatureView mSignatureView;
    protected TextView mSignatureTotalTextView;
    protected View mFormContainer;
    protected Form mForm;
    protected TextInputFormItem mSwipeDataItem;
    protected TextInputFormItem mCardNumberItem;
    protected PinInputFormItem mCvvItem;
    protected DateFormItem mExpirationDateItem;
    protected OptionFormItem mTokenItem;
    protected TextView mFormTotalTextView;
    protected Button mNextButton;

    protected State mState;

    protected State getState() {
        return mState;
    }

    /**
     * The state is recorded even when the fragment is detached. When attached, the views are
     * refreshed at once and again through runOnUiThread.
     */
    protected void setState(State newState) {
        mState = newState;

        if (getActivity() == null) {
            return;
        }

        invalidateView();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateView();
            }
        });
    }

    /**
     * Widget fields are only assigned in onCreateView, so the refresh is skipped until a view
     * exists. The signature screen shows the full payment amount and the form shows the requested
     * amount.
     */
    protected void invalidateView() {
        if (getView() == null) {
            return;
        }

        mWaitTextView.setVisibility(mState == State.LOADING ? View.VISIBLE : View.GONE);
        mFormContainer.setVisibility(mState == State.DEFAULT ? View.VISIBLE : View.GONE);
        mSignatureContainer.setVisibility(mState == State.SIGNATURE ? View.VISIBLE : View.GONE);

        mSignatureTotalTextView.setText(Money.formatCurrency(getFullPaymentAmount()));
        mFormTotalTextView.setText(Money.formatCurrency(getRequestedPaymentAmount()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_credit_card_payment, container, false);
        mWaitTextView = (TextView) v.findViewById(R.id.please_wait_text_view);
        mSignatureContainer = v.findViewById(R.id.signature_container);
        mSignatureView = (SignatureView) v.findViewById(R.id.signature_view);
        mSignatureTotalTextView = (TextView) v.findViewById(R.id.signature_total_text_view);
        mFormContainer = v.findViewById(R.id.form_container);
        mFormTotalTextView = (TextView) v.findViewById(R.id.form_total_text_view);
        mForm = (Form) v.findViewById(R.id.form);
        mSwipeDataItem = (TextInputFormItem) v.findViewById(R.id.swipeDataItem);
        mCardNumberItem = (TextInputFormItem) v.findViewById(R.id.cardNumberItem);
        mCvvItem = (PinInputFormItem) v.findViewById(R.id.cvvItem);
        mExpirationDateItem = (DateFormItem) v.findViewById(R.id.expirationDateItem);
        mTokenItem = (OptionFormItem) v.findViewById(R.id.tokenItem);
        mNextButton = (Button) v.findViewById(R.id.next_button);

        // These validators are checked by validateItemValues in initiatePaymentFlow; the CVV must
        // be 3 to 4 characters long.
        mSwipeDataItem.addValidator(new NonEmptyStringValidator());
        mCardNumberItem.addValidator(new CreditCardNumberValidator(true));
        mCvvItem.addValidator(new StringLengthValidator(true, 3, 4));
        mExpirationDateItem.addValidator(new FutureDateValidator(true));
        mTokenItem.addValidator(new NonEmptyObjectValidator());

        // The fragment itself is registered as the signature view's listener.
        mSignatureView.setListener(this);
        mNextButton.setOnClickListener(mNextButtonOnClickListener);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showPaymentForm();
    }

    /**
     * Cancelling is refused while a signature is on screen or while anything is loading, which
     * includes waiting for tips or a customer-display signature. Only the DEFAULT state passes the
     * request to the parent.
     */
    @Override
    public void requestToCancelPayment() {
        if (getState() == State.SIGNATURE) {
            ICAlertDialog.warning(R.string.please_finish_the_transaction);
        } else if (getState() == State.LOADING) {
            ICAlertDialog.toastError(R.string.please_wait_operation_is_completed);
        } else {
            super.requestToCancelPayment();
        }
    }

    /**
     * The order of steps is validate, tips, signature, then process. Each early return depends on
     * a later callback, onTipsReceived or onSignatureReceived, to continue the chain.
     */
    protected void initiatePaymentFlow() {
        if (mForm.validateItemValues()) {
            if (promptForTips()) {
                // tips are prompted, we have to wait until prompt is closed
                return;
            }
            if (showSignature()) {
                // signature is being requested, just wait until it's done
                return;
            }
            // silently process
            processPayment();
        }
    }

    private final View.OnClickListener mNextButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            initiatePaymentFlow();
        }
    };

    //region Payment form

    public void showPaymentForm() {
        // mForm is null until onCreateView has run, so nothing is reset before then. The swipe
        // data and token items are not cleared here, only the card number, CVV and expiration
        // date.
        if (mForm != null) {
            setSignature(null);
            setTipAmount(0);

            mCardNumberItem.setValue("");
            mCvvItem.setValue("");
            mExpirationDateItem.setValue(null);

            setState(State.DEFAULT);
        }
    }

    //endregion

    //region Tips

    @Override
    protected void onTipsReceived(double amount) {
        // Once tips arrive, the flow moves to the signature step and pays at once when no
        // signature is needed.
        super.onTipsReceived(amount);

        if (!showSignature()) {
            processPayment();
        }
    }

    @Override
    protected void onWaitingForTips() {
        mWaitTextView.setText(R.string.waiting_for_tips);
        setState(State.LOADING);
    }

    //endregion

    //region Signature

    @Override
    protected void onSignatureReceived(String signature) {
        super.onSignatureReceived(signature);
        processPayment();
    }

    /**
     * With REQUIRE_SIGNATURE off, this returns false and leaves the state alone. With it on and a
     * customer display that can capture signatures, the display is switched to its signature
     * screen and this page waits in LOADING. With it on and no such display, the on-device
     * SIGNATURE view is shown. Both enabled cases return true.
     */
    private boolean showSignature() {
        boolean necessarily = Settings.getBool("REQUIRE_SIGNATURE");

        boolean wantsSignature = necessarily && DBCustomerDisplay.canCaptureSignature();
        boolean result = wantsSignature;

        State targetState = State.SIGNATURE;

        if (wantsSignature) {
            getCustomerDisplay().pushState(CustomerDisplayServer.State.SIGNATURE);

            targetState = State.LOADING;
            mWaitTextView.setText(R.string.cc_payment_waiting_for_signature);
        }

        if (necessarily && !wantsSignature) {
            targetState = State.SIGNATURE;
        }

        result |= necessarily;

        if (result) {
            setState(targetState);
        }

        return result;
    }

    //endregion

    //region Pushing request to server

    /**
     * Called to obtain credit card payment details, invokes the server and waits for response
     */
    protected void processPayment() {
        // The wait text is reset because the tips or signature waits may have changed it.
        mWaitTextView.setText(R.string.please_wait);
        setState(State.LOADING);

        DBOrder order = getOrder();
        // The order's customer must not be null, since getCreditCardPaymentRequest reads its id.
        createPaymentTask(order, order.getCustomer()).execute();
    }

    /**
     * Obtain a payment task completion callback implementation
     * @param order current order
     * @return implementation of {@link com.velmeren.Syncronization.Specific.CreditCards.CreditCardPaymentTask.CreditCardPaymentCompletionListener}
     */
    protected CreditCardPaymentTask.CreditCardPaymentCompletionListener getCompletionListener(DBOrder order) {
        return new CreditCardPaymentTask.CreditCardPaymentCompletionListener() {
            @Override
            public void onCreditCardPaymentCompleted(CreditCardPaymentTask task, boolean success, String message, CreditCardPaymentTask.CreditCardPaymentResponse response) {
                // A failure shows the server message and cancels with a null payment, so the flow
                // has to start over from the form.
                if (success) {
                    finalizePayment(response);
                } else {
                    ICAlertDialog.toastError(message);
                    notifyListenerOfCancelledPayment(null);
                }
            }
        };
    }

    /**
     * Gather payment request data
     * @param order currently processed order
     * @param customer customer who makes the payment
     * @return payment request object
     */
    protected CreditCardPaymentTask.CreditCardPaymentRequest getCreditCardPaymentRequest(DBOrder order, DBCustomer customer) {
        CreditCardPaymentTask.CreditCardPaymentRequest request = new CreditCardPaymentTask.CreditCardPaymentRequest();

        request.temporaryOrderId = order.temporaryOrderId;
        request.customerId = customer.id;
        // The ticket total includes the tip: an order total of 40.00 with a 5.00 tip sends 45.00.
        // The payment amount is sent as a separate field.
        request.ticketTotal = order.total + getTipAmount();
        request.paymentAmount = getFullPaymentAmount();
        request.isRefund = isRefund();
        request.paymentsSplited = order.isPaymentsSplitted;
        request.paymentsSplitNumber = order.getPaymentSplitNumber();

        return request;
    }

    /**
     * Obtain an actual task implementation to perform the payment
     * @param order currently processed order
     * @param customer customer who makes the payment
     * @return implementation of {@link com.velmeren.Syncronization.Specific.CreditCards.CreditCardPaymentTask}
     */
    protected CreditCardPaymentTask createPaymentTask(DBOrder order, DBCustomer customer) {
        return new CreditCardPaymentTask(getCreditCardPaymentRequest(order, customer), getCompletionListener(order));
    }

    /**
     * Called to finish the payment after processing has completed.
     * Builds a DBPayment from the response and finalizes it,
     * which also saves the customer's credit card token (if any)
     * @param response payment response
     */
    protected void finalizePayment(CreditCardPaymentTask.CreditCardPaymentResponse response) {
        // The sign is dropped so the payment amount is never negative; a response amount of -25.00
        // becomes 25.00.
        DBPayment payment = preparePayment(Math.abs(response.amount.doubleValue()));
        payment.signature = getSignature();
        payment.creditCardProviderId = response.creditCardProviderId;
        payment.externalTransactionData = response.transactionData;

        // This calls the base class overload, which extracts the card token from
        // externalTransactionData, so that field has to be set first.
        finalizePayment(payment);
    }

    //endregion
}
