// Stands in for LeakCanary 1.x: sets up the ref watcher the app installs at start.
package com.squareup.leakcanary;

import java.util.concurrent.TimeUnit;

public final class AndroidRefWatcherBuilder {
    private long mWatchDelayMillis = 5000;

    AndroidRefWatcherBuilder() {
    }

    public AndroidRefWatcherBuilder watchDelay(long delay, TimeUnit unit) {
        mWatchDelayMillis = unit.toMillis(delay);
        return this;
    }

    /** No heap dump is analysed here, so no result reaches a listener service. */
    public AndroidRefWatcherBuilder listenerServiceClass(Class<?> listenerServiceClass) {
        return this;
    }

    public RefWatcher buildAndInstall() {
        return new RefWatcher(mWatchDelayMillis);
    }
}
