package com.pax.poslink.aidl.util;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseUnpacker {
    /**
     * Reads {"code":"...","message":"..."} into {code, message}; a reply that does not parse
     * gives two empty strings.
     */
    public static String[] unpackValueJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            return new String[]{object.optString(MessageConstant.JSON_KEY_CODE),
                    object.optString(MessageConstant.JSON_KEY_MESSAGE)};
        } catch (JSONException e) {
            return new String[]{"", ""};
        }
    }
}
