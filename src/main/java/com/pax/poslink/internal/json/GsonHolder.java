/*
 * Shares one Gson with HTML escaping off, so '=' in Base64 padding is written as is.
 */
package com.pax.poslink.internal.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonHolder {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static Gson getGson() {
        return GSON;
    }
}
