/*
 * Asks the web service for the newest app version, sending the current one, and compares the
 * returned version with it number by number. A caller-supplied callback receives the data object
 * only when that version is newer, else null. The silent variant passes no callback and uses a
 * static flag to avoid overlapping checks; the flag is cleared on reply or error. When a newer
 * version exists, the silent variant announces it through a broadcast posted on the main thread
 * with version and url extras.
 */
package com.velmeren.Helpers;

import android.content.Intent;
import android.text.TextUtils;

import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.ICJsonTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class UpdateHelper {
    public static final String UPDATE_AVAILABLE_EVENT = "UPDATE_AVAILABLE_EVENT";
    public static final String VERSION_KEY = "version";
    public static final String URL_KEY = "url";

    /**
     * Set only by the silent path and cleared in both its success and error handlers, so a failed
     * check doesn't block later ones.
     */
    private static boolean sIsChecking;

    private UpdateHelper() { }

    /** Asks the web service for the newest version; tells only when there is one (a sticky broadcast). */
    public static void checkForUpdatesSilently() {
        if (sIsChecking) {
            return;
        }
        sIsChecking = true;
        checkForUpdates(null);
    }

    /** Asks the web service for the newest version; the callback gets the newer version's data (version, url), or null when up to date. */
    public static void checkForUpdates(final Callback<JSONObject> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("currentVersion", LocalizationManager.getAppVersion());
        new AuthenticatedJsonTask(0, "common/appVersion", params) {
            @Override
            protected void onReceivedValidJson(JSONObject json) {
                JSONObject data = json.optJSONObject(ICJsonTask.NODE_DATA);
                String latestVersion = data == null ? null : data.optString(VERSION_KEY, null);
                // An empty or missing version counts as not newer, so no event is sent and the
                // callback gets null.
                boolean isNewer = !TextUtils.isEmpty(latestVersion)
                        && compareVersions(latestVersion, LocalizationManager.getAppVersion()) > 0;
                if (callback == null) {
                    sIsChecking = false;
                    if (isNewer) {
                        LogManager.log("Update available: %s", latestVersion);
                        Intent intent = new Intent(UPDATE_AVAILABLE_EVENT);
                        intent.putExtra(VERSION_KEY, latestVersion);
                        // data is non-null here, because isNewer needs a version read from it.
                        intent.putExtra(URL_KEY, data.optString(URL_KEY, null));
                        BroadcastManager.sendBroadcastOnMainThread(intent);
                    }
                } else {
                    callback.onSuccess(isNewer ? data : null);
                }
                super.onReceivedValidJson(json);
            }

            @Override
            protected void onError(Exception error) {
                if (callback == null) {
                    sIsChecking = false;
                } else {
                    callback.onError(error);
                }
                super.onError(error);
            }
        }.execute();
    }

    /**
     * Splits both strings on runs of non-digits and compares the numbers in order; missing or
     * empty parts count as 0. Example: "1.10.2" vs "1.9" gives [1,10,2] and [1,9]; at index 1, 10
     * > 9, so the result is 1. "1.2" and "1.2.0" compare equal.
     */
    private static int compareVersions(String first, String second) {
        String[] firstParts = first.split("[^0-9]+");
        // A null current version compares as all zeros, so any version with a non-zero part is
        // newer.
        String[] secondParts = second == null ? new String[0] : second.split("[^0-9]+");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            int a = i < firstParts.length && !firstParts[i].isEmpty() ? Integer.parseInt(firstParts[i]) : 0;
            int b = i < secondParts.length && !secondParts[i].isEmpty() ? Integer.parseInt(secondParts[i]) : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }
}
