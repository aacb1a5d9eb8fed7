package com.velmeren.UI.Shared.Components.Listeners;

import com.google.android.material.tabs.TabLayout;

/**
 * A tab listener whose callbacks all do nothing, so a user overrides only the ones it needs.
 */
public class SimpleTabSelectedListener implements TabLayout.OnTabSelectedListener {
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
