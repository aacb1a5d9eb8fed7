/*
 * JSON server task that builds its URL from the shared base URL and the resource path, adding the
 * params as query parameters for GET. Each response is checked for an isSuccess flag. On failure
 * it maps statusCode to a status, builds a readable message, logs the request and response, and
 * reports the error through onError.
 */
package com.velmeren.isskit.Webservice;

import android.net.Uri;
import android.text.TextUtils;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICJsonTask extends JsonTask {
    public static final String NODE_DATA = "data";
    public static final String NODE_ERROR = "error";

    public static final String NODE_EXTERNAL_MAPPINGS = "externalMappings";

    public enum ResponseStatus {
        Success(0),
        Unauthorized(10),
        ValidationError(20),
        Unknown(99);

        private int mValue;

        ResponseStatus(int value)
        {
            mValue = value;
        }

        public int getValue() { return mValue; }

        /**
         * Linear scan over the constants; a code with no match, such as 42, gives Unknown.
         */
        public static ResponseStatus fromValue(int value) {
            for (ResponseStatus i : values()) {
                if (i.getValue() == value) {
                    return i;
                }
            }

            return Unknown;
        }
    }

    /**
     * Status and code are assigned only on the failure path, so after a successful response they
     * stay null and 0.
     */
    private ResponseStatus mResponseStatus;
    public ResponseStatus getResponseStatus() {
        return mResponseStatus;
    }

    private int mResponseCode;
    public int getResponseCode() {
        return mResponseCode;
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = new Uri.Builder();
        // The base URL is treated as an already encoded path and the resource is appended as
        // encoded, so neither is escaped again.
        builder.encodedPath(NetworkingManager.getInstance().getBaseUrl());
        builder.appendEncodedPath(getResource());
        appendQueryParams(builder);
        return builder.toString();
    }

    protected boolean shouldAppendParamsInUrl() {
        // 0 is the GET method
        return getMethod() == 0;
    }

    private void appendQueryParams(Uri.Builder builder) {
        if (!shouldAppendParamsInUrl()) {
            return;
        }
        // appendQueryParameter encodes keys and values; values pass through String.valueOf, so a
        // null value is sent as the text null.
        for (Map.Entry<String, Object> pair : getParams().entrySet()) {
            builder.appendQueryParameter(pair.getKey(), String.valueOf(pair.getValue()));
        }
    }

    public ICJsonTask(int method, String resource, Map<String, Object> params) {
        super(method, resource, params);
    }

    @Override
    protected boolean isReceivedResponseValid(JSONObject responseObject) {
        // optBoolean yields false when the flag is missing, so a response without isSuccess counts
        // as a failure.
        boolean isSuccess = Boolean.valueOf(responseObject.optBoolean("isSuccess"));
        if (!isSuccess) {
            // Missing fields read as an empty message and a status code of 0.
            String errorMessage = responseObject.optString("message");
            mResponseCode = responseObject.optInt("statusCode");
            mResponseStatus = ResponseStatus.fromValue(mResponseCode);

            if (mResponseStatus == ResponseStatus.ValidationError) {
                JSONArray data = responseObject.optJSONArray(NODE_DATA);
                if (data != null && data.length() > 0) {
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            // A newline is added only when text already exists: message "Invalid"
                            // with data ["a","b"] becomes "Invalid\na\nb", and an empty message
                            // gives "a\nb". An entry that fails to read is printed and skipped.
                            errorMessage += (TextUtils.isEmpty(errorMessage) ? "" : "\n") + data.getString(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if(mResponseStatus == ResponseStatus.Unauthorized) {
                errorMessage = "Your session has expired. Please log out and log in again.";
            }

            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = "Unknown server error";
            }

            String interpretedErrorMessage = interpretedErrorMessage(errorMessage);
            String errorFormat = "Server error: ";
            // The prefix shows whether interpretedErrorMessage changed the text.
            if (!interpretedErrorMessage.equals(errorMessage)) {
                errorFormat = "Interpreted server error: ";
            }

            LogManager.log("%s\nparams: %s\n got an error: \n%s", this, getParamsJsonString(), getResponseJsonString());

            onError(new Exception(errorFormat + interpretedErrorMessage));
            return false;
        }

        return true;
    }

    protected List<? extends SyncableEntity> replaceEntitiesFromArray(
                Class<? extends SyncableEntity> entityClass,
                JSONArray jsonArray
        ) throws JSONException, IllegalAccessException, ParseException, java.lang.InstantiationException {
        return SyncableEntity.replaceFromArray(entityClass, jsonArray);
    }
}
