/*
 * Pays by cheque: the entered cheque number, cleaned by getPureCode(), is stored as JSON in the
 * payment's externalTransactionData before the payment is handed back.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ChequePaymentFragment extends BaseProcessingPaymentFragment {
    @Override
    protected int getHintForCodeField() {
        return R.string.register_cheque_number_hint;
    }

    @Override
    public void processPayment() {
        DBPayment payment = preparePayment(getFullPaymentAmount());

        String chequeNumber = getPureCode();
        // With no number entered the payment goes ahead without cheque data; for example, "10 42"
        // becomes {"checkNumber":"1042"}.
        if (!TextUtils.isEmpty(chequeNumber)) {
            try {
                payment.externalTransactionData = new JSONObject().put("checkNumber", chequeNumber).toString();
            } catch (JSONException e) {
                // The payment is dropped and the page shows the error instead of finishing.
                reportError(e.getMessage());
                return;
            }
        }

        onPaymentPrepared(payment);
    }
}
