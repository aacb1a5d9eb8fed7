/*
 * Posts a Synergy operation and turns the response's data node into loyalty info for a callback.
 * The constructor is private, so only the amount operation can be built, through
 * createAmountRequest. stop clears the callback, so a response or error that arrives later reaches
 * nobody.
 */
package com.velmeren.Syncronization.Specific.Synergy;

import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runs a Synergy loyalty operation through the web service.
 */
public class SynergyOperationTask extends AuthenticatedJsonTask {
    private Callback<CustomerInfo.LoyaltyInfo> mCallback;

    private SynergyOperationTask(Map<String, Object> params, Callback<CustomerInfo.LoyaltyInfo> callback) {
        super(1, "synergy/operation", params);
        mCallback = callback;
    }

    public static SynergyOperationTask createAmountRequest(String cellPhone, Callback<CustomerInfo.LoyaltyInfo> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("operation", "amount");
        params.put("cellPhone", cellPhone);
        return new SynergyOperationTask(params, callback);
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        super.onReceivedValidJson(json);
        JSONObject data = json.optJSONObject(NODE_DATA);
        // Checked after the base handling, so a stopped task still finishes its base processing
        // but reports nothing.
        if (mCallback == null) {
            return;
        }
        // A valid response without data is reported as an error rather than as empty loyalty info.
        if (data == null) {
            mCallback.onError(new Exception("No Synergy account data received"));
            return;
        }
        // A missing accountNumber gives null and a missing availableAmount gives 0. A missing or
        // JSON-null pointsBalance gives null, which keeps an unknown balance apart from a zero
        // one.
        mCallback.onSuccess(new CustomerInfo.LoyaltyInfo(
                data.optString("accountNumber", null),
                data.optDouble("availableAmount", 0),
                data.isNull("pointsBalance") ? null : data.optDouble("pointsBalance")));
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        if (mCallback != null) {
            mCallback.onError(e);
        }
    }

    @Override
    public void stop() {
        super.stop();
        mCallback = null;
    }
}
