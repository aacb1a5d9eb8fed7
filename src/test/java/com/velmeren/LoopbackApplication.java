package com.velmeren;

import android.preference.PreferenceManager;

import com.velmeren.UI.RootPage.ICApplication;

/** The app as the manifest names it, with its socket servers bound to 127.0.0.1 for runs on one machine. */
public class LoopbackApplication extends ICApplication {
    @Override
    public void onCreate() {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("SOCKET_SERVERS_BIND_ADDRESS", "127.0.0.1").commit();
        super.onCreate();
    }
}
