/*
 * Handles uncaught exceptions by reporting them to Firebase Crashlytics, logging the stack trace
 * and scheduling RootActivity to start about one second later through AlarmManager. It then
 * finishes the remembered activity and ends the process with exit code 2. The activity is held in
 * a static weak reference shared by all handlers. Building a handler with an activity replaces it
 * for every instance, and the no-argument constructor reuses whatever was set last.
 */
package com.velmeren.UI.RootPage;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.ref.WeakReference;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static WeakReference<Activity> sActivityRef;

    public DefaultExceptionHandler(Activity activity) {
        sActivityRef = new WeakReference<>(activity);
    }

    /** Restarts with the activity of the last handler made with one, if any. */
    public DefaultExceptionHandler() {
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            FirebaseCrashlytics.getInstance().recordException(e);

            LogManager.log(e.getStackTrace());
            // The reference may never have been set or may have been cleared, and either case
            // gives null.
            Activity activity = sActivityRef == null ? null : sActivityRef.get();
            scheduleActivityForRestart(activity);
            // Close the current activity and kill the process
            if (activity != null) {
                activity.finish();
            }
            System.exit(2);

        } catch (Exception ex) {
            // Reached when a step above throws; this path only prints and reports the new
            // exception and never calls System.exit.
            ex.printStackTrace();

            try {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    public static void scheduleActivityForRestart(Activity activity) {
        try {
            LogManager.log("%s will restart", activity);
            // use this context to run the activity
            Intent intent = new Intent(activity, RootActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(activity.getBaseContext(), 0,
                    intent, intent.getFlags());

            AlarmManager mgr = (AlarmManager) activity.getBaseContext()
                    .getSystemService(Context.ALARM_SERVICE);
            // An RTC alarm set 1000 ms past the current wall-clock time; the intent flags start
            // RootActivity in a new task and clear any existing one.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
