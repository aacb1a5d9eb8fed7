/*
 * Formats user-facing text: resource strings, dates, durations, distances, addresses, card and
 * phone numbers and emails, and lists or sets time zones. Context-based methods read the context
 * from ActivityManagerBase, so its setup must have run first. The sorted time zone list is built
 * on first request and kept in a static field for the rest of the process.
 */
package com.velmeren.isskit.Helpers;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class LocalizationManager {
    private static final double METERS_IN_MILE = 1609.344;

    private static List<TimeZoneInfo> sTimeZoneInfosCache;

    private LocalizationManager() { }

    private static Context getContext() {
        return ActivityManagerBase.getApplicationContext();
    }

    public static String getString(int resId) {
        // Resource id 0 gives an empty string instead of a lookup.
        return resId == 0 ? "" : getContext().getString(resId);
    }

    public static String getString(Integer resId) {
        return resId == null ? "" : getString(resId.intValue());
    }

    public static String getString(int resId, Object... formatArgs) {
        return getContext().getString(resId, formatArgs);
    }

    public static String getQuantityString(int resId, int quantity, Object... formatArgs) {
        return getContext().getResources().getQuantityString(resId, quantity, formatArgs);
    }

    public static String getAppVersion() {
        try {
            Context context = getContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String formatDate(Date date, int flags) {
        if (date == null) {
            return "";
        }
        return DateUtils.formatDateTime(getContext(), date.getTime(), flags);
    }

    public static String formatDuration(int millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        // Minutes left after whole hours: 5,400,000 ms is 1 hour and 90 minutes, giving "1 h 30
        // min".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours);
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d h %d min", hours, minutes);
        }
        // Under an hour shows at least 1 min, so 20,000 ms becomes "1 min" rather than "0 min".
        return String.format(Locale.getDefault(), "%d min", Math.max(minutes, 1));
    }

    public static double convertMetersToMiles(Integer meters) {
        // Null gives 0; 1609 meters gives about 0.9998 miles.
        return meters == null ? 0 : meters / METERS_IN_MILE;
    }

    public static String convertToLargeImageUrl(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return imageUrl;
        }
        int dotIndex = imageUrl.lastIndexOf('.');
        int slashIndex = imageUrl.lastIndexOf('/');
        // No dot after the last slash means no extension, so "a.b/img" becomes "a.b/img_large",
        // while "a/img.png" becomes "a/img_large.png".
        if (dotIndex <= slashIndex) {
            return imageUrl + "_large";
        }
        return imageUrl.substring(0, dotIndex) + "_large" + imageUrl.substring(dotIndex);
    }

    public static String formatAddress(String address, String city, String state, String zip, String country) {
        List<String> parts = new ArrayList<>();
        for (String part : new String[] {address, city, state, zip, country}) {
            // Null or empty parts are dropped and the rest trimmed; a part of only spaces passes
            // this check and joins as an empty item.
            if (!TextUtils.isEmpty(part)) {
                parts.add(part.trim());
            }
        }
        return ListHelper.join(parts, ", ");
    }

    public static String getSafeString(String value) {
        return value == null ? "" : value;
    }

    public static String getNumericString(String value) {
        return value == null ? "" : value.replaceAll("[^0-9]", "");
    }

    public static String formatCardNumber(String number) {
        String digits = getNumericString(number);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // Digits only, with a space before every fourth: "12345678" becomes "1234 5678".
            if (i > 0 && i % 4 == 0) {
                builder.append(' ');
            }
            builder.append(digits.charAt(i));
        }
        return builder.toString();
    }

    public static String formatPhoneNumber(String phone) {
        return formatPhoneNumber(phone, false);
    }

    public static String formatPhoneNumber(String phone, boolean redact) {
        if (phone == null) {
            return "";
        }
        String digits = getNumericString(phone);
        if (redact) {
            digits = redactPhoneNumber(digits);
        }
        // Ten digits get area-code grouping: "5551234567" becomes "(555) 123-4567"; when
        // redacting, the masked digits are grouped the same way.
        if (digits.length() == 10) {
            return String.format("(%s) %s-%s", digits.substring(0, 3), digits.substring(3, 6), digits.substring(6));
        }
        // Eleven digits starting with 1 keep that prefix: "15551234567" becomes "+1 (555)
        // 123-4567".
        if (digits.length() == 11 && digits.charAt(0) == '1') {
            return String.format("+1 (%s) %s-%s", digits.substring(1, 4), digits.substring(4, 7), digits.substring(7));
        }
        // Other lengths return the raw input, or only the masked digits when redacting.
        return redact ? digits : phone;
    }

    public static String redactPhoneNumber(String phone) {
        if (phone == null) {
            return "";
        }
        int visibleDigits = 4;
        StringBuilder builder = new StringBuilder();
        int digitsSeen = 0;
        // Counting digits first lets the mask leave exactly the last four visible: "555-123-4567"
        // becomes "***-***-4567"; four digits or fewer stay fully visible.
        int digitsTotal = getNumericString(phone).length();
        for (char c : phone.toCharArray()) {
            if (Character.isDigit(c)) {
                digitsSeen++;
                builder.append(digitsSeen > digitsTotal - visibleDigits ? c : '*');
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    public static String formatEmail(String email, boolean redact) {
        if (email == null) {
            return "";
        }
        int atIndex = email.indexOf('@');
        // Text without '@' or with a one-character local part is returned unchanged even when
        // redacting.
        if (!redact || atIndex <= 1) {
            return email;
        }
        // Keeps the first character and masks the rest of the local part: "abcd@host" becomes
        // "a***@host".
        StringBuilder builder = new StringBuilder().append(email.charAt(0));
        for (int i = 1; i < atIndex; i++) {
            builder.append('*');
        }
        return builder.append(email.substring(atIndex)).toString();
    }

    public static boolean validateEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static TimeZoneInfo getCurrentTimeZoneInfo() {
        return new TimeZoneInfo(TimeZone.getDefault());
    }

    public static List<TimeZoneInfo> getTimeZoneInfosCache() {
        if (sTimeZoneInfosCache == null) {
            List<TimeZoneInfo> infos = new ArrayList<>();
            for (String id : TimeZone.getAvailableIDs()) {
                infos.add(new TimeZoneInfo(TimeZone.getTimeZone(id)));
            }
            Collections.sort(infos, new Comparator<TimeZoneInfo>() {
                @Override
                public int compare(TimeZoneInfo first, TimeZoneInfo second) {
                    // Orders by raw UTC offset, ignoring daylight saving, then by ID so zones with
                    // equal offsets keep a fixed order.
                    int result = Integer.compare(first.getTimeZone().getRawOffset(), second.getTimeZone().getRawOffset());
                    return result != 0 ? result : first.getTimeZone().getID().compareTo(second.getTimeZone().getID());
                }
            });
            // Assigned only once the list is built and sorted; the same list object is returned to
            // every caller, so changing it changes the cache.
            sTimeZoneInfosCache = infos;
        }
        return sTimeZoneInfosCache;
    }

    public static void setDeviceTimeZoneWithPermission(TimeZone timeZone, Callback<TimeZone> callback) {
        try {
            AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            // Any exception, such as a missing permission for the system setting, goes to
            // callback.onError, and the process default zone is then left unchanged.
            alarmManager.setTimeZone(timeZone.getID());
            TimeZone.setDefault(timeZone);
            callback.onSuccess(timeZone);
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    public static void showSystemTimeSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
}
