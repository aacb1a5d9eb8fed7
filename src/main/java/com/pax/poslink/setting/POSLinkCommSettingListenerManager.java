/*
 * Static registry of listeners that are told of every CommSetting passed to handle, in the order
 * they were added; there is no removal, and duplicates are kept.
 */
package com.pax.poslink.setting;

import com.pax.poslink.CommSetting;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class POSLinkCommSettingListenerManager {
    /**
     * Copy-on-write, so listeners can be added while handle iterates; the loop sees the list as it
     * was when it began.
     */
    private static final List<POSLinkCommSettingListener> listeners = new CopyOnWriteArrayList<POSLinkCommSettingListener>();

    public static void addListener(POSLinkCommSettingListener listener) {
        listeners.add(listener);
    }

    public static void handle(CommSetting commSetting) {
        for (POSLinkCommSettingListener listener : listeners) {
            listener.onSet(commSetting);
        }
    }

    public interface POSLinkCommSettingListener {
        void onSet(CommSetting commSetting);
    }
}
