// Stands in for ActiveAndroid's log helper: writes to the Android log.
package com.activeandroid.util;

public final class Log {
    private Log() {
    }

    public static int d(String tag, String message) {
        return android.util.Log.d(tag, message);
    }
}
