/*
 * Formats a masked card number for receipts by keeping its last four characters behind a fixed
 * mask; null or empty input gives an empty string.
 */
package com.velmeren.Devices;

import android.text.TextUtils;

public class TransactionReceiptData {

    // any masked card number ("XXXXXXXXXXXX1111", "4***1111", "1111") as "**** **** **** 1111"
    public static String formattedMaskedPan(String maskedPan) {
        if (TextUtils.isEmpty(maskedPan)) {
            return "";
        }
        String trimmed = maskedPan.trim();
        // Four characters or fewer are kept whole, so "11" gives "**** **** **** 11".
        String lastDigits = trimmed.length() > 4 ? trimmed.substring(trimmed.length() - 4) : trimmed;
        return "**** **** **** " + lastDigits;
    }
}
