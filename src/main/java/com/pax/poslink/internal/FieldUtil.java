/*
 * Passes the segment lookup straight to StringUtils.extractSegment with the same arguments.
 */
package com.pax.poslink.internal;

public class FieldUtil {

    public static String getField(String message, String separator, int index, int length) {
        return StringUtils.extractSegment(message, separator, index, length);
    }
}
