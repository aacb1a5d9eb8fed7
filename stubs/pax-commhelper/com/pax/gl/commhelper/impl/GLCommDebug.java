// Stand-in for PAX's comm helper library: its log switch.
package com.pax.gl.commhelper.impl;

import android.util.Log;

public class GLCommDebug {

    public enum EDebugLevel {
        DEBUG_LEVEL_NONE,
        DEBUG_LEVEL_ALL,
    }

    private static volatile EDebugLevel debugLevel = EDebugLevel.DEBUG_LEVEL_ALL;

    public static void setDebugLevel(EDebugLevel level) {
        debugLevel = level;
    }

    static void log(String tag, String msg) {
        if (debugLevel != EDebugLevel.DEBUG_LEVEL_NONE) {
            Log.d(tag, msg);
        }
    }
}
