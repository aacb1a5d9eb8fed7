/*
 * An empty settings page that keeps every behavior of SettingsSubPageFragment unchanged.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;

public class EVIMSettingsFragment extends SettingsSubPageFragment {
}
