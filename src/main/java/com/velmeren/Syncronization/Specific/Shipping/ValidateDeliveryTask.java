package com.velmeren.Syncronization.Specific.Shipping;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.Date;

import org.json.JSONObject;

/**
 * Checks that an order can still be delivered at its shipping date: the result holds the time
 * slot kept (none when it is taken) and the fee that applies now.
 */
public class ValidateDeliveryTask extends AuthenticatedJsonTask {
    public static class ValidateDeliveryResult {
        public Date time;
        public DBOrder.DeliveryFeeInfo fee;
    }

    private final DBOrder mOrder;
    private final Callback<ValidateDeliveryResult> mCallback;

    public ValidateDeliveryTask(DBOrder order, Callback<ValidateDeliveryResult> callback) {
        super(1, "v1/pos/delivery/validate", null);
        setTimeOut(15000);
        mOrder = order;
        mCallback = callback;
    }

    @Override
    protected String getRequestBody() {
        return new JSONObject(mOrder.toMapRepresentation()).toString();
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        super.onReceivedValidJson(json);
        mCallback.onSuccess(JsonParser.fromJson(json.optJSONObject(NODE_DATA), ValidateDeliveryResult.class));
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        mCallback.onError(error);
    }
}
