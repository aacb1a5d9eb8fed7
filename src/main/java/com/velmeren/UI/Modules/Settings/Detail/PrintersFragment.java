package com.velmeren.UI.Modules.Settings.Detail;

public class PrintersFragment extends SettingsSubPageFragment {
}
