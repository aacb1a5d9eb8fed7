package com.velmeren.Devices.Tsys;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.Map;

public class TsysReceiptData {

    /**
     * The transaction fields of a TSYS answer: either the object itself or the one it wraps under
     * its "...Response" key (e.g. {"SaleResponse": {...}}); null when the data is not such JSON.
     */
    public static JsonObject parseTransactionData(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JsonElement root = new JsonParser().parse(json);
            if (!root.isJsonObject()) {
                return null;
            }
            JsonObject object = root.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (entry.getKey().endsWith("Response") && entry.getValue().isJsonObject()) {
                    return entry.getValue().getAsJsonObject();
                }
            }
            return object;
        } catch (Exception e) {
            LogManager.log(e, "Failed to parse TSYS transaction data");
            return null;
        }
    }
}
