/*
 * Web task that sends its parameters as a JSON object and parses the reply as one. A successful
 * body is stored, parsed and checked by isReceivedResponseValid, and if accepted it goes to
 * onReceivedValidJson, which finishes the task. A body that does not parse fails the task. For an
 * HTTP error with a JSON body the same validity check runs first, and only a false result keeps
 * the error from reaching onError.
 */
package com.velmeren.isskit.Webservice;

import com.velmeren.isskit.Helpers.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class JsonTask extends WebTask {
    private String mResponseJsonString;

    public JsonTask(int method, String resource, Map<String, Object> params) {
        super(method, resource, params);
    }

    @Override
    protected Map<String, String> getRequestHeaders() {
        Map<String, String> headers = super.getRequestHeaders();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        return headers;
    }

    @Override
    protected String getRequestBody() {
        // Method 0 is sent as GET and carries no body; every other method sends the parameters as
        // JSON.
        return getMethod() == 0 ? null : getParamsJsonString();
    }

    public String getParamsJsonString() {
        return new JSONObject(getParams()).toString();
    }

    public String getResponseJsonString() {
        return mResponseJsonString;
    }

    protected String interpretedErrorMessage(String errorMessage) {
        return errorMessage;
    }

    protected void logServerResponse() {
        LogManager.log("%s\nparams: %s\n got a response: \n%s", this, getParamsJsonString(), getResponseJsonString());
    }

    protected boolean isReceivedResponseValid(JSONObject response) {
        return true;
    }

    @Override
    protected void onReceivedResponse(String response) {
        mResponseJsonString = response;
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            onError(e);
            return;
        }
        // A false result leaves the task as it is: this method neither finishes nor fails it.
        if (isReceivedResponseValid(json)) {
            onReceivedValidJson(json);
        }
    }

    protected void onReceivedValidJson(JSONObject json) {
        finalizeTask();
    }

    @Override
    protected void onRequestFailed(Exception error) {
        if (error instanceof WebTaskHttpException) {
            // A JSON error body carries the server's own status and message
            String body = ((WebTaskHttpException) error).mResponse;
            try {
                JSONObject json = new JSONObject(body);
                // Stored only once the body parses, so for a non-JSON error body
                // getResponseJsonString keeps its earlier value.
                mResponseJsonString = body;
                if (!isReceivedResponseValid(json)) {
                    return;
                }
            } catch (JSONException e) {
                // Not a JSON body: reported as the HTTP error below
            }
        }
        super.onRequestFailed(error);
    }
}
