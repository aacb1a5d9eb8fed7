/*
 * Builds display names and initials from first and last names, trimming each part first. For the
 * full name, the last name is shortened unless the current user holds a given permission.
 */
package com.velmeren.Helpers;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBEmployee;

import java.util.Locale;

public final class NameFormatter {
    /**
     * The permission number passed to DBEmployee.hasPermissionForCurrentUser. It is checked only
     * when a last name is present.
     */
    private static final int VIEW_CUSTOMER_CONTACTS_PERMISSION = 15;

    private NameFormatter() { }

    /**
     * "First Last"; without the permission to see customer contact details, the last name is cut
     * to its initial ("First L."). Null when there is no name.
     */
    public static String formatMaskedFullName(String firstName, String lastName) {
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        if (!last.isEmpty() && !DBEmployee.hasPermissionForCurrentUser(VIEW_CUSTOMER_CONTACTS_PERMISSION)) {
            last = last.substring(0, 1).toUpperCase(Locale.getDefault()) + ".";
        }
        String fullName = (first + " " + last).trim();
        // When both parts are empty the trimmed text is "", which is returned as null. For
        // example, (null, " smith ") without the permission gives "S.".
        return TextUtils.isEmpty(fullName) ? null : fullName;
    }

    public static String formatInitials(String firstName, String lastName) {
        StringBuilder initials = new StringBuilder();
        if (!TextUtils.isEmpty(firstName) && !firstName.trim().isEmpty()) {
            initials.append(firstName.trim().charAt(0));
        }
        if (!TextUtils.isEmpty(lastName) && !lastName.trim().isEmpty()) {
            initials.append(lastName.trim().charAt(0));
        }
        // Null or blank parts add nothing, so two missing names give "" and not null.
        return initials.toString().toUpperCase(Locale.getDefault());
    }
}
