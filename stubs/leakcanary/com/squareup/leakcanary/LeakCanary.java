// Stands in for LeakCanary 1.x (its support libraries are not served here): no analyzer process, a plain ref watcher.
package com.squareup.leakcanary;

import android.content.Context;

public final class LeakCanary {
    private LeakCanary() {
    }

    /** Heap analysis never runs in a process of its own here. */
    public static boolean isInAnalyzerProcess(Context context) {
        return false;
    }

    public static AndroidRefWatcherBuilder refWatcher(Context context) {
        return new AndroidRefWatcherBuilder();
    }
}
