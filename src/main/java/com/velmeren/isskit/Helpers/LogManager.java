/*
 * Sends log messages to Android's logcat under one tag and, once setup has chosen a file, also
 * appends them with a timestamp to a log file in the app's private files directory. Each public
 * log method builds its text and passes it to writeToFile, which drops the text silently while no
 * file is set. Calls made before setup, or after a failed write, still reach logcat but not the
 * file.
 */
package com.velmeren.isskit.Helpers;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

public final class LogManager {
    private static final String TAG = "ICR";

    /**
     * Null until setup succeeds, and cleared again after any write error; either way, no file
     * logging happens until setup is called again.
     */
    private static File sLogFile;

    private LogManager() { }

    public static void setup(Context context, String logFilePrefix) {
        File directory = new File(context.getFilesDir(), "logs");
        // If the directory neither exists nor can be created, sLogFile keeps whatever value it had
        // before.
        if (directory.isDirectory() || directory.mkdirs()) {
            sLogFile = new File(directory, logFilePrefix + ".log");
        }
    }

    /**
     * Synchronized so that concurrent log calls append whole lines. The writer is opened in append
     * mode and closed again for every message.
     */
    private static synchronized void writeToFile(String message) {
        if (sLogFile == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(sLogFile, true)) {
            // Each line starts with Date.toString, which uses the device's default time zone.
            writer.write(new Date() + " " + message + lineSeparator());
        } catch (IOException e) {
            sLogFile = null;
        }
    }

    public static String lineSeparator() {
        return System.getProperty("line.separator", "\n");
    }

    public static void log(String format, Object... args) {
        String message;
        // Without arguments the format is used as is, so a lone percent sign in it is not read as
        // a specifier. A format that fails, such as "%d" given a String argument, falls back to
        // the raw format text.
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
        writeToFile(String.valueOf(message));
    }

    public static void log(Exception exception) {
        // Passing the exception to Log.e lets logcat print its stack trace as well.
        Log.e(TAG, exception == null ? "null" : exception.toString(), exception);
        writeToFile(Log.getStackTraceString(exception));
    }

    public static void log(Exception exception, String message) {
        Log.e(TAG, message, exception);
        writeToFile(message + lineSeparator() + Log.getStackTraceString(exception));
    }

    /**
     * Sends the stack trace to logcat only; unlike the other log methods, it never writes to the
     * file.
     */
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
