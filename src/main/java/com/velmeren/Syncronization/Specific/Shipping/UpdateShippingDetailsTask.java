/*
 * Sends new shipping details for an order and applies them locally only after the server accepts
 * them. The RequestData is serialized as the JSON body. On a valid response, the order applies the
 * same RequestData and is saved before the base handling and the callback run, so the callback
 * gets the saved order. On error, the local order is left as it was.
 */
package com.velmeren.Syncronization.Specific.Shipping;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.sql.Date;

import org.json.JSONObject;

/**
 * Changes an uploaded order's shipping (status, date, provider, driver, notes) on the server, then
 * on the device.
 */
public class UpdateShippingDetailsTask extends AuthenticatedJsonTask {
    /**
     * Holds the new values, which are serialized as the request body; the order reads them back
     * through the getters.
     */
    public static class RequestData {
        /**
         * Sent to the server, but it has no getter, so the local order update cannot read it.
         */
        private final Integer orderId;
        private final Integer shippingStatusId;
        /**
         * The import makes this a java.sql.Date, which is a subclass of java.util.Date.
         */
        private final Date shippingDate;
        private final Integer deliveryProviderId;
        private final Integer deliveryEmployeeId;
        private final String notes;

        public RequestData(Integer orderId, Integer shippingStatusId, Date shippingDate, Integer deliveryProviderId,
                           Integer deliveryEmployeeId, String notes) {
            this.orderId = orderId;
            this.shippingStatusId = shippingStatusId;
            this.shippingDate = shippingDate;
            this.deliveryProviderId = deliveryProviderId;
            this.deliveryEmployeeId = deliveryEmployeeId;
            this.notes = notes;
        }

        public Integer getShippingStatusId() {
            return shippingStatusId;
        }

        public Date getShippingDate() {
            return shippingDate;
        }

        public Integer getDeliveryProviderId() {
            return deliveryProviderId;
        }

        public Integer getDeliveryEmployeeId() {
            return deliveryEmployeeId;
        }

        public String getNotes() {
            return notes;
        }
    }

    private final DBOrder mOrder;
    private final RequestData mRequestData;
    private final Callback<DBOrder> mCallback;

    public UpdateShippingDetailsTask(DBOrder order, RequestData requestData, Callback<DBOrder> callback) {
        super(1, "v1/pos/order/shipping/update", null);
        mOrder = order;
        mRequestData = requestData;
        mCallback = callback;
    }

    @Override
    protected String getRequestBody() {
        return JsonParser.toJson(mRequestData);
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        // Applying and saving before super.onReceivedValidJson means the local row is already
        // updated when the base response handling and the callback run.
        mOrder.updateOrderShippingDetails(mRequestData);
        mOrder.saveWithoutRelations();
        super.onReceivedValidJson(json);
        if (mCallback != null) {
            mCallback.onSuccess(mOrder);
        }
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        if (mCallback != null) {
            mCallback.onError(error);
        }
    }
}
