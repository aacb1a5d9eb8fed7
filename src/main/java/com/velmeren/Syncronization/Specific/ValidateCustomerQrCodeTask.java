/*
 * Posts a scanned QR code and builds a ValidationResult from the response's data node for an
 * optional listener. The customer is stored through replaceFromJSON, while the card is only mapped
 * into a new object. Promotions are copied into a map keyed by integer id. Any exception while
 * parsing is routed to onError, so the listener hears once, with either the result or the failure
 * message. stop clears the listener first, so nothing is reported after it.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Resolves a customer's QR code: the customer, the card to charge, the promotions to apply and
 * whether to use the rewards.
 */
public class ValidateCustomerQrCodeTask extends AuthenticatedJsonTask {
    public static class ValidationResult {
        public DBCustomer customer;
        public DBCreditCardToken creditCard;
        /**
         * Starts empty, so callers can iterate it even when the response has no promotions.
         */
        public Map<Integer, String> promotions = new HashMap<>();
        public boolean useRewards;
    }

    private TaskWithResultCompletionListener<ValidationResult> mListener;

    public ValidateCustomerQrCodeTask(String qrCodeValue, TaskWithResultCompletionListener<ValidationResult> listener) {
        super(1, "v1/customer/qrcode/validate", prepareParams(qrCodeValue));
        mListener = listener;
    }

    private static Map<String, Object> prepareParams(String qrCodeValue) {
        Map<String, Object> params = new HashMap<>();
        params.put("qrCode", qrCodeValue);
        return params;
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        ValidationResult result = new ValidationResult();
        JSONObject data = json.optJSONObject(NODE_DATA);
        try {
            // Without data, the listener still gets success with an empty result: no customer, no
            // card, no promotions and useRewards false.
            if (data != null) {
                JSONObject customerJson = data.optJSONObject("customer");
                if (customerJson != null) {
                    result.customer = SyncableEntity.replaceFromJSON(DBCustomer.class, customerJson);
                }
                JSONObject cardJson = data.optJSONObject("creditCard");
                if (cardJson != null) {
                    result.creditCard = new DBCreditCardToken();
                    result.creditCard.mapPropertyValuesFromJSON(cardJson);
                }
                JSONObject promotionsJson = data.optJSONObject("promotions");
                if (promotionsJson != null) {
                    Iterator<String> keys = promotionsJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Keys must be integer strings. A key like "12" maps to 12, while "abc"
                        // throws a NumberFormatException, which the catch turns into an error for
                        // the whole call.
                        result.promotions.put(Integer.valueOf(key), promotionsJson.optString(key));
                    }
                }
                result.useRewards = data.optBoolean("useRewards");
            }
        } catch (Exception e) {
            // Returning here skips the success report and the base handling, so the listener is
            // told only of the failure.
            onError(e);
            return;
        }
        // The listener is told before the base handling runs.
        notifyCompletionListener(true, null, result);
        super.onReceivedValidJson(json);
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        notifyCompletionListener(false, e.getMessage(), null);
    }

    @Override
    public void stop() {
        // Cleared before super.stop, so the listener hears nothing from the stop onward.
        mListener = null;
        super.stop();
    }

    private void notifyCompletionListener(boolean success, String message, ValidationResult result) {
        if (mListener != null) {
            mListener.onCompleted(this, success, message, result);
        }
    }
}
