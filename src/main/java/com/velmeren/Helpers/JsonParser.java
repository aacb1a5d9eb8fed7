/*
 * Wraps two shared Gson instances for turning JSON into objects and back: the exposed one skips
 * every field without @Expose, the default one maps all fields. Empty input reads as null, and
 * isEmptyJson tells empty objects apart.
 */
package com.velmeren.Helpers;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public final class JsonParser {
    private static final Gson sGson = new GsonBuilder().create();
    private static final Gson sExposedGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private JsonParser() { }

    private static Gson gson(boolean exposedOnly) {
        return exposedOnly ? sExposedGson : sGson;
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return fromJson(json, type, false);
    }

    public static <T> T fromJson(String json, Class<T> type, boolean exposedOnly) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // Null or empty text gives null; malformed JSON is not caught here, so Gson's exception
        // reaches the caller.
        return gson(exposedOnly).fromJson(json, type);
    }

    public static <T> T fromJson(JSONObject json, Class<T> type) {
        // A JSONObject is read through its text form with the default Gson.
        return json == null ? null : fromJson(json.toString(), type);
    }

    public static String toJson(Object object) {
        return toJson(object, false);
    }

    public static String toJson(Object object, boolean exposedOnly) {
        return gson(exposedOnly).toJson(object);
    }

    public static boolean isEmptyJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return true;
        }
        try {
            // "{}" and empty text count as empty; text that isn't a JSON object, such as "[]",
            // fails to parse and counts as not empty.
            return new JSONObject(json).length() == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
