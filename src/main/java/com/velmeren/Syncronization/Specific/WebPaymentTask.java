/*
 * Posts a charge or refund of a given type and reports the outcome to an optional listener.
 * prepareParams builds the body once in the constructor from the type's numeric code, the
 * customer, the transaction data, the amount, the refund and commit flags, and any extra
 * attributes. On a valid response, the amount and transaction data from the data node are returned
 * together with the type the task was created with. On error, the exception's message is passed to
 * the listener.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Charges (or refunds) an amount on an account that the web service keeps or reaches: gift
 * cards, rewards, memberships, store accounts.
 */
public class WebPaymentTask extends AuthenticatedJsonTask {
    /**
     * Public, so callers use the same key that both the request params and the response data use.
     */
    public static final String NODE_TRANSACTION_DATA = "transactionData";

    private static final String mResourceUrl = "pos/payment/web";

    public enum WebPaymentType {
        /**
         * The number, not the ordinal, is sent as the type. Reordering the constants changes
         * nothing that is sent, but changing a number does.
         */
        GiftCard(1),
        RewardPoints(2),
        Membership(3),
        Givex(4),
        Valutec(5),
        SynergyGiftCard(6),
        SynergyRewardPoints(7),
        SVS(8);

        private final int mValue;

        WebPaymentType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public interface WebPaymentCompletionListener {
        void onWebPaymentCompleted(WebPaymentTask task, boolean success, String message, WebPaymentResponse response);
    }

    public static class WebPaymentResponse {
        public WebPaymentType type;
        public double amount;
        public String transactionData;
    }

    private final WebPaymentType mType;
    private final WebPaymentCompletionListener mListener;

    public WebPaymentTask(WebPaymentType type, Integer customerId, String transactionData, double amount, boolean isRefund,
                          boolean isCommitted, Map<String, Object> attributes, WebPaymentCompletionListener listener) {
        super(1, mResourceUrl, prepareParams(type, customerId, transactionData, amount, isRefund, isCommitted, attributes));
        mType = type;
        mListener = listener;
    }

    private static Map<String, Object> prepareParams(WebPaymentType type, Integer customerId, String transactionData, double amount,
                                                     boolean isRefund, boolean isCommitted, Map<String, Object> attributes) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type.getValue());
        params.put("customerId", customerId);
        params.put(NODE_TRANSACTION_DATA, transactionData);
        params.put("amount", amount);
        params.put("isRefund", isRefund);
        params.put("isCommitted", isCommitted);
        if (attributes != null) {
            // Attributes go in as a nested JSON object. When they are null, the key is left out
            // entirely.
            params.put("attributes", new JSONObject(attributes));
        }
        return params;
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        super.onReceivedValidJson(json);

        WebPaymentResponse response = new WebPaymentResponse();
        // Taken from the task, not from the response.
        response.type = mType;
        JSONObject data = json.optJSONObject(NODE_DATA);
        // Without data, the response still counts as success, with amount 0 and null transaction
        // data.
        if (data != null) {
            response.amount = data.optDouble("amount", 0);
            // isNull is true for both a missing key and a JSON null. This keeps a JSON null from
            // becoming the string "null" that optString would return for it.
            response.transactionData = data.isNull(NODE_TRANSACTION_DATA) ? null : data.optString(NODE_TRANSACTION_DATA);
        }
        notifyCompletionListener(true, null, response);
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        notifyCompletionListener(false, e.getMessage(), null);
    }

    private void notifyCompletionListener(boolean success, String message, WebPaymentResponse response) {
        if (mListener != null) {
            mListener.onWebPaymentCompleted(this, success, message, response);
        }
    }
}
