package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;

/**
 * Settings of one device; the device is handed over as the page's user data.
 */
public class BaseDeviceSettingsSubPage extends SettingsSubPageFragment {
    protected Object mUserData;

    public void setUserData(Object userData) {
        mUserData = userData;
    }
}
