/*
 * Gives process-wide access to the application context and to the most recently created or resumed
 * activity. setup must run before getApplicationContext returns non-null, and it registers a
 * lifecycle tracker on the Application. The tracker's callbacks swap in a new weak reference, so
 * getActivity can return null once the activity has been collected or destroyed.
 */
package com.velmeren.isskit.Helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public abstract class ActivityManagerBase {
    private static Context sApplicationContext;
    private static WeakReference<Activity> sActivity = new WeakReference<>(null);

    public static void setup(Context context) {
        if (context != null) {
            Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            // Uses the context itself when getApplicationContext returns null. Registration is
            // skipped when this same context is already stored, so repeated setup adds no second
            // tracker; a non-Application context is stored but not tracked.
            if (applicationContext instanceof Application && sApplicationContext != applicationContext) {
                ((Application) applicationContext).registerActivityLifecycleCallbacks(new ActivityTracker());
            }
            sApplicationContext = applicationContext;
        }
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    public static Activity getActivity() {
        return sActivity.get();
    }

    private static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            sActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) { }

        @Override
        public void onActivityResumed(Activity activity) {
            sActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivityStopped(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Clears only when the destroyed activity is the tracked one, so destroying an older
            // activity after a newer one resumed keeps the newer one.
            if (sActivity.get() == activity) {
                sActivity = new WeakReference<>(null);
            }
        }
    }
}
