/*
 * Sets up the process at application start. Diagnostics come first; then, outside the
 * leak-analysis process, it sets up the database, fonts, icon modules, networking, logging,
 * broadcasts, image loading, device helpers and payment SDKs, in that order. Networking receives
 * an anonymous NetworkingManager that reads the session key and endpoint from the user-session and
 * webservice singletons on each call. watchForLeaks uses the leak watcher, which is installed only
 * in non-production builds. Memory-trim callbacks are logged.
 */
package com.velmeren.UI.RootPage;

import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBDeviceInfo;
import com.velmeren.Devices.PAX.PaxPaymentDevice;
import com.velmeren.Devices.Square.SquarePaymentDevice;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.LeakReportingService;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Shared.FontCache;
import com.velmeren.UI.Shared.MaterialExtendedModule;
import com.velmeren.UserSession;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.NetworkingManager;
import com.velmeren.isskit.Webservice.WebTask;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.MaterialModule;
import com.squareup.leakcanary.AndroidRefWatcherBuilder;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.util.concurrent.TimeUnit;

public class ICApplication extends MultiDexApplication {
    /**
     * Stays null in production builds, where no watcher is built; watchForLeaks checks for that.
     */
    private static RefWatcher sRefWatcher;

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before the analyzer-process check, so crash reporting, leak watching and StrictMode
        // are set in both processes.
        setupDiagnosticTools();

        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }

        DBManager.setup(this);

        // Set the default font face to ROBOTO_MEDIUM
        FontCache.overrideFont(this, "SERIF",
                FontCache.TypeFaceName.FONT_ROBOTO_MEDIUM.name);

        Iconify.with(new FontAwesomeModule()).with(new MaterialModule()).with(new MaterialExtendedModule());

        // Both methods read the singletons on every call, so a new session key or endpoint takes
        // effect without running setup again.
        NetworkingManager.setup(this, new NetworkingManager() {
            @Override
            public String getSessionKey() {
                return UserSession.getInstance().getSessionKey();
            }

            @Override
            public String getBaseUrl() {
                return Webservice.getInstance().getEndPointUrl();
            }
        });

        WebTask.setAbortEvent("COMPANY_WILL_SWITCH_EVENT");

        // Logging is ready before the launch message and the device-info logging below.
        LogManager.setup(this, ICDevice.getLogFilePrefix());
        BroadcastManager.setup(this);
        ImageLoadingManager.setup(this);
        ICDevice.setup(this);

        DeviceManager.setup(this);

        PaxPaymentDevice.initSdk(this);
        SquarePaymentDevice.initSdk(this);

        LogManager.log("+++++++++++ APP LAUNCHED +++++++++++");

        DBDeviceInfo.logDeviceInfo();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        LogManager.log("Trim memory callback, level: %s", level);
        // TRIM_MEMORY_UI_HIDDEN means the app's UI is no longer visible, so it marks a move to the
        // background.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            LogManager.log("+++++++++++ APP SENT TO BACKGROUND +++++++++++");
        }
    }

    private void setupDiagnosticTools() {
        // Firebase is initialized here only in the leak-analysis process, which returns from
        // onCreate before the rest of setup.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            FirebaseApp.initializeApp(this);
        }

        // Crash collection is enabled in every non-debug build.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(!Settings.isDebug());

        // Enable LeakCanary.
        if (!Settings.isProduction()) {
            AndroidRefWatcherBuilder refWatcherBuilder = LeakCanary.refWatcher(this);
            // A watched object is checked 30 seconds after it is registered, and the results go to
            // LeakReportingService.
            refWatcherBuilder.watchDelay(30, TimeUnit.SECONDS)
                    .listenerServiceClass(LeakReportingService.class);
            sRefWatcher = refWatcherBuilder.buildAndInstall();
        }

        // Enable Strict Mode
        if (!Settings.isProduction()) {
            // Violations are only logged, never fatal. Production builds keep just the
            // file-URI-exposure check.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectNetwork()
                    .detectCustomSlowCalls()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        } else {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectFileUriExposure()
                    .penaltyLog()
                    .build());
        }

        // The custom uncaught-exception handler is installed only in production builds that are
        // not the register app configuration.
        if (!Settings.isRegisterAppConfig() && Settings.isProduction()) {
            Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
        }
    }

    /**
     * Does nothing in production builds, because no watcher exists there.
     */
    public static void watchForLeaks(Object object) {
        if (sRefWatcher != null) {
            sRefWatcher.watch(object);
        }
    }
}
