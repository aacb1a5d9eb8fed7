/*
 * Requests this device's queued operations, always sending its device id. It acts on the logout
 * code by broadcasting a FORCE_LOGOUT_REQUESTED intent once for each such entry. Other codes and
 * non-object entries are ignored.
 */
package com.velmeren.Syncronization.Specific;

import android.content.Intent;

import com.velmeren.Helpers.ICDevice;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets the operations the back office queued for this device and runs them.
 */
public class DeviceOperationGetTask extends AuthenticatedJsonTask {
    private static final int OPERATION_LOGOUT = 1;

    public DeviceOperationGetTask(Map<String, Object> params) {
        super(0, "common/device/operations", prepareParams(params));
    }

    private static Map<String, Object> prepareParams(Map<String, Object> params) {
        // Copying the caller's map means adding deviceId leaves that map unchanged. A null map
        // means no extra parameters.
        Map<String, Object> result = params == null ? new HashMap<String, Object>() : new HashMap<>(params);
        result.put("deviceId", ICDevice.getDeviceId());
        return result;
    }

    @Override
    public boolean allowToSkip() {
        // Returns true unconditionally, so this task always reports that it may be skipped. What
        // skipping does is decided by the base class.
        return true;
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        JSONArray operations = json.optJSONArray(NODE_DATA);
        for (int i = 0; operations != null && i < operations.length(); i++) {
            JSONObject operation = operations.optJSONObject(i);
            if (operation != null && operation.optInt("operation") == OPERATION_LOGOUT) {
                BroadcastManager.sendBroadcast(new Intent("FORCE_LOGOUT_REQUESTED"));
            }
        }
        super.onReceivedValidJson(json);
    }
}
