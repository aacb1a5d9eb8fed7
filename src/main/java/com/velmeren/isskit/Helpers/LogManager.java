package com.velmeren.isskit.Helpers;

import android.util.Log;

import java.util.Locale;

public final class LogManager {
    private static final String TAG = "ICR";

    private LogManager() { }

    public static String lineSeparator() {
        return System.getProperty("line.separator", "\n");
    }

    public static void log(String format, Object... args) {
        String message;
        if (args == null || args.length == 0) {
            message = format;
        } else {
            try {
                message = String.format(Locale.US, format, args);
            } catch (Exception e) {
                message = format;
            }
        }
        Log.i(TAG, String.valueOf(message));
    }

    public static void log(Exception exception) {
        Log.e(TAG, exception == null ? "null" : exception.toString(), exception);
    }

    public static void log(Exception exception, String message) {
        Log.e(TAG, message, exception);
    }

    public static void log(StackTraceElement[] stackTrace) {
        StringBuilder builder = new StringBuilder();
        if (stackTrace != null) {
            for (StackTraceElement element : stackTrace) {
                builder.append("    at ").append(element).append(lineSeparator());
            }
        }
        Log.e(TAG, builder.toString());
    }

    public static void logWithPrefix(String prefix, String format, Object... args) {
        log(prefix + " " + format, args);
    }
}
