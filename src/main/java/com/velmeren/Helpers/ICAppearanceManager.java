/*
 * Reads colors and drawables from the current theme and finds titles for customer form fields.
 * Both theme readers share resolveAttribute, which resolves against the current activity when
 * there is one and returns null when the attribute isn't in the theme; the resource itself is then
 * loaded through the application context.
 */
package com.velmeren.Helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;

import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.isskit.Helpers.ActivityManagerBase;

public final class ICAppearanceManager {
    private ICAppearanceManager() { }

    private static TypedValue resolveAttribute(int attrId) {
        // the activity's theme: the application context has none of the app's theme attributes
        Context context = ActivityManagerBase.getActivity() != null ? ActivityManagerBase.getActivity() : ActivityManagerBase.getApplicationContext();
        TypedValue value = new TypedValue();
        if (context == null || !context.getTheme().resolveAttribute(attrId, value, true)) {
            return null;
        }
        return value;
    }

    public static int colorFromCurrentTheme(int attrId) {
        TypedValue value = resolveAttribute(attrId);
        if (value == null) {
            // 0, a fully transparent color, stands for an attribute that can't be resolved.
            return 0;
        }
        // An attribute pointing at a color resource loads it; an inline color value comes straight
        // from data.
        if (value.resourceId != 0) {
            return ActivityManagerBase.getApplicationContext().getResources().getColor(value.resourceId);
        }
        return value.data;
    }

    public static Drawable drawableFromCurrentTheme(int attrId) {
        TypedValue value = resolveAttribute(attrId);
        // Only attributes that reference a resource yield a drawable; inline values give null.
        if (value == null || value.resourceId == 0) {
            return null;
        }
        return ActivityManagerBase.getApplicationContext().getResources().getDrawable(value.resourceId);
    }

    /** The title set for the field in the given form, else the field's name in words. */
    public static String getFieldTitle(int formType, DBFormFieldSettings.CustomerFormField field) {
        // Settings are looked up by the field's descriptor id offset by formType times 100, so
        // descriptor 3 in form 2 looks for 203.
        DBFormFieldSettings settings = DBFormFieldSettings.findCustomerFieldByDescriptorId(
                field.getDescriptorId() + formType * 100, formType);
        if (settings != null && !TextUtils.isEmpty(settings.name)) {
            return settings.name;
        }
        // The fallback puts a space between a lowercase letter and a following capital or digit:
        // "PhoneNumber2" becomes "Phone Number 2".
        return field.name().replaceAll("([a-z])([A-Z0-9])", "$1 $2");
    }
}
