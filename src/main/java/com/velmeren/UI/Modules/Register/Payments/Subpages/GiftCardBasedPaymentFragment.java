/*
 * Gift card payment page. The user enters a code, and validate only requires it to be non-empty.
 * processPayment looks up the current company's gift card web payment type and sends a
 * WebPaymentTask with the code and the order's mobile id for the full payment amount. The fragment
 * is its own completion listener: on success it builds a payment carrying the transaction data and
 * the type from the response, and on failure it reports the error. invalidateView gives the Wait
 * and Tips states the same locked processing look.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.text.TextUtils;
import android.view.View;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.HashMap;
import java.util.Map;

public class GiftCardBasedPaymentFragment extends BaseProcessingPaymentFragment implements WebPaymentTask.WebPaymentCompletionListener {
    @Override
    protected void invalidateView() {

        State state = getState();
        // Tips counts as processing, so the controls stay locked while waiting for a tip.
        final boolean isProcessing = (state == State.Wait || state == State.Tips);
        final boolean isError = state == State.Error;

        // The error text is only ever hidden here, so a message that is already shown stays
        // visible in the Error state.
        if (mErrorTextView != null && !isError) {
            mErrorTextView.setVisibility(View.INVISIBLE);
        }

        if (mCancelButton != null) {
            mCancelButton.setVisibility(isProcessing ? View.INVISIBLE : View.VISIBLE);
        }

        // The progress bar and action button are used without null checks, unlike the other
        // widgets, so they must exist whenever this runs.
        mProgressBar.setVisibility(isProcessing ? View.VISIBLE : View.INVISIBLE);
        mActionButton.setText(LocalizationManager.getString(isProcessing ? R.string.processing_ellipsis : R.string.app_general_add_payment));
        mActionButton.setEnabled(!isProcessing);

        if (mNumpadContainer != null) {
            mNumpadContainer.setEnabled(!isProcessing);
            // Disabled numpads are dimmed to 40% opacity.
            mNumpadContainer.setAlpha(isProcessing ? 0.4f : 1.0f);

            if (mNumpadFragment != null) {
                mNumpadFragment.setEnabled(!isProcessing);
            }
        }

        updateTitle();
    }

    @Override
    public void processPayment() {
        String code = getPureCode();
        WebPaymentTask.WebPaymentType type = getGiftCardWebPaymentType();
        // A null type means an error toast was already shown, so nothing else happens and the
        // state is left unchanged.
        if (type != null) {
            performWebPayment(type, code);
        }
    }

    @Override
    public boolean validate() {
        return !TextUtils.isEmpty(getPureCode());
    }

    protected WebPaymentTask.WebPaymentType getGiftCardWebPaymentType() {
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            ICAlertDialog.toastError(R.string.no_current_company);
            return null;
        }

        WebPaymentTask.WebPaymentType type = company.getGiftCardWebPaymentType();
        if (type == null) {
            ICAlertDialog.toastError(R.string.gift_card_not_enabled);
            return null;
        }

        return type;
    }

    /**
     * Valutec gets its own waiting message; every other type uses the generic one.
     */
    protected int getWaitingMessage(WebPaymentTask.WebPaymentType type) {
        return type == WebPaymentTask.WebPaymentType.Valutec ? R.string.gift_card_processing_valutec : R.string.gift_card_processing;
    }

    protected void performWebPayment(WebPaymentTask.WebPaymentType type, String code) {
        // The Wait state is set before the task is built, so the UI is locked while the request is
        // prepared and runs.
        setState(State.Wait);

        Map<String, Object> attributes = new HashMap<>();
        attributes.put("code", code);

        // Subclasses can add request fields; by default this adds the order's mobile id when an
        // order exists.
        mapAdditionalParametersForRequest(attributes);

        WebPaymentTask task = createWebPaymentTask(type, attributes);
        if (task != null) {
            task.execute();
        }
    }

    @Override
    public void requestToCancelPayment() {
        // Cancelling is refused only in Wait, so it is still allowed while waiting for tips. Any
        // other state is reset to Default before the parent handles the cancel.
        if (getState() == State.Wait){
            ICAlertDialog.toastError(R.string.please_wait_operation_is_completed);
        } else {
            setState(State.Default);
            super.requestToCancelPayment();
        }
    }

    @Override
    public void onWebPaymentCompleted(WebPaymentTask task, boolean success, String message, WebPaymentTask.WebPaymentResponse response) {
        if (success) {
            DBPayment payment = preparePayment(response.amount);

            payment.externalTransactionData = response.transactionData;
            payment.getCustomAttributes().webPaymentTypeId = response.type.getValue();

            onPaymentPrepared(payment);
        } else {
            reportError(message);
        }
    }

    @Override
    protected int getHintForCodeField() {
        return R.string.gift_card_code_prompt;
    }

    @Override
    protected String getIconForCodeField() {
        return "ic_card_giftcard";
    }

    protected void mapAdditionalParametersForRequest(Map<String, Object> map) {
        DBOrder order = getOrder();
        if (order != null) {
            map.put("orderMobileId", order.mobileId);
        }
    }

    protected WebPaymentTask createWebPaymentTask(WebPaymentTask.WebPaymentType type, Map<String, Object> attributes) {
        // Unlike the bonus and membership payments, no customer id is sent; the code in the
        // attributes identifies the card.
        return new WebPaymentTask(type, null, null, getFullPaymentAmount(), isRefund(), true, attributes, this);
    }
}
