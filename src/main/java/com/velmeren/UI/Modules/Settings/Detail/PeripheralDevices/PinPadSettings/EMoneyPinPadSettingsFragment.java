package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings;

import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;

public class EMoneyPinPadSettingsFragment extends SettingsSubPageFragment {
}
