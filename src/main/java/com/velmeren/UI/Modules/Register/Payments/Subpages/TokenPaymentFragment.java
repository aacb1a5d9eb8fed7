/*
 * Charges a customer's stored credit card token. showPaymentForm hides the manual card fields,
 * clears the signature and tip, and checks for a company token provider and a synced customer. It
 * then either voids a voided original payment or loads the customer's tokens asynchronously into
 * mTokenItem. The selected token feeds getCreditCardPaymentRequest, which marks the request as a
 * token payment, and finalizePayment records that token before the base finalization runs. The
 * void listener either reports the cancelled original or shows an error and cancels.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.app.Activity;
import android.view.View;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardPaymentTask;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardTokensGetTask;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardVoidTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;

import java.util.List;

/**
 * Fragment for processing a credit card payment using a customer credit card token
 */
public class TokenPaymentFragment extends CreditCardPaymentFragment {
    /**
     * Set while a void request runs and cleared by its completion listener.
     */
    protected CreditCardVoidTask mCreditCardVoidTask;

    @Override
    protected DBCreditCardToken getCreditCardToken() {
        // Reads the value chosen in the token picker, which showPaymentForm clears before
        // reloading the options.
        return (DBCreditCardToken)mTokenItem.getValue();
    }

    /**
     * Returns null when there is no current company or it has no token provider, and
     * showPaymentForm treats null as a reason to cancel.
     */
    protected Integer getCurrentTokenProviderId() {
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return null;
        }

        DBCompany.MerchantType merchantType = company.getCreditCardTokenProvider();
        if (merchantType == null) {
            return null;
        }

        return merchantType.getProviderId();
    }

    @Override
    protected CreditCardPaymentTask.CreditCardPaymentRequest getCreditCardPaymentRequest(DBOrder order, DBCustomer customer) {
        CreditCardPaymentTask.CreditCardPaymentRequest request = super.getCreditCardPaymentRequest(order, customer);
        request.type = CreditCardPaymentTask.CreditCardPaymentType.Token;
        request.creditCardToken = getCreditCardToken().token;

        Integer tokenProviderId = getCurrentTokenProviderId();
        // When no provider id is found, the provider id set by the base request is kept.
        if (tokenProviderId != null) {
            request.creditCardProviderId = tokenProviderId;
        }

        return request;
    }

    protected void hideAllUiElements() {
        // Skipping signature
        setSignature(null);

        // This fragment doesn't support tips
        setTipAmount(0.0);

        // No user-provided fields for this method
        mSwipeDataItem.setVisibility(View.GONE);
        mCardNumberItem.setVisibility(View.GONE);
        mCvvItem.setVisibility(View.GONE);
        mExpirationDateItem.setVisibility(View.GONE);
    }

    @Override
    public void showPaymentForm() {
        // A null form means the views are not built yet, so there is nothing to fill.
        if (mForm == null) {
            return;
        }

        hideAllUiElements();

        // Clears any earlier selection so a stale token cannot be charged after the list reloads.
        mTokenItem.setValue(null);

        Integer tokenProviderId = getCurrentTokenProviderId();
        DBOrder order = getOrder();
        DBCustomer customer = order.getCustomer();

        // Without a provider or a synced customer, the tokens cannot be fetched, so the payment is
        // cancelled instead of leaving an empty form.
        if (tokenProviderId == null || !DBCustomer.isValidSyncedCustomer(customer)) {
            requestToCancelPayment();
            return;
        }

        // A true result means a void request was started, so the token list is not loaded.
        if (refundPaymentIfNeeded(order, customer)) {
            return;
        }

        // Load a list of available tokens
        CreditCardTokensGetTask loadTokensTask = new CreditCardTokensGetTask(customer.id, tokenProviderId, new CreditCardTokensGetTask.GettingCreditCardTokensCompletionListener() {
            @Override
            public void onGettingCreditCardTokensCompleted(final boolean success, final String errorMessage, final List<DBCreditCardToken> creditCardTokens) {
                // The result may arrive after the fragment has detached, in which case it is
                // dropped, and otherwise the UI is updated on the UI thread.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // LOADING is left whatever the outcome, so the form becomes usable again
                        // after a failure.
                        setState(State.DEFAULT);

                        if (success) {
                            // An empty list leaves the picker without options and shows a toast
                            // instead.
                            if (creditCardTokens.size() > 0) {
                                mTokenItem.setOptionsModels(creditCardTokens);
                            } else {
                                ICAlertDialog.toastError(R.string.customer_has_no_tokens);
                            }
                        } else {
                            ICAlertDialog.toastError(errorMessage);
                        }
                    }
                });
            }
        });

        // LOADING is set before the task starts, so the loading state is in place before any
        // result can reset it.
        setState(State.LOADING);
        loadTokensTask.execute();
    }

    protected boolean refundPaymentIfNeeded(DBOrder order, DBCustomer customer) {
        DBPayment originalPayment = getOriginalPayment();

        // Only a voided original triggers this path, and it passes a null amount to refundPayment.
        if (originalPayment != null && originalPayment.isVoid()) {
            return refundPayment(order, customer, originalPayment, null);
        }

        return false;
    }

    protected boolean refundPayment(DBOrder order, DBCustomer customer, DBPayment payment, Double amountToVoid) {
        // Uses the original payment's provider id and external transaction data, with the fallback
        // flag taken from shouldFallbackOnRefundIfVoidFails.
        mCreditCardVoidTask = new CreditCardVoidTask(order.temporaryOrderId, customer.id, payment.creditCardProviderId,
                payment.externalTransactionData, amountToVoid, shouldFallbackOnRefundIfVoidFails(), getVoidCompletionListener());

        setState(State.LOADING);
        mCreditCardVoidTask.execute();

        // Always returns true, so callers stop their normal flow once a void is under way.
        return true;
    }

    protected CreditCardVoidTask.CreditCardVoidCompletionListener getVoidCompletionListener() {
        return new CreditCardVoidTask.CreditCardVoidCompletionListener() {
            @Override
            public void onCreditCardVoidCompleted(CreditCardVoidTask task, boolean success, String message, CreditCardPaymentTask.CreditCardPaymentResponse response) {
                // The reference is cleared before the outcome is handled, on success and on
                // failure alike.
                mCreditCardVoidTask = null;

                if (success) {
                    // On success the original payment is reported as cancelled; on failure the
                    // message is shown and cancellation is requested.
                    notifyListenerOfCancelledPayment(getOriginalPayment());
                } else {
                    ICAlertDialog.toastError(message);
                    requestToCancelPayment();
                }
            }
        };
    }

    @Override
    protected void finalizePayment(CreditCardPaymentTask.CreditCardPaymentResponse response) {
        // Stores the chosen token before delegating to the base finalization.
        setCreditCardToken(getCreditCardToken());
        super.finalizePayment(response);
    }

    /**
     * False here, and subclasses can override it to enable the fallback.
     */
    protected boolean shouldFallbackOnRefundIfVoidFails() {
        return false;
    }
}
