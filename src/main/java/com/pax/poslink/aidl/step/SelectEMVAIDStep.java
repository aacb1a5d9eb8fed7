/*
 * Copies the event's list array into strings and passes them to onSelectEMVApp. A body that is not
 * JSON, or one without the array, gives an empty list. If getString throws partway through, the
 * names read so far are kept, and the callback is called in every case.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.util.MessageConstant;
import com.pax.poslink.fullIntegration.InputAccount;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectEMVAIDStep implements IOneStep<InputAccount.InputAccountCallback> {
    @Override
    public void handle(String eventJson, InputAccount.InputAccountCallback callback) {
        List<String> apps = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(eventJson).optJSONArray(MessageConstant.JSON_KEY_LIST);
            for (int i = 0; array != null && i < array.length(); i++) {
                apps.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onSelectEMVApp(apps);
    }
}
