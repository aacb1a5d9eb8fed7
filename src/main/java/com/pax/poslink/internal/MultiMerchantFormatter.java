/*
 * Builds framed request packets and flattens annotated String fields into name=value text for
 * them. buildPacket sends the transaction code, the fixed version string and whatever the supplied
 * PacketWriter appends, framed by STX and ETX, then adds an LRC; encodeFields produces name=value
 * pairs that each end in US, and stripTrailingSeparators trims the separators left at the end of
 * such text.
 */
package com.pax.poslink.internal;

import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.internal.Annotations.FieldName;

import java.lang.reflect.Field;

public class MultiMerchantFormatter {
    private static final String STX = "\2";
    private static final String US = "\u001F";
    private static final String FS = "\u001C";
    private static final String ETX = "\3";
    private static final String VERSION = "1.53";

    /**
     * txnType is only checked for emptiness and is never written into the packet. An empty txnType
     * returns -1002 before txnCode is checked, so when both are empty the result is -1002.
     * Otherwise the writer's return value is passed back unchanged.
     */
    public static <T> int buildPacket (String txnType, String txnCode, T msg, StringBuilder result, PacketWriter writer) {
        StringBuilder tempString = new StringBuilder();
        if(StringUtil.isEmpty(txnType))
            return -1002;
        if(StringUtil.isEmpty(txnCode))
            return -1001;

        tempString.append(txnCode);
        tempString.append(FS);
        tempString.append(VERSION);
        int none = writer.writeTo(msg, tempString);

        tempString.append(ETX);
        // The LRC covers everything from the code through ETX but not the leading STX, which is
        // prepended only afterwards.
        char lrc = POSLinkCommon.lrc(tempString.toString());
        result.append(STX).append(tempString.toString()).append(lrc);
        return none;
    }

    public static String encodeFields(Object object) {
        StringBuilder buffer = new StringBuilder();
        Field[] fields = object.getClass().getDeclaredFields();
        for(int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            try {
                boolean access = field.isAccessible();
                field.setAccessible(true);
                String value = (String) field.get(object);
                if(!StringUtil.isEmpty(value)) {
                    // Every field with a non-empty value must carry FieldName, and every declared
                    // field must hold a String, because neither the annotation lookup nor the cast
                    // is checked.
                    buffer.append(field.getAnnotation(FieldName.class).value());
                    buffer.append("=");
                    buffer.append(value);
                    buffer.append(US);
                }
                field.setAccessible(access);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return buffer.toString();
    }

    /**
     * Removes only separators at the very end, so "a=1" followed by two US characters returns
     * "a=1", and a string made only of separators returns "".
     */
    public static String stripTrailingSeparators(String reservedValue) {
        int removeCount = 0;
        while(removeCount < reservedValue.length() && reservedValue.charAt(reservedValue.length() - 1 - removeCount) == US.charAt(0))
            removeCount++;
        return reservedValue.substring(0, reservedValue.length() - removeCount);
    }

}
