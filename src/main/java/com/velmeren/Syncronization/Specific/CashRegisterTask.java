/*
 * Builds a request to a per-operation path under pos/cashregister/ and always adds this device's
 * id to the caller's parameters. When the reply carries a data object, that object replaces the
 * stored register, and listeners of register changes are told. Only after that does the base class
 * see the reply, so a failure while storing goes to onError instead.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runs an operation on this device's cash register on the server and keeps the register it
 * answers with.
 */
public class CashRegisterTask extends AuthenticatedJsonTask {
    /**
     * Each constant carries the path segment added to the resource, so Prepare gives
     * "pos/cashregister/prepare".
     */
    public enum Operation {
        Prepare("prepare");

        private final String mPath;

        Operation(String path) {
            mPath = path;
        }
    }

    public CashRegisterTask(Operation operation, Map<String, Object> params) {
        super(1, "pos/cashregister/" + operation.mPath, prepareParams(params));
    }

    private static Map<String, Object> prepareParams(Map<String, Object> params) {
        // Copying the map means the put below never changes the caller's map. A null map gives
        // only deviceId, and a deviceId the caller supplied is overwritten.
        Map<String, Object> result = params == null ? new HashMap<String, Object>() : new HashMap<>(params);
        result.put("deviceId", ICDevice.getDeviceId());
        return result;
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        JSONObject data = json.optJSONObject(NODE_DATA);
        if (data != null) {
            try {
                SyncableEntity.replaceFromJSON(DBCashRegister.class, data);
                BroadcastManager.broadcastEntityChanges(DBCashRegister.class);
            } catch (Exception e) {
                // The return skips super.onReceivedValidJson, so a reply whose data cannot be
                // stored is reported only as an error.
                onError(e);
                return;
            }
        }
        super.onReceivedValidJson(json);
    }
}
