/*
 * Null-tolerant string helpers for emptiness checks, lenient int parsing and non-overlapping
 * substring counting.
 */
package com.pax.poslink.internal;

public class StringUtil {
    public static boolean isEmpty(String value) {
        return null == value || value.length() == 0;
    }

    public static boolean isNullOrEmpty(String value) {
        return isEmpty(value);
    }

    public static int parseInt(String value) {
        return parseIntOrZero(value);
    }

    public static int toInt(String value) {
        return parseIntOrZero(value);
    }

    /**
     * Null input also gives 0, because Integer.parseInt(null) throws NumberFormatException.
     */
    public static int parseIntOrZero(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Counts non-overlapping matches, resuming the search after the end of each one: "aaaa" with
     * "aa" gives 2. Null, empty or whitespace-only arguments give 0.
     */
    public static int countOccurrences(String input, String subStr) {
        if (input == null || subStr == null || "".equals(input.trim()) || "".equals(subStr.trim())) {
            return 0;
        }

        int count = 0;
        int linkIndex = 0;
        while (linkIndex != -1) {
            linkIndex = input.indexOf(subStr, linkIndex);
            if (linkIndex != -1) {
                linkIndex += subStr.length(); // 跳过本次匹配到的子串
                ++count;
            }

        }
        return count;
    }
}
