/*
 * Serializes a whole payment request object to JSON as the request body, rather than sending
 * parameters, and turns the reply's data object into a small response. Success and failure both
 * end in the optional completion listener. A reply without a data object counts as a failure with
 * a fixed message, and an error passes on its own message. The base class handles each outcome
 * before the listener hears of it.
 */
package com.velmeren.Syncronization.Specific.CreditCards;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.Date;

import org.json.JSONObject;

/**
 * Charges (or refunds) a credit card through the web service's gateway: swiped, keyed in or by a
 * stored token.
 */
public class CreditCardPaymentTask extends AuthenticatedJsonTask {
    public enum CreditCardPaymentType {
        Swipe,
        Manual,
        Token
    }

    public static class CreditCardPaymentRequest {
        public CreditCardPaymentType type;
        public String temporaryOrderId;
        public Integer customerId;
        public double ticketTotal;
        public double paymentAmount;
        public boolean isRefund;
        public boolean paymentsSplited;
        public Integer paymentsSplitNumber;
        public String swipeData;
        public String cardNumber;
        public String cvv;
        public Date expirationDate;
        public String creditCardToken;
        public Integer creditCardProviderId;
    }

    public static class CreditCardPaymentResponse {
        public Double amount;
        public Integer creditCardProviderId;
        public String transactionData;

        static CreditCardPaymentResponse fromJson(JSONObject data) {
            if (data == null) {
                return null;
            }
            CreditCardPaymentResponse response = new CreditCardPaymentResponse();
            // A missing amount becomes 0. The provider and transaction data stay null when absent,
            // so callers can only tell absence apart for those two.
            response.amount = data.optDouble("amount", 0);
            // isNull is true both for an absent key and for a JSON null.
            response.creditCardProviderId = data.isNull("creditCardProviderId") ? null : data.optInt("creditCardProviderId");
            response.transactionData = data.isNull("transactionData") ? null : data.optString("transactionData");
            return response;
        }
    }

    public interface CreditCardPaymentCompletionListener {
        void onCreditCardPaymentCompleted(CreditCardPaymentTask task, boolean success, String message, CreditCardPaymentResponse response);
    }

    private final CreditCardPaymentRequest mRequest;
    private final CreditCardPaymentCompletionListener mListener;

    public CreditCardPaymentTask(CreditCardPaymentRequest request, CreditCardPaymentCompletionListener listener) {
        // No parameters are passed here, because getRequestBody builds the body instead.
        super(1, "pos/payment/creditcard", null);
        mRequest = request;
        mListener = listener;
    }

    @Override
    protected String getRequestBody() {
        return JsonParser.toJson(mRequest);
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        // The base class runs first, then the listener. With no data object, the response is null
        // and success is false.
        super.onReceivedValidJson(json);
        CreditCardPaymentResponse response = CreditCardPaymentResponse.fromJson(json.optJSONObject(NODE_DATA));
        notifyCompletionListener(response != null, response == null ? "No payment data received" : null, response);
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        notifyCompletionListener(false, e.getMessage(), null);
    }

    private void notifyCompletionListener(boolean success, String message, CreditCardPaymentResponse response) {
        if (mListener != null) {
            mListener.onCreditCardPaymentCompleted(this, success, message, response);
        }
    }
}
