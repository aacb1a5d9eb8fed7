// Stands in for LeakCanary 1.x: logs a watched object that is still reachable after the watch delay and a GC.
package com.squareup.leakcanary;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * For a reference still reachable after a GC, LeakCanary dumps and analyses the heap. This stub
 * only writes a log warning.
 */
public final class RefWatcher {
    private static final String TAG = "LeakCanary";

    private final long mWatchDelayMillis;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    RefWatcher(long watchDelayMillis) {
        mWatchDelayMillis = watchDelayMillis;
    }

    public void watch(Object watchedReference) {
        final WeakReference<Object> reference = new WeakReference<>(watchedReference);
        final String description = watchedReference.getClass().getName();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (reference.get() != null) {
                    Runtime.getRuntime().gc();
                }
                if (reference.get() != null) {
                    Log.w(TAG, "Possible leak: " + description + " is still reachable");
                }
            }
        }, mWatchDelayMillis);
    }
}
