package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.util.MessageConstant;
import com.pax.poslink.fullIntegration.InputAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CHOOSE_LANGUAGE: only InputAccountCallbackCompat has onSelectLanguage; for any other callback
 * the step is answered at once, as the compat default does.
 */
public class SelectLanguageStep implements IOneStep<InputAccount.InputAccountCallback> {
    @Override
    public void handle(String eventJson, InputAccount.InputAccountCallback callback) {
        if (callback instanceof InputAccount.InputAccountCallbackCompat) {
            String languages = "";
            try {
                languages = new JSONObject(eventJson).optString(MessageConstant.JSON_KEY_LIST);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ((InputAccount.InputAccountCallbackCompat) callback).onSelectLanguage(languages);
        } else {
            InputAccount.getInstance().handleSelectLanguage(null);
        }
    }
}
