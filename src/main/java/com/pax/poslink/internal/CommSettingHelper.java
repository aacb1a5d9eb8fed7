package com.pax.poslink.internal;

import android.content.Context;

import com.pax.poslink.CommSetting;

public class CommSettingHelper {

    /**
     * Returns the host kept in the settings, which only the library's own packages may read.
     */
    public static String resolve(Context context, CommSetting commSetting) {
        return DeviceUtils.getHost(context, commSetting);
    }
}
