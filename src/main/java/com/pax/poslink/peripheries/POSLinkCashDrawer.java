/*
 * Opens the cash drawer and reads its status through a system manager loaded at run time by
 * reflection from a dex supplied by NeptuneBase. One process-wide instance keeps the application
 * context for those loads, and each call loads the manager again.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Method;

public class POSLinkCashDrawer {
    private static POSLinkCashDrawer instance;
    private Context context;

    public synchronized static POSLinkCashDrawer getInstance(Context context) {
        if (instance == null) {
            instance = new POSLinkCashDrawer(context.getApplicationContext());
        }
        return instance;
    }

    private POSLinkCashDrawer(Context context) {
        this.context = context;
    }

    /**
     * Open the cash drawer
     */
    public ProcessResult open() {
        LogStaticWrapper.getLog().v("Open Cash Drawer...");
        // Any failure, from loading the dex to invoking cashBoxPopup, returns "209901"; success
        // returns "000000".
        try {
            Object systemManager = loadSystemManager(context);
            Method popupMethod = systemManager.getClass().getMethod("cashBoxPopup");
            popupMethod.invoke(systemManager);

            return new ProcessResult("000000");
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            return new ProcessResult("209901");
        }
    }

    /**
     * Cash drawer status as reported by the system manager
     *
     * @return the status, or -1 on failure
     */
    public int cashBoxStatus() {
        try {
            Object systemManager = loadSystemManager(context);
            Method method = systemManager.getClass().getMethod("cashBoxStatus");
            // Unboxes the method's result; a non-Integer result or any reflection error returns
            // -1.
            return (Integer) method.invoke(systemManager);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return -1;
        }
    }

    private static Object loadSystemManager(Context context) throws Exception {
        ClassLoader baseClassLoader = NeptuneBase.loadDex(context);
        Class baseSystemManagerClass = baseClassLoader.loadClass("com.pax.api.BaseSystemManager");

        Method getInstanceMethod = baseSystemManagerClass.getMethod("getInstance");
        // The receiver is null because getInstance is static.
        return getInstanceMethod.invoke(null);
    }
}
