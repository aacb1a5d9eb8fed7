/*
 * Small Context helpers that read the app's package name and look up installed apps, either by
 * package name or by a service intent action.
 */
package com.pax.poslink.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class AndroidUtil {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static boolean lookForApp(Context context, String packageName) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, which
        // becomes false.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static List<String> lookForAppsWithAction(Context context, String action) {
        List<String> packages = new ArrayList<String>();
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(new Intent(action), 0);
        if (services == null) {
            return packages;
        }
        for (ResolveInfo info : services) {
            String packageName = info.serviceInfo.packageName;
            // A package that declares several services for the action is listed once, in the order
            // first seen; a null query result gives an empty list.
            if (!packages.contains(packageName)) {
                packages.add(packageName);
            }
        }
        return packages;
    }
}
