/*
 * Static helpers for byte lists and arrays, for value lookups in string maps and for list
 * containment.
 */
package com.pax.poslink.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArrayUtil {

    public static void addByteArray(List<Byte> list, byte[] data) {
        addByteArray(list, data, 0, data.length);
    }

    public static void addByteArray(List<Byte> list, byte[] data, int offset, int length) {
        // The copy also stops at the end of data: with four bytes, offset 2 and length 5, only
        // indexes 2 and 3 are added.
        for (int i = offset; i < offset + length && i < data.length; i++) {
            list.add(data[i]);
        }
    }

    public static byte[] byteListToArray(List<Byte> list) {
        byte[] result = new byte[list.size()];
        for (int i = 0; i < result.length; i++) {
            // Unboxing a null element throws NullPointerException.
            result[i] = list.get(i);
        }
        return result;
    }

    public static int countOccurrences(Byte[] array, byte value) {
        int count = 0;
        for (Byte b : array) {
            if (b != null && b == value) {
                count++;
            }
        }
        return count;
    }

    public static List<String> getKeyListFromValue(Map<String, String> map, String value) {
        List<String> keys = new ArrayList<String>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // A null value matches only null values; keys come in the map's iteration order.
            if (value == null ? entry.getValue() == null : value.equals(entry.getValue())) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    public static boolean listContainsSubList(List<String> list, List<String> subList) {
        // True for an empty subList; a value repeated in subList needs only one match in list.
        return list.containsAll(subList);
    }
}
