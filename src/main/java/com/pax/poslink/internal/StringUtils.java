/*
 * Parsing and reflection helpers for delimited text: pulling one segment out of a separated
 * string, checking an index against an array, and storing a string into the field whose FieldName
 * annotation matches a name.
 */
package com.pax.poslink.internal;

import com.pax.poslink.internal.Annotations.FieldName;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtils {
    /**
     * Returns the zero-based segment sequenceNumber, so for "a|b|c" with "|", 1 gives "b". The
     * last segment has no separator after it and is returned only when length is 1: 2 gives "c"
     * with length 1 and "" otherwise. The result is then cut at the last literal "[03]" text.
     */
    public static String extractSegment(String reservedValue, String seperator, int sequenceNumber, int length) {
        String segmentValue = reservedValue;
        int sequence = 0;
        int separatorIdx;
        while(true) {
            separatorIdx = segmentValue.indexOf(seperator);
            if(separatorIdx < 0) {
                if(length != 1 || sequenceNumber != sequence)
                    segmentValue = "";
                break;
            } else if(sequence == sequenceNumber) {
                segmentValue = segmentValue.substring(0, separatorIdx);
                break;
            }
            segmentValue = segmentValue.substring(separatorIdx + seperator.length());
            sequence++;
        }
        separatorIdx = segmentValue.lastIndexOf("[03]");
        if(separatorIdx >= 0)
            segmentValue = segmentValue.substring(0, separatorIdx);

        return segmentValue;
    }

    /**
     * Returns -1 when length is not a valid index of arr: 3 against a 3-element array fails, and 2
     * passes.
     */
    public static int checkArrayBound(String[] arr, int length) {
        if (arr.length <= length)
            return -1;
        return 0;
    }

    public static boolean setAnnotatedField(String name, String fieldValue, Object object) {
        Class<?> cls = object.getClass();
        List<Field> fields = new ArrayList<>();

        // Subclass fields are gathered before superclass fields, so when two fields share an
        // annotation value the subclass one is set. field.set runs without setAccessible, and an
        // IllegalAccessException is printed while the search goes on.
        while(cls != null && !"java.lang.Object".equals(cls.getName())){
            fields.addAll(new ArrayList(Arrays.asList(cls.getDeclaredFields())));
            cls = cls.getSuperclass();
        }

        Field[] fieldArray = new Field[fields.size()];
        fields.toArray(fieldArray);

        for(Field field : fieldArray){
            FieldName fieldName = field.getAnnotation(FieldName.class);
            if(fieldName != null && name.equals(fieldName.value())) {
                try {
                    field.set(object, fieldValue);
                    return true;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
