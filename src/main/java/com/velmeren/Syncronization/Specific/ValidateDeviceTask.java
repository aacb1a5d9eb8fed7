/*
 * Posts the current device info to the server for validation and broadcasts the outcome. The
 * company time zone and time read from a valid reply are kept and sent with DEVICE_VALIDATED on
 * finish. Display app configurations may skip the task, and they handle errors by finishing.
 * Elsewhere, a ValidationError status also broadcasts a forced logout request.
 */
package com.velmeren.Syncronization.Specific;

import android.content.Intent;

import com.velmeren.DB.Models.DBDeviceInfo;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.ICJsonTask;

import org.json.JSONObject;

public class ValidateDeviceTask extends AuthenticatedJsonTask {
    public static final String COMPANY_TIME_ZONE_ID_KEY = "companyTimeZone";
    public static final String COMPANY_TIME_KEY = "companyTime";
    public static final String DEVICE_VALIDATED = "DEVICE_VALIDATED";

    private static final String mResourceUrl = "common/device/validate";

    private String mCompanyTimeZoneID;
    private String mCompanyTime;

    public ValidateDeviceTask() {
        // Parameters are null because getRequestBody builds the whole body.
        super(1, mResourceUrl, null);
    }

    @Override
    public boolean allowToSkip() {
        return Settings.isDisplayAppConfig();
    }

    @Override
    protected String getRequestBody() {
        return JsonParser.toJson(DBDeviceInfo.getCurrent());
    }

    @Override
    protected void onReceivedValidJson(JSONObject response) {
        JSONObject dataObject = response.optJSONObject("data");
        if (dataObject != null) {
            // optString does not throw on missing keys. Without a data object both fields stay
            // null in the broadcast.
            mCompanyTimeZoneID = dataObject.optString(COMPANY_TIME_ZONE_ID_KEY);
            mCompanyTime = dataObject.optString(COMPANY_TIME_KEY);
        }

        // The fields are set before the base handling runs, so they are in place if that handling
        // leads to the finish notification.
        super.onReceivedValidJson(response);
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();

        if (Settings.isDisplayAppConfig() && !Settings.isCustomerDisplayAppConfig()) {
            // Display apps other than the customer display do not send DEVICE_VALIDATED
            return;
        }

        Intent intent = new Intent(DEVICE_VALIDATED);
        intent.putExtra(COMPANY_TIME_ZONE_ID_KEY, mCompanyTimeZoneID);
        intent.putExtra(COMPANY_TIME_KEY, mCompanyTime);
        BroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        // For these apps neither the base error path nor the logout broadcast runs.
        if (Settings.isDisplayAppConfig()) {
            // Display apps treat a failed validation as finished
            super.notifyListenerOfFinish();
            return;
        }

        super.notifyListenerOfError(e);
        // Only a ValidationError status forces logout; other failures are just reported.
        if (getResponseStatus() == ICJsonTask.ResponseStatus.ValidationError) {
            BroadcastManager.sendBroadcast(new Intent("FORCE_LOGOUT_REQUESTED"));
        }
    }
}
