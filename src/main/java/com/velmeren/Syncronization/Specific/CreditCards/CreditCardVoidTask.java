/*
 * Posts the identifiers of an earlier card payment, the amount to void and whether a refund is
 * allowed as a fallback. It then reports to the optional listener with the same response type a
 * payment returns. Unlike the payment task, any valid reply counts as success even without a data
 * object, in which case the response is null. Errors reach the listener with their message after
 * the base class handles them.
 */
package com.velmeren.Syncronization.Specific.CreditCards;

import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Voids a credit card payment (all of it, or the amount given); where the gateway can no longer
 * void it, refunds it instead when asked to.
 */
public class CreditCardVoidTask extends AuthenticatedJsonTask {
    public interface CreditCardVoidCompletionListener {
        void onCreditCardVoidCompleted(CreditCardVoidTask task, boolean success, String message,
                                       CreditCardPaymentTask.CreditCardPaymentResponse response);
    }

    private final CreditCardVoidCompletionListener mListener;

    public CreditCardVoidTask(String temporaryOrderId, Integer customerId, Integer creditCardProviderId, String transactionData,
                              Double amountToVoid, boolean fallbackOnRefund, CreditCardVoidCompletionListener listener) {
        super(1, "pos/payment/creditcard/void",
                prepareParams(temporaryOrderId, customerId, creditCardProviderId, transactionData, amountToVoid, fallbackOnRefund));
        mListener = listener;
    }

    private static Map<String, Object> prepareParams(String temporaryOrderId, Integer customerId, Integer creditCardProviderId,
                                                     String transactionData, Double amountToVoid, boolean fallbackOnRefund) {
        Map<String, Object> params = new HashMap<>();
        params.put("temporaryOrderId", temporaryOrderId);
        params.put("customerId", customerId);
        params.put("creditCardProviderId", creditCardProviderId);
        params.put("transactionData", transactionData);
        // The key sent is "amount", and a null value is still put into the map.
        params.put("amount", amountToVoid);
        params.put("fallbackOnRefund", fallbackOnRefund);
        return params;
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        super.onReceivedValidJson(json);
        // fromJson returns null when the data object is missing, yet success stays true here.
        notifyCompletionListener(true, null,
                CreditCardPaymentTask.CreditCardPaymentResponse.fromJson(json.optJSONObject(NODE_DATA)));
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        notifyCompletionListener(false, e.getMessage(), null);
    }

    /**
     * The task itself is passed along, letting a listener tell which void finished.
     */
    private void notifyCompletionListener(boolean success, String message, CreditCardPaymentTask.CreditCardPaymentResponse response) {
        if (mListener != null) {
            mListener.onCreditCardVoidCompleted(this, success, message, response);
        }
    }
}
