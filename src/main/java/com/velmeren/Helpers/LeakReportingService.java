package com.velmeren.Helpers;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velmeren.isskit.Helpers.LogManager;

/** Receives the leak analyses of the ref watcher and reports each found leak to the crash reports. */
public class LeakReportingService extends IntentService {
    public static final String LEAK_INFO_KEY = "LEAK_INFO_KEY";

    public LeakReportingService() {
        super("LeakReportingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String leakInfo = intent == null ? null : intent.getStringExtra(LEAK_INFO_KEY);
        if (leakInfo == null) {
            return;
        }
        LogManager.log("Memory leak found: %s", leakInfo);
        FirebaseCrashlytics.getInstance().recordException(new Exception("Memory leak: " + leakInfo));
    }
}
