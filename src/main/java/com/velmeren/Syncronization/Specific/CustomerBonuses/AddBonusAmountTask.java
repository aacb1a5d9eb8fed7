/*
 * Posts a customer id, the bonus type's id and the amount to add, then passes the reply's data
 * value to the optional callback as a double. Errors reach the callback after the base class
 * handles them.
 */
package com.velmeren.Syncronization.Specific.CustomerBonuses;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Adds an amount to a customer's bonuses; the callback gets the new balance.
 */
public class AddBonusAmountTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/bonus/add";

    private final Callback<Double> mCallback;

    public AddBonusAmountTask(Integer customerId, DBCustomer.BonusType bonusType, Double amount, Callback<Double> callback) {
        super(1, mResourceUrl, prepareParams(customerId, bonusType, amount));
        mCallback = callback;
    }

    private static Map<String, Object> prepareParams(Integer customerId, DBCustomer.BonusType bonusType, Double amount) {
        Map<String, Object> params = new HashMap<>();
        params.put("customerId", customerId);
        // bonusType must not be null, or getId throws while the constructor is still building the
        // parameters.
        params.put("type", bonusType.getId());
        params.put("amount", amount);
        return params;
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        super.onReceivedValidJson(json);
        if (mCallback != null) {
            // If data is missing or is not a number, optDouble yields 0, so the callback gets 0
            // rather than an error.
            mCallback.onSuccess(json.optDouble(NODE_DATA, 0));
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        if (mCallback != null) {
            mCallback.onError(e);
        }
    }
}
