/*
 * Pulls the birth and expiration dates out of driver license barcode text and hashes the whole
 * text. DriverLicense parses both dates once in its constructor: findElement cuts the eight
 * characters after an element id, and parseDate picks the date layout from the first two of them.
 * A date that can't be found or parsed stays null.
 */
package com.velmeren.Helpers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the fields of a driver license from its AAMVA (PDF417) barcode text. */
public final class AamvaDocumentDecoder {
    private AamvaDocumentDecoder() { }

    public static class DriverLicense {
        private static final String DATE_OF_BIRTH_ELEMENT = "DBB";
        private static final String EXPIRATION_DATE_ELEMENT = "DBA";

        public final Date dateOfBirth;
        public final Date expDate;
        private final String mDocumentData;

        public DriverLicense(String documentData) {
            mDocumentData = documentData == null ? "" : documentData;
            dateOfBirth = parseDate(findElement(DATE_OF_BIRTH_ELEMENT));
            expDate = parseDate(findElement(EXPIRATION_DATE_ELEMENT));
        }

        private String findElement(String elementId) {
            // Lines are split on carriage return, line feed and the record separator; the first
            // line holding the id with at least eight characters after it wins, so "DBB01151990"
            // yields "01151990".
            for (String line : mDocumentData.split("[\\r\\n\\u001e]+")) {
                int index = line.indexOf(elementId);
                if (index >= 0 && index + elementId.length() + 8 <= line.length()) {
                    return line.substring(index + elementId.length(), index + elementId.length() + 8);
                }
            }
            return null;
        }

        private static Date parseDate(String value) {
            if (value == null) {
                return null;
            }
            // US documents write MMDDCCYY, Canadian ones CCYYMMDD
            String pattern = value.startsWith("19") || value.startsWith("20") ? "yyyyMMdd" : "MMddyyyy";
            // "19850315" starts with 19 and reads as yyyyMMdd; "03151985" reads as MMddyyyy. No
            // month is 19 or 20, so the two prefixes can't be mistaken for a month.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing makes impossible dates such as month 13 throw, which this method
            // turns into null.
            format.setLenient(false);
            try {
                return format.parse(value);
            } catch (ParseException e) {
                return null;
            }
        }

        /** A SHA-256 of the document's data: tells one document from another without keeping its contents. */
        public String getHash() {
            try {
                // Hashes the UTF-8 bytes of the whole text, the empty string when the constructor
                // got null; the result is lowercase hex, two digits per byte, or null if the
                // digest fails.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(mDocumentData.getBytes(StandardCharsets.UTF_8));
                StringBuilder builder = new StringBuilder();
                for (byte b : digest) {
                    builder.append(String.format(Locale.US, "%02x", b));
                }
                return builder.toString();
            } catch (Exception e) {
                return null;
            }
        }
    }
}
