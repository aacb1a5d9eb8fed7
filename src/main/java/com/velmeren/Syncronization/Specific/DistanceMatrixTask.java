/*
 * Sends an origin and a destination as the origins and destinations parameters and reads only the
 * first element of the first row of the reply. The callback always gets onSuccess for a valid
 * reply. The response is null whenever any step of that path is missing or the status is not OK.
 * stop drops the callback first, so a stopped task calls nothing back afterwards.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the web service for the driving distance and time between two addresses (distance-matrix
 * rows: elements with status, distance.value in meters, duration.value in seconds).
 */
public class DistanceMatrixTask extends AuthenticatedJsonTask {
    public static class Response {
        private final Integer mDistanceMeters;
        private final Integer mDurationSeconds;

        Response(Integer distanceMeters, Integer durationSeconds) {
            mDistanceMeters = distanceMeters;
            mDurationSeconds = durationSeconds;
        }

        public Integer getDistanceMeters() {
            return mDistanceMeters;
        }

        public Integer getDurationSeconds() {
            return mDurationSeconds;
        }
    }

    private Callback<Response> mCallback;

    public DistanceMatrixTask(String origin, String destination, Callback<Response> callback) {
        super(0, "common/distancematrix", prepareParams(origin, destination));
        mCallback = callback;
    }

    private static Map<String, Object> prepareParams(String origin, String destination) {
        Map<String, Object> params = new HashMap<>();
        params.put("origins", origin);
        params.put("destinations", destination);
        return params;
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        super.onReceivedValidJson(json);

        Response response = null;
        JSONObject data = json.optJSONObject(NODE_DATA);
        // Each step checks the one before it, so a missing level ends in null rather than an
        // exception.
        JSONArray rows = data == null ? null : data.optJSONArray("rows");
        JSONObject row = rows == null ? null : rows.optJSONObject(0);
        JSONArray elements = row == null ? null : row.optJSONArray("elements");
        JSONObject element = elements == null ? null : elements.optJSONObject(0);
        JSONObject distance = element == null ? null : element.optJSONObject("distance");
        JSONObject duration = element == null ? null : element.optJSONObject("duration");
        // element is non-null here, because distance can only be non-null when element is. For
        // example, status "ZERO_RESULTS" still gives a null response even when distance and
        // duration are present.
        if (distance != null && duration != null && "OK".equals(element.optString("status"))) {
            // optInt gives 0 for a missing or non-numeric value, so 0 meters can also mean that no
            // value came back.
            response = new Response(distance.optInt("value"), duration.optInt("value"));
        }
        if (mCallback != null) {
            mCallback.onSuccess(response);
        }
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
        mCallback = null;
        super.stop();
    }
}
