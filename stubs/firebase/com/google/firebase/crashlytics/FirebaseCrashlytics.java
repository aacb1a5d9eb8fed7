// Stands in for Firebase Crashlytics (not served here): recorded exceptions go to the Android log while collection is on.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    private volatile boolean mCollectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public void recordException(Throwable throwable) {
        if (mCollectionEnabled && throwable != null) {
            Log.e(TAG, "Recorded exception", throwable);
        }
    }
}
