package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;

public class CustomerDisplaySettingsFragment extends SettingsSubPageFragment {
}
