/*
 * Answers questions about the device it runs on: its id, names, screen and terminal model. setup
 * stores the application context; until it runs, getDeviceId falls back to the hardware address,
 * getScreenDensity returns 1 and isTablet false. The user-chosen name lives in Settings and falls
 * back to a name built from Build fields, which also feeds the log file prefix.
 */
package com.velmeren.Helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.velmeren.UI.RootPage.ICApplication;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

public final class ICDevice {
    private static final String USER_DEFINED_NAME_KEY = "USER_DEFINED_DEVICE_NAME";
    private static final String PAX_MANUFACTURER = "PAX";

    private static Context sContext;

    private ICDevice() { }

    public static void setup(ICApplication application) {
        sContext = application.getApplicationContext();
    }

    public static String getDeviceId() {
        String deviceId = sContext == null ? null : android.provider.Settings.Secure.getString(
                sContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // An empty or unavailable ANDROID_ID falls back to the first hardware address, which can
        // itself be empty.
        return TextUtils.isEmpty(deviceId) ? getMacAddress() : deviceId;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // A model that already starts with the manufacturer is returned alone: manufacturer
        // "Maker" with model "Maker X1" or "X1" both give "Maker X1". An empty manufacturer
        // matches every model.
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        return (manufacturer + " " + model).trim();
    }

    public static String getUserDefinedName() {
        String name = Settings.getString(USER_DEFINED_NAME_KEY);
        return TextUtils.isEmpty(name) ? getDeviceName() : name;
    }

    public static void setUserDefinedName(String name) {
        // An empty name stores null so getUserDefinedName falls back to the device name; other
        // names are saved trimmed.
        Settings.putString(USER_DEFINED_NAME_KEY, TextUtils.isEmpty(name) ? null : name.trim());
    }

    public static String getLogFilePrefix() {
        // Every character other than ASCII letters, digits, underscore and hyphen becomes an
        // underscore: "Front Desk #1" gives "Front_Desk__1".
        return getUserDefinedName().replaceAll("[^A-Za-z0-9_-]", "_");
    }

    public static String getMacAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = networkInterface.getHardwareAddress();
                // Loopback interfaces and ones without a hardware address are skipped; the first
                // remaining one wins, written as uppercase hex pairs joined by colons.
                if (address == null || address.length == 0 || networkInterface.isLoopback()) {
                    continue;
                }
                StringBuilder builder = new StringBuilder();
                for (byte b : address) {
                    if (builder.length() > 0) {
                        builder.append(':');
                    }
                    builder.append(String.format(Locale.US, "%02X", b));
                }
                return builder.toString();
            }
        } catch (Exception e) {
            // No readable interface
        }
        // No usable interface, or an error while listing them, gives an empty string.
        return "";
    }

    public static float getScreenDensity() {
        return sContext == null ? 1f : sContext.getResources().getDisplayMetrics().density;
    }

    public static boolean isTablet() {
        // True for the large and extra-large size classes, since the masked size is compared with
        // at least LARGE.
        return sContext != null && (sContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isPaxESeriesTerminal() {
        // The manufacturer must equal PAX_MANUFACTURER ignoring case and the model start with E;
        // isPaxSmartPosTerminal takes every other model of that manufacturer, a null model
        // included.
        return PAX_MANUFACTURER.equalsIgnoreCase(Build.MANUFACTURER)
                && Build.MODEL != null && Build.MODEL.toUpperCase(Locale.US).startsWith("E");
    }

    public static boolean isPaxSmartPosTerminal() {
        return PAX_MANUFACTURER.equalsIgnoreCase(Build.MANUFACTURER) && !isPaxESeriesTerminal();
    }

    public static void showDeviceBars(View view) {
        if (view != null) {
            // SYSTEM_UI_FLAG_VISIBLE clears the other system UI flags, bringing the status and
            // navigation bars back.
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
}
