/*
 * The route each event takes depends on a per-instance flag that is never reset. One instance
 * therefore serves a single run of the step, and reusing it sends a later run's first event to
 * onUpdate instead of onProcessing.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.util.MessageConstant;
import com.pax.poslink.fullIntegration.InputAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STATE_PROCESSING: the first event reaches the app's onProcessing, each later one the update
 * callback, both with the event's value and value2.
 */
public class ProcessingStep implements IOneStep<InputAccount.InputAccountCallback> {
    private final InputAccount.ProcessingMessageUpdateCallback updateCallback;
    /**
     * Set on the first call to handle; nothing clears it afterwards.
     */
    private boolean started;

    public ProcessingStep(InputAccount.ProcessingMessageUpdateCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    @Override
    public void handle(String eventJson, InputAccount.InputAccountCallback callback) {
        String value = "";
        String value2 = "";
        // A body that is not JSON leaves both values empty, and the event is still delivered. A
        // missing key also gives "", because optString returns an empty string for absent keys.
        try {
            JSONObject object = new JSONObject(eventJson);
            value = object.optString(MessageConstant.JSON_KEY_VALUE);
            value2 = object.optString(MessageConstant.JSON_KEY_VALUE2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!started) {
            started = true;
            callback.onProcessing(value, value2);
        } else {
            updateCallback.onUpdate(value, value2);
        }
    }
}
