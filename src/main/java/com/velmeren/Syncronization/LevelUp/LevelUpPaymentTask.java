/*
 * Sends a LevelUp QR payment for an order to the pos/payment/levelup resource and reports the
 * outcome to one listener. The QR data and amount go into the task's params, while getRequestBody
 * supplies the order's map form as JSON. A valid reply is read from its "data" object into a
 * LevelUpResponse, and an error passes on its message. Both paths run through
 * notifyCompletionListeners, which logs the params and response before calling the listener.
 */
package com.velmeren.Syncronization.LevelUp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LevelUpPaymentTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/payment/levelup";
    private final DBOrder mOrder;
    private final LevelUpPaymentCompletionListener mListener;

    public LevelUpPaymentTask(String qrPaymentData, double amount, DBOrder order, LevelUpPaymentCompletionListener listener) {
        // 1 = POST request method
        super(1, mResourceUrl, prepareParams(qrPaymentData, amount));
        mOrder = order;
        mListener = listener;
    }

    /**
     * Must be static because it runs inside the super(...) call, before any instance field is set;
     * amount is stored boxed as a Double under "amount".
     */
    private static Map<String, Object> prepareParams(String qrPaymentData, double paymentAmount) {
        Map<String, Object> params = new HashMap<>();
        params.put("qrPaymentData", qrPaymentData);
        params.put("amount", paymentAmount);
        return params;
    }

    /**
     * The order is turned into JSON only when the base class asks for the body, so it reflects
     * mOrder's state at send time rather than at construction.
     */
    @Override
    protected String getRequestBody() {
        return new JSONObject(mOrder.toMapRepresentation()).toString();
    }

    public static class LevelUpResponse{
        @SerializedName("uuid")
        @Expose
        public final String uuid;

        @SerializedName("discount_amount")
        @Expose
        public final double discountAmount;

        @SerializedName("gift_card_total_amount")
        @Expose
        public final double giftCardTotalAmount;

        @SerializedName("gift_card_tip_amount")
        @Expose
        public final double giftCardTipAmount;

        @SerializedName("tip_amount")
        @Expose
        public final double tipAmount;

        @SerializedName("spend_amount")
        @Expose
        public final double spendAmount;

        @SerializedName("total_amount")
        @Expose
        public final double totalAmount;

        public LevelUpResponse(
                String uuid, double discountAmount, double giftCardTotalAmount,
                double giftCardTipAmount, double tipAmount, double spendAmount, double totalAmount) {
            this.uuid = uuid;
            this.discountAmount = discountAmount;
            this.giftCardTotalAmount = giftCardTotalAmount;
            this.giftCardTipAmount = giftCardTipAmount;
            this.tipAmount = tipAmount;
            this.spendAmount = spendAmount;
            this.totalAmount = totalAmount;
        }

        @Override
        public String toString() {
            return JsonParser.toJson(this, true);
        }

        /**
         * Returns null both for null input and for any parse exception, which is logged, so
         * callers must handle a null result.
         */
        public static LevelUpResponse fromJson(String json) {
            if (json == null) {
                return null;
            }
            try {
                return JsonParser.fromJson(json, LevelUpResponse.class, true);
            } catch (Exception e) {
                LogManager.log("LevelUpResponse deserialization failed:", e);
                return null;
            }
        }
    }

    /**
     * A reply with no "data" key, or a non-object value there, makes optJSONObject return null and
     * is reported as a failure with no message. Otherwise isSuccess is true, but result can still
     * be null if fromJson fails to parse.
     */
    @Override
    protected void onReceivedValidJson(JSONObject jsonObject) {
        super.onReceivedValidJson(jsonObject);

        JSONObject resultJson = jsonObject.optJSONObject("data");
        if (resultJson == null) {
            notifyCompletionListeners(false, null, null);
        } else {
            notifyCompletionListeners(true, null, LevelUpResponse.fromJson(resultJson.toString()));
        }
    }

    /**
     * getMessage() may be null, so listeners can get a failure with neither a message nor a
     * result.
     */
    @Override
    protected void onError(Exception exception) {
        super.onError(exception);
        notifyCompletionListeners(false, exception.getMessage(), null);
    }

    /**
     * Every outcome is logged, even when no listener is set; a null mListener just skips the
     * callback.
     */
    private void notifyCompletionListeners(boolean isSuccess, String errorMessage, LevelUpResponse result) {
        LogManager.log("LevelUp payment task %s\nparams: %s\n has got a result: \n%s", this, getParamsJsonString(), getResponseJsonString());
        if(mListener != null) {
            mListener.onLevelUpPaymentCompleted(this, isSuccess, errorMessage, result);
        }
    }

    public interface LevelUpPaymentCompletionListener {
        public void onLevelUpPaymentCompleted(LevelUpPaymentTask task, boolean isSuccess, String errorMessage, LevelUpResponse result);
    }

    /**
     * Returns true to the base class's URL-params check, since the request body is already taken
     * by the order JSON.
     */
    @Override
    protected boolean shouldAppendParamsInUrl() {
        return true;
    }
}
