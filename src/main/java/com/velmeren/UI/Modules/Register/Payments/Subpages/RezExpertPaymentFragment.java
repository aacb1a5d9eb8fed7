/*
 * Takes a room number typed into the code field and requires it to be non-empty. It records the
 * full amount, with the room number stored as JSON in the payment's external data.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Charges the payment to a hotel room: the room number goes with the payment.
 */
public class RezExpertPaymentFragment extends BaseProcessingPaymentFragment {
    @Override
    protected int getHintForCodeField() {
        return R.string.register_room_number_hint;
    }

    @Override
    protected String getIconForCodeField() {
        return "ic_room_service";
    }

    @Override
    public boolean validate() {
        return !TextUtils.isEmpty(getPureCode()) && super.validate();
    }

    @Override
    public void processPayment() {
        DBPayment payment = preparePayment(getFullPaymentAmount());
        try {
            // A code of 214 gives {"roomNumber":"214"}. If building the JSON throws, the message
            // is reported and no payment is made.
            payment.externalTransactionData = new JSONObject().put("roomNumber", getPureCode()).toString();
        } catch (JSONException e) {
            reportError(e.getMessage());
            return;
        }

        onPaymentPrepared(payment);
    }
}
