package com.velmeren.isskit.Helpers;

import android.content.Context;

public abstract class ActivityManagerBase {
    private static Context sApplicationContext;

    public static void setup(Context context) {
        if (context != null) {
            sApplicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }
}
