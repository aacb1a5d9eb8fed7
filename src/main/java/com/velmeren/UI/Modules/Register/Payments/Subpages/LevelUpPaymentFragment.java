/*
 * Takes a payment from a code typed into the form. processPayment sends the code, the full amount
 * and the order to a LevelUpPaymentTask, and when the task reports success with a response it
 * records a payment for the response's spendAmount. The state stays Wait while the task runs, and
 * requestToCancelPayment refuses to cancel during that time.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.R;
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentTask;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;

/**
 * Pays with the customer's LevelUp QR code: the scanned code and the amount go to the service,
 * the amount it spent becomes the payment.
 */
public class LevelUpPaymentFragment extends BaseProcessingPaymentFragment {
    @Override
    protected int getHintForCodeField() {
        return R.string.register_level_up_code_hint;
    }

    @Override
    protected String getIconForCodeField() {
        return "ic_account_balance";
    }

    @Override
    public boolean validate() {
        // An empty code fails at once, so super.validate runs only when a code is present.
        return !TextUtils.isEmpty(getPureCode()) && super.validate();
    }

    @Override
    public void processPayment() {
        setState(State.Wait);

        new LevelUpPaymentTask(getPureCode(), getFullPaymentAmount(), getOrder(), new LevelUpPaymentTask.LevelUpPaymentCompletionListener() {
            @Override
            public void onLevelUpPaymentCompleted(LevelUpPaymentTask task, boolean isSuccess, String errorMessage, LevelUpPaymentTask.LevelUpResponse result) {
                // A failure, or a success without a response, ends with an error and no payment.
                if (!isSuccess || result == null) {
                    reportError(errorMessage);
                    return;
                }

                // The amount comes from the response, not the request: asking for 20.00 and
                // getting a spendAmount of 15.00 records a 15.00 payment. The whole response is
                // kept as JSON beside it.
                DBPayment payment = preparePayment(result.spendAmount);
                payment.externalTransactionData = JsonParser.toJson(result, true);
                onPaymentPrepared(payment);
            }
        }).execute();
    }

    @Override
    public void requestToCancelPayment() {
        if (getState() == State.Wait) {
            reportError(R.string.please_wait_operation_is_completed);
            return;
        }

        super.requestToCancelPayment();
    }
}
