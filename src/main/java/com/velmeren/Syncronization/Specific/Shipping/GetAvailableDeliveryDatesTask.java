/*
 * Sends an order map as JSON to the delivery time calculation resource and hands the parsed
 * delivery dates, each with its pickup time slots, to a callback. The constructor stores the order
 * and the callback. The base task then asks getRequestBody for the payload and ends in either
 * onError or onReceivedValidJson. On success the "data" object is mapped by JsonParser into
 * DeliveryDatesResponse and its dates list goes to the callback.
 */
package com.velmeren.Syncronization.Specific.Shipping;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GetAvailableDeliveryDatesTask extends AuthenticatedJsonTask {

    /**
     * One calendar date with the time slots offered on it. The label comes from
     * LocalizationManager and is an empty string when the formatter returns null.
     */
    public static class DeliveryDate {
        public Date date;
        public List<DeliveryTime> times = new ArrayList<>();

        @Override
        public String toString() {
            String dateString = LocalizationManager.formatDate(this.date, 16);
            return dateString == null ? "" : dateString;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DeliveryDate) {
                DeliveryDate other = (DeliveryDate) obj;
                // Compares millisecond values, so two different Date objects at the same instant
                // match. The times lists play no part in equality.
                return date.getTime() == other.date.getTime();
            }
            return false;
        }
    }

    /**
     * Both toString and equals look only at pickupTime. The two processing times are carried along
     * but never compared or shown.
     */
    public static class DeliveryTime {
        public Date processingStartTime;
        public Date processingEndTime;
        public Date pickupTime;

        @Override
        public String toString() {
            String timeString = LocalizationManager.formatDate(this.pickupTime, 1);
            return timeString == null ? "" : timeString;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DeliveryTime) {
                DeliveryTime other = (DeliveryTime) obj;
                return pickupTime.getTime() == other.pickupTime.getTime();
            }
            return false;
        }
    }

    private static final String mResourceUrl = "v1/pos/delivery/calculate/time";

    private Map<String, Object> mOrderMap;
    private Callback<List<DeliveryDate>> mCallback;

    public GetAvailableDeliveryDatesTask(Map<String, Object> orderMap, Callback<List<DeliveryDate>> callback) {
        super(1, mResourceUrl, null);
        this.setTimeOut(15000);

        mOrderMap = orderMap;
        mCallback = callback;
    }

    @Override
    protected String getRequestBody() {
        // The order map is serialized as given, so its keys and values shape the request body
        // directly.
        return JsonParser.toJson(mOrderMap);
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);

        // The callback receives every failure after the base class has handled it, so callers
        // always hear back on either path.
        mCallback.onError(error);
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        JSONObject data = json.optJSONObject("data");

        // The "data" object is turned back into a string because JsonParser parses from text into
        // DeliveryDatesResponse.
        DeliveryDatesResponse response = JsonParser.fromJson(data.toString(), DeliveryDatesResponse.class);

        mCallback.onSuccess(response.dates);
    }

    public static class DeliveryDatesResponse {
        List<DeliveryDate> dates = new ArrayList<>();
    }
}
