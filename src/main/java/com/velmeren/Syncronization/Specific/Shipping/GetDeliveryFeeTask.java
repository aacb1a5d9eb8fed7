/*
 * Posts an order's map form as a JSON body to the fee endpoint with a 15-second timeout. It passes
 * the parsed fee info, or the error, to the callback. The callback is required, since both paths
 * call it without a null check.
 */
package com.velmeren.Syncronization.Specific.Shipping;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.Map;

import org.json.JSONObject;

/**
 * Gets the delivery fee for an order (its map representation); no fee comes back as null.
 */
public class GetDeliveryFeeTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "v1/pos/delivery/calculate/fee";

    private final Map<String, Object> mOrderMap;
    private final Callback<DBOrder.DeliveryFeeInfo> mCallback;

    public GetDeliveryFeeTask(Map<String, Object> orderMap, Callback<DBOrder.DeliveryFeeInfo> callback) {
        // The params are null because the whole request body comes from getRequestBody.
        super(1, mResourceUrl, null);
        setTimeOut(15000);
        mOrderMap = orderMap;
        mCallback = callback;
    }

    @Override
    protected String getRequestBody() {
        return JsonParser.toJson(mOrderMap);
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        super.onReceivedValidJson(json);
        // The data node is handed to the parser as it is, including null when the response has
        // none.
        mCallback.onSuccess(JsonParser.fromJson(json.optJSONObject(NODE_DATA), DBOrder.DeliveryFeeInfo.class));
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        mCallback.onError(error);
    }
}
