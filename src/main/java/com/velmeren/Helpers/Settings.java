/*
 * Reads and writes app settings in the default shared preferences of the application context. From
 * those settings it also works out which role the app runs in, whether it is in production, and
 * the chosen decimal format. Every read falls back to its default when there is no context or when
 * the stored value has another type. Every write does nothing without a context. All writes go
 * through one helper, which picks the typed setter from the value's runtime class.
 */
package com.velmeren.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ActivityManagerBase;

public final class Settings {
    /**
     * The stored role of the app; when this key is unset, the app counts as a register.
     */
    private static final String APP_CONFIG_KEY = "APP_CONFIG";
    private static final String ENVIRONMENT_KEY = "APP_ENVIRONMENT";

    private static final String REGISTER_APP_CONFIG = "register";
    private static final String CUSTOMER_DISPLAY_APP_CONFIG = "customerDisplay";
    private static final String KITCHEN_DISPLAY_APP_CONFIG = "kitchenDisplay";
    private static final String SELF_CHECKOUT_APP_CONFIG = "selfCheckout";
    private static final String PRODUCTION_ENVIRONMENT = "production";

    private Settings() { }

    private static SharedPreferences getPreferences() {
        Context context = ActivityManagerBase.getApplicationContext();
        return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Null removes the key, and Boolean and Integer values are stored with their own types.
     * Anything else is stored as its toString() text, so a stored Long or Double must be read back
     * with getString.
     */
    private static void putValue(String key, Object value) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, value.toString());
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this already sees the new value.
        editor.apply();
    }

    public static boolean getBool(String key) {
        return getBool(key, false);
    }

    public static boolean getBool(String key, boolean defaultValue) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return defaultValue;
        }
        // A key stored with a different type throws ClassCastException, and the default is
        // returned instead. The same holds for getInt and getString.
        try {
            return preferences.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static void putBool(String key, boolean value) {
        putValue(key, value);
    }

    /**
     * A null Boolean removes the key rather than storing false, so later reads return the caller's
     * default.
     */
    public static void putBool(String key, Boolean value) {
        putValue(key, value);
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defaultValue) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return defaultValue;
        }
        try {
            return preferences.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static void putInt(String key, int value) {
        putValue(key, value);
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return defaultValue;
        }
        try {
            return preferences.getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static void putString(String key, String value) {
        putValue(key, value);
    }

    public static <T extends SyncableEntity> T getEntity(String key, Class<T> entityClass) {
        // The setting holds an entity id. Zero or a missing key means no entity, and null is
        // returned without a lookup.
        int id = getInt(key, 0);
        return id == 0 ? null : SyncableEntity.findById(entityClass, id);
    }

    public static ScaleDecimalFormatter getScaleDecimalFormatter() {
        // The stored value is the formatter id. A missing or unknown id gives TwoDigits.
        return ScaleDecimalFormatter.withId(getInt("SCALE_DECIMAL_FORMAT", ScaleDecimalFormatter.TwoDigits.getId()));
    }

    public static boolean isAppConfig(String appConfig) {
        // A null role never matches. With no stored role, isAppConfig("register") is true and
        // every other role is false.
        return appConfig != null && appConfig.equals(getString(APP_CONFIG_KEY, REGISTER_APP_CONFIG));
    }

    public static boolean isRegisterAppConfig() {
        return isAppConfig(REGISTER_APP_CONFIG);
    }

    public static boolean isCustomerDisplayAppConfig() {
        return isAppConfig(CUSTOMER_DISPLAY_APP_CONFIG);
    }

    /**
     * Both the customer display and the kitchen display count as display roles.
     */
    public static boolean isDisplayAppConfig() {
        return isCustomerDisplayAppConfig() || isAppConfig(KITCHEN_DISPLAY_APP_CONFIG);
    }

    /**
     * True only for the register and self-checkout roles, including a register by default.
     */
    public static boolean isCheckoutCapableAppConfig() {
        return isRegisterAppConfig() || isAppConfig(SELF_CHECKOUT_APP_CONFIG);
    }

    public static boolean isProduction() {
        // A missing environment setting counts as production.
        return PRODUCTION_ENVIRONMENT.equals(getString(ENVIRONMENT_KEY, PRODUCTION_ENVIRONMENT));
    }

    public static boolean isDebug() {
        Context context = ActivityManagerBase.getApplicationContext();
        // Reads the debuggable flag from the installed app's info; the result is false while no
        // context exists.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * A choice between two and three decimal places. Each id equals its number of digits, and
     * toString relies on that.
     */
    public enum ScaleDecimalFormatter {
        TwoDigits(2),
        ThreeDigits(3);

        private final int mId;

        ScaleDecimalFormatter(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        private static ScaleDecimalFormatter withId(int id) {
            for (ScaleDecimalFormatter formatter : values()) {
                if (formatter.mId == id) {
                    return formatter;
                }
            }
            // Unknown ids fall back to two digits.
            return TwoDigits;
        }

        @Override
        public String toString() {
            // Shows zero with that many decimals, "0.00" or "0.000", as a sample of the format;
            // Locale.US keeps a point as the separator.
            return String.format(java.util.Locale.US, "%." + mId + "f", 0.0);
        }
    }
}
