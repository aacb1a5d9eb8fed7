/*
 * Reads and changes device-level settings (system keys, status and navigation bars, Wi-Fi hotspot,
 * POS menus, screen-off time, mobile data and APNs) by calling static methods of
 * com.pax.api.MiscSettings through reflection. That class is loaded from the class loader shared
 * by NeptuneBase.loadDex. Each call looks up the class and method afresh and catches every
 * exception, so a failure never reaches the caller. It is printed and logged and becomes a fixed
 * result instead: false for setters, true for the enabled or visible queries, -1 for the
 * screen-off time and null for APN lookups.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.entity.ApnInfo;
import com.pax.poslink.entity.POSMenu;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MiscSettings {
    /**
     * @param enable true for enable, false for disable
     */
    public static boolean setHomeKeyEnable(Context context, boolean enable) {
        try {
            Class<?> miscApiClass = loadApiClass(context);
            // The platform method takes a disable flag, so the argument is inverted: enable true
            // sends false to setHomeKeyDisable.
            Method method = miscApiClass.getMethod("setHomeKeyDisable", boolean.class);
            method.invoke(null, !enable);
        } catch (Exception e) {
            logException(e);
            return false;
        }

        // True only means the reflective call threw nothing; the platform method's own outcome is
        // not read.
        return true;
    }

    /**
     * @param enable true for enable, false for disable
     */
    public static boolean setRecentKeyEnable(Context context, boolean enable) {
        try {
            Class<?> miscApiClass = loadApiClass(context);
            Method method = miscApiClass.getMethod("setRecentKeyDisable", boolean.class);
            method.invoke(null, !enable);
        } catch (Exception e) {
            logException(e);
            return false;
        }

        return true;
    }

    /**
     * @param enable true for visible, false for invisible
     */
    public static boolean setStatusBarVisible(Context context, boolean enable) {
        try {
            Class<?> miscApiClass = loadApiClass(context);
            // The platform method takes an invisible flag, so visible true is sent as false.
            Method method = miscApiClass.getMethod("setStatusBarInvisible", boolean.class);
            method.invoke(null, !enable);
        } catch (Exception e) {
            logException(e);
            return false;
        }

        return true;
    }

    /**
     * @param enable true for enable, false for disable
     */
    public static boolean setNavigationBarEnable(Context context, boolean enable) {
        try {
            Class<?> miscApiClass = loadApiClass(context);
            Method method = miscApiClass.getMethod("setNavigationBarDisable", boolean.class);
            method.invoke(null, !enable);
        } catch (Exception e) {
            logException(e);
            return false;
        }

        return true;
    }

    /**
     * @param enable true for visible, false for invisible
     */
    public static boolean setNavigationBarVisible(Context context, boolean enable) {
        try {
            Class<?> miscApiClass = loadApiClass(context);
            // Visible true is sent as invisible false, following the same inversion as the other
            // setters.
            Method method = miscApiClass.getMethod("setNavigationBarInvisible", boolean.class);
            method.invoke(null, !enable);
        } catch (Exception e) {
            logException(e);
            return false;
        }

        return true;
    }

    /**
     * @param enable true for enable, false for disable
     */
    public static boolean setStatusBarEnable(Context context, boolean enable) {
        try {
            Class<?> miscApiClass = loadApiClass(context);
            Method method = miscApiClass.getMethod("setStatusBarDisable", boolean.class);
            method.invoke(null, !enable);
        } catch (Exception e) {
            logException(e);
            return false;
        }

        return true;
    }

    /**
     * @param enable true for enable, false for disable
     */
    public static boolean setPowerKeyEnable(Context context, boolean enable) {
        try {
            Class<?> miscApiClass = loadApiClass(context);
            Method method = miscApiClass.getMethod("setPowerKeyDisable", boolean.class);
            method.invoke(null, !enable);
        } catch (Exception e) {
            logException(e);
            return false;
        }

        return true;
    }

    public static boolean isPowerKeyEnable(Context context) {
        try {
            Class<?> miscApiClass = loadApiClass(context);
            Method method = miscApiClass.getMethod("isPowerKeyDisabled");
            // Casting the reflective result unboxes it, so a null return throws and falls into the
            // catch like any other failure.
            boolean value = (boolean) method.invoke(null);

            // The platform reports a disabled flag, so it is inverted: a disabled power key
            // returns false here.
            return !value;
        } catch (Exception e) {
            logException(e);
            // default is enable
            return true;
        }
    }

    public static boolean isHomeKeyEnable(Context context) {
        boolean value;
        try {
            Class<?> clazz = loadApiClass(context);
            Method method = clazz.getMethod("isHomeKeyDisabled");
            value = (boolean) method.invoke(null);
        } catch (Exception e) {
            logException(e);
            // default is enable
            return true;
        }

        // Inverted from the platform's disabled flag; the catch above reports an enabled key
        // whenever the query fails.
        return !value;
    }

    public static boolean isRecentKeyEnable(Context context) {
        boolean value;
        try {
            Class<?> clazz = loadApiClass(context);
            Method method = clazz.getMethod("isRecentKeyDisabled");
            value = (boolean) method.invoke(null);
        } catch (Exception e) {
            logException(e);
            // A failed query reports an enabled key, matching the other queries in this class.
            return true;
        }

        return !value;
    }

    public static boolean isNavigationBarVisible(Context context) {
        boolean value;
        try {
            Class<?> clazz = loadApiClass(context);
            Method method = clazz.getMethod("isNavigationBarInvisible");
            value = (boolean) method.invoke(null);
        } catch (Exception e) {
            logException(e);
            // A failed query reports a visible navigation bar.
            return true;
        }

        // The platform answers with an invisible flag, so true from isNavigationBarInvisible
        // becomes false here.
        return !value;
    }

    public static boolean isNavigationBarEnable(Context context) {
        boolean value;
        try {
            Class<?> clazz = loadApiClass(context);
            Method method = clazz.getMethod("isNavigationBarDisabled");
            value = (boolean) method.invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }

        return !value;
    }

    public static boolean isStatusBarVisible(Context context) {
        boolean value;
        try {
            Class<?> clazz = loadApiClass(context);
            Method method = clazz.getMethod("isStatusBarInvisible");
            value = (boolean) method.invoke(null);
        } catch (Exception e) {
            logException(e);
            // A failed query reports a visible status bar.
            return true;
        }

        return !value;
    }

    public static boolean isStatusBarEnable(Context context) {
        boolean value;
        try {
            Class<?> clazz = loadApiClass(context);
            Method method = clazz.getMethod("isStatusBarDisabled");
            value = (boolean) method.invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }

        return !value;
    }

    /**
     * @param enable true for enable, false for disable
     */
    public static boolean setWifiHotspotSettingsEnable(Context context, boolean enable) {
        try {
            Class<?> clazz = loadApiClass(context);
            Method method = clazz.getMethod("disableWifiHotspot", boolean.class);
            // The platform method takes a disable flag, so enable true sends false to
            // disableWifiHotspot.
            method.invoke(null, !enable);
        } catch (Exception e) {
            logException(e);
            return false;
        }

        return true;
    }

    public static boolean isWifiHotspotSettingsEnable(Context context) {
        boolean value;
        try {
            Class<?> clazz = loadApiClass(context);
            Method method = clazz.getMethod("isWifiHotspotDisable");
            value = (boolean) method.invoke(null);
        } catch (Exception e) {
            logException(e);
            // A failed query reports the hotspot settings as enabled.
            return true;
        }

        return !value;
    }

    /**
     * Translates each local POSMenu key into the platform's PosMenu enum constant of the same name
     * and passes the rebuilt map to the platform's disablePosMenu. The Boolean values are copied
     * unchanged. If any key has no constant of the same name, or is null, the call fails as a
     * whole: the platform method is never reached and false is returned.
     */
    public static boolean disablePosMenu(Context context, Map<POSMenu, Boolean> map) {
        try {
            Class<?> clazz = loadApiClass(context);
            Method method = clazz.getMethod("disablePosMenu", Map.class);

            // PosMenu comes from the same class loader as the API class, so its constants match
            // the parameter types that disablePosMenu expects.
            ClassLoader loader = NeptuneBase.loadDex(context);
            Class<?> posClazz = loader.loadClass("com.pax.api.model.PosMenu");
            Method posClazzValueOf = posClazz.getMethod("valueOf", String.class);
            Object[] enumObjList = posClazz.getEnumConstants();

            Map<Object, Boolean> mapParam = new HashMap<>();
            Iterator iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                POSMenu pos = (POSMenu) entry.getKey();
                Boolean enable = (Boolean) entry.getValue();
                // valueOf is static, so the first argument to invoke is ignored. A name with no
                // matching constant makes valueOf throw, which invoke wraps in
                // InvocationTargetException and the catch turns into false.
                Object enumObj = posClazzValueOf.invoke(enumObjList, pos.name());

                mapParam.put(enumObj, enable);
            }

            method.invoke(null, mapParam);
        } catch (Exception e) {
            logException(e);
            return false;
        }

        return true;
    }

    /**
     * @param enable true for enable, false for disable
     */
    public static boolean setPhysicalKeyEnable(Context context, boolean enable) {
        boolean value;
        try {
            // The platform exposes separate enable and disable methods with no arguments, so the
            // method is chosen by name. Unlike most setters here, the platform's own boolean is
            // returned.
            String methodName = enable ? "enableKeyEvent" : "disableKeyEvent";
            Class<?> clazz = loadApiClass(context);
            Method method = clazz.getMethod(methodName);
            value = (boolean) method.invoke(null);
        } catch (Exception e) {
            logException(e);
            return false;
        }

        return value;
    }

    public static boolean setScreenOffTime(Context context, ScreenOffTime time) {
        try {
            Class<?> miscApiClass = loadApiClass(context);
            Method method = miscApiClass.getMethod("setScreenOffTime", int.class);
            // Sends the enum's millisecond value; FIVE_MINUTES, for example, sends 300000.
            method.invoke(null, time.getValue());
        } catch (Exception e) {
            logException(e);
            return false;
        }

        return true;
    }

    /**
     * @return timeout, -1 means get failure
     */
    public static int getScreenOffTime(Context context) {
        int value;
        try {
            Class<?> miscApiClass = loadApiClass(context);
            Method method = miscApiClass.getMethod("getScreenOffTime");
            // The platform's value is returned unchanged, so it may be a number that no
            // ScreenOffTime constant matches.
            value = (int) method.invoke(null);
        } catch (Exception e) {
            logException(e);
            // -1 marks failure, because no real timeout among the ScreenOffTime values is
            // negative.
            return -1;
        }

        return value;
    }

    /**
     * @return true for success, false for failure
     */
    public static boolean addApns(Context context, byte[] data) {
        boolean value;
        try {
            Class<?> miscApiClass = loadApiClass(context);
            Method method = miscApiClass.getMethod("addApns", byte[].class);
            // The raw bytes are passed through without any parsing here, and the platform's
            // boolean is returned as the result.
            value = (boolean) method.invoke(null, data);
        } catch (Exception e) {
            logException(e);
            return false;
        }

        return value;
    }

    public static List<ApnInfo> getApnList(Context context) {
        try {
            Class<?> miscApiClass = loadApiClass(context);
            Method method = miscApiClass.getMethod("getApnList");
            // Elements are objects of a platform class and are read through reflection in
            // toApnInfo.
            List apnList = (List) method.invoke(null);

            if (apnList != null) {
                List<ApnInfo> apnListTmp = new ArrayList<ApnInfo>();
                for (Object apn : apnList) {
                    // An element that toApnInfo cannot convert is added as a null entry, so the
                    // list keeps the platform's length and order.
                    apnListTmp.add(toApnInfo(apn));
                }
                return apnListTmp;
            }
        } catch (Exception e) {
            logException(e);
        }

        // Reached both when the platform returns a null list and when any step throws, so null
        // does not separate those cases.
        return null;
    }

    public static ApnInfo getCurrentApn(Context context) {
        try {
            Class<?> miscApiClass = loadApiClass(context);
            Method method = miscApiClass.getMethod("getCurrentApn");
            Object itemObj = method.invoke(null);
            // A null current APN from the platform becomes a null result here, because toApnInfo
            // returns null for null input.
            return toApnInfo(itemObj);
        } catch (Exception e) {
            logException(e);
        }

        return null;
    }

    public static boolean removeApn(Context context, String apn) {
        boolean value;
        try {
            Class<?> miscApiClass = loadApiClass(context);
            Method method = miscApiClass.getMethod("removeApn", String.class);
            value = (boolean) method.invoke(null, apn);
        } catch (Exception e) {
            logException(e);
            return false;
        }

        return value;
    }

    public static boolean switchAPN(Context context, String carrierName, String userName, String passwd) {
        int value;
        try {
            Class<?> miscApiClass = loadApiClass(context);
            Method method = miscApiClass.getMethod("switchAPN", String.class, String.class, String.class);
            value = (int) method.invoke(null, carrierName, userName, passwd);
        } catch (Exception e) {
            logException(e);
            return false;
        }

        // The platform returns an int status, and only 1 counts as success; 0 or any other value
        // returns false.
        return value == 1;
    }

    /**
     * Same as the three-argument overload but also passes an APN XML name and a country code,
     * which selects the platform's five-parameter switchAPN.
     */
    public static boolean switchAPN(Context context, String carrierName, String userName, String passwd, String apnXmlName, int country) {
        int value;
        try {
            Class<?> miscApiClass = loadApiClass(context);
            Method method = miscApiClass.getMethod("switchAPN", String.class, String.class, String.class, String.class, int.class);
            value = (int) method.invoke(null, carrierName, userName, passwd, apnXmlName, country);
        } catch (Exception e) {
            logException(e);
            return false;
        }

        return value == 1;
    }

    /**
     * Called on every public method, but loadDex caches its loader after the first success, so
     * only the loadClass lookup repeats. If loadDex returns null, loader.loadClass throws
     * NullPointerException, and each caller catches it like any other failure.
     */
    private static Class<?> loadApiClass(Context context) throws Exception {
        ClassLoader loader = NeptuneBase.loadDex(context);
        return loader.loadClass("com.pax.api.MiscSettings");
    }

    private static void logException(Exception e) {
        e.printStackTrace();
        LogStaticWrapper.getLog().exceptionLog(e);
    }

    public static boolean setMobileDataEnable(Context context, boolean enable) {
        boolean value;
        try {
            // Like setPhysicalKeyEnable, this chooses between two no-argument platform methods and
            // returns the platform's own boolean.
            String methodName = enable ? "enableMobileData" : "disableMobileData";
            Class<?> clazz = loadApiClass(context);
            Method method = clazz.getMethod(methodName);
            value = (boolean) method.invoke(null);
        } catch (Exception e) {
            logException(e);
            return false;
        }

        return value;
    }

    /**
     * Copies the public fields of a platform APN object into a new ApnInfo by looking each field
     * up by name. If any field is missing, or its value does not match the cast, for example an
     * int field read through Field.get comes back boxed as an Integer, the whole conversion logs
     * the error and returns null; no partly filled object is ever built.
     */
    private static ApnInfo toApnInfo(Object apn) {
        if (apn == null) {
            return null;
        }
        try {
            Field fieldApn = apn.getClass().getField("apn");
            Field fieldAuthtype = apn.getClass().getField("authtype");
            Field fieldBearer = apn.getClass().getField("bearer");
            Field fieldCarrierEnabled = apn.getClass().getField("carrier_enabled");
            Field fieldCurrent = apn.getClass().getField("current");
            Field fieldId = apn.getClass().getField("id");
            Field fieldMcc = apn.getClass().getField("mcc");
            Field fieldMmsc = apn.getClass().getField("mmsc");
            Field fieldMmsport = apn.getClass().getField("mmsport");
            Field fieldMmsproxy = apn.getClass().getField("mmsproxy");
            Field fieldMnc = apn.getClass().getField("mnc");
            Field fieldMvnoMatchData = apn.getClass().getField("mvno_match_data");
            Field fieldMvnoType = apn.getClass().getField("mvno_type");
            Field fieldName = apn.getClass().getField("name");
            Field fieldNumeric = apn.getClass().getField("numeric");
            Field fieldPassword = apn.getClass().getField("password");
            Field fieldPort = apn.getClass().getField("port");
            Field fieldProtocol = apn.getClass().getField("protocol");
            Field fieldProxy = apn.getClass().getField("proxy");
            Field fieldRoamingProtocol = apn.getClass().getField("roaming_protocol");
            Field fieldServer = apn.getClass().getField("server");
            Field fieldType = apn.getClass().getField("type");
            Field fieldUser = apn.getClass().getField("user");

            // The argument order must follow ApnInfo's constructor exactly, since most parameters
            // are Strings and a swap would still compile.
            return new ApnInfo(
                    (String)fieldApn.get(apn),
                    (Integer)fieldAuthtype.get(apn),
                    (Integer)fieldBearer.get(apn),
                    (Boolean)fieldCarrierEnabled.get(apn),
                    (Integer)fieldCurrent.get(apn),
                    (Integer)fieldId.get(apn),
                    (String)fieldMcc.get(apn),
                    (String)fieldMmsc.get(apn),
                    (String)fieldMmsport.get(apn),
                    (String)fieldMmsproxy.get(apn),
                    (String)fieldMnc.get(apn),
                    (String)fieldMvnoMatchData.get(apn),
                    (String)fieldMvnoType.get(apn),
                    (String)fieldName.get(apn),
                    (String)fieldNumeric.get(apn),
                    (String)fieldPassword.get(apn),
                    (String)fieldPort.get(apn),
                    (String)fieldProtocol.get(apn),
                    (String)fieldProxy.get(apn),
                    (String)fieldRoamingProtocol.get(apn),
                    (String)fieldServer.get(apn),
                    (String)fieldType.get(apn),
                    (String)fieldUser.get(apn));
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }

        return null;
    }

    public enum ScreenOffTime {
        /**
         * Values are milliseconds in an int: the largest, TWENTY_FOUR_HOUR, is 3600 * 24 * 1000 =
         * 86,400,000, well under Integer.MAX_VALUE.
         */
        FIFTEEN_SECONDS(15 * 1000),
        THIRTY_SECONDS(30 * 1000),
        ONE_MINUTES(60 * 1000),
        TWO_MINUTES(120 * 1000),
        FIVE_MINUTES(300 * 1000),
        TEN_MINUTES(600 * 1000),
        THIRTY_MINUTES(1800 * 1000),
        ONE_HOUR(3600 * 1000),
        TWO_HOUR(3600 * 2 * 1000),
        FOUR_HOUR(3600 * 4 * 1000),
        EIGHT_HOUR(3600 * 8 * 1000),
        TWELVE_HOUR(3600 * 12 * 1000),
        SIXTEEN_HOUR(3600 * 16 * 1000),
        TWENTY_FOUR_HOUR(3600 * 24 * 1000);

        private int value;

        ScreenOffTime(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Reverse lookup from milliseconds to the constant's name: 60000 gives "ONE_MINUTES",
         * while an unlisted value such as 45000 gives null.
         */
        public static String getName(int value) {
            for (ScreenOffTime screenOffTime : ScreenOffTime.values()) {
                if (screenOffTime.getValue() == value) {
                    return screenOffTime.name();
                }
            }
            return null;
        }
    }
}
