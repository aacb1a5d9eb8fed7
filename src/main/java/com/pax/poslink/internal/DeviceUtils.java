/*
 * Holds a process-wide debug flag and gates a reflective host lookup on the calling app's package
 * name.
 */
package com.pax.poslink.internal;

import android.content.Context;

import com.pax.poslink.CommSetting;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DeviceUtils {
    /**
     * Static and unsynchronized, so one setting applies to every caller in the process.
     */
    private static boolean debugEnabled;
    public static boolean isDebugPackage(Context context) {
        String packageName = context.getPackageName();
        return "com.pax.poslink".equals(packageName) ||
                "com.pax.poslinklib.test".equals(packageName) ||
                "com.pax.us.poslink.uidesigner.demo".equals(packageName) ||
                "com.pax.us.broadposui.testapp".equals(packageName);
    }

    /**
     * Returns "" unless the context belongs to one of the debug packages. getHost(Context) is
     * found with getDeclaredMethod, so it must be declared on the settings object's own runtime
     * class rather than inherited. Any failure leaves the empty host.
     */
    public static String getHost(Context context, CommSetting settings) {
        if(!isDebugPackage(context))
            return "";
        String host = "";
        try {
            Method method = settings.getClass().getDeclaredMethod("getHost", Context.class);
            method.setAccessible(true);
            host = (String) method.invoke(settings, context);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            // ignored, falls back to an empty host
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // ignored, falls back to an empty host
        }
        return host;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean debugEnabled) {
        DeviceUtils.debugEnabled = debugEnabled;
    }
}
