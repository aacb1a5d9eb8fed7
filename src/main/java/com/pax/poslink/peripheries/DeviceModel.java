/*
 * Holds model-name string constants and reads the device serial number, falling back to an empty
 * string when the read fails.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.os.Build;

import com.pax.poslink.log.FileLogger;

public class DeviceModel {
    public static final String A60 = "A60";
    public static final String A80 = "A80";
    public static final String A920 = "A920";
    public static final String A930 = "A930";

    public static final String IM30 = "IM30";
    public static final String ARIES8 = "Aries8";

    public static final String E500 = "E500";
    public static final String E600 = "E600";
    public static final String E700 = "E700";
    public static final String E800 = "E800";

    /**
     * Get the sn value of device.
     */
    public static String getSN(Context context) {
        // Starting from an empty string means any exception while reading Build.SERIAL leaves the
        // caller with "" rather than null, after the error is printed and logged.
        String sn = "";
        try {
            sn = Build.SERIAL;
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.exception(e);
        }
        return sn;
    }
}
