/*
 * Fetches a customer's bonus balance from a web endpoint and delivers it through a callback. The
 * constructor builds the request parameters and hands them to the authenticated JSON task base.
 * The base then calls either onReceivedValidJson or onError, and both paths go through
 * notifyCompletionListeners. stop() clears the callback so later results are dropped.
 */
package com.velmeren.Syncronization.Specific.CustomerBonuses;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.ICustomerWebTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetBonusAmountTask extends AuthenticatedJsonTask implements ICustomerWebTask {
    private static final String mResourceUrl = "pos/bonus/balance";

    private Callback<CustomerInfo.LoyaltyInfo> mCallback;
    private final Integer mCustomerId;

    @Override
    public Integer getCustomerId() {
        return mCustomerId;
    }

    public GetBonusAmountTask(Integer customerId,
                        DBCustomer.BonusType bonusType, Callback<CustomerInfo.LoyaltyInfo> callback) {
        // prepareParams is static because arguments to a super call cannot use instance members.
        super(0, mResourceUrl, prepareParams(customerId, bonusType));
        mCallback = callback;
        mCustomerId = customerId;
    }

    private static Map<String, Object> prepareParams(Integer customerId, DBCustomer.BonusType bonusType){
        Map<String, Object> params = new HashMap<>();
        params.put("customerId", customerId);
        // A null bonusType throws a NullPointerException here, during construction.
        params.put("type", bonusType.getId());
        return params;
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        notifyCompletionListeners(false, error, null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject jsonObject) {
        super.onReceivedValidJson(jsonObject);
        // optDouble yields NaN when "data" is missing or not numeric, so success is still
        // reported.
        notifyCompletionListeners(true, null,
                jsonObject.optDouble("data"));
    }

    private void notifyCompletionListeners(boolean success, Exception error, Double bonusAmount) {
        // Local copy so a concurrent stop() cannot null the callback mid-call
        Callback<CustomerInfo.LoyaltyInfo> callback = mCallback;
        if (callback != null) {
            if (success) {
                // The id is read back from the request parameters, so a null id becomes the string
                // "null".
                callback.onSuccess(new CustomerInfo.LoyaltyInfo(
                        String.valueOf(getParams().get("customerId")), bonusAmount, null));
            } else {
                callback.onError(error);
            }
        }
    }

    @Override
    public void stop() {
        super.stop();
        // Once cleared, any result that arrives later is ignored silently.
        mCallback = null;
    }
}
