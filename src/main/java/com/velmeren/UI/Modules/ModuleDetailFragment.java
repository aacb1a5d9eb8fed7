package com.velmeren.UI.Modules;

import android.app.FragmentManager;
import android.view.View;

import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Map;

public class ModuleDetailFragment extends ICFragment {
    protected View view;

    public void onActivated() { }

    public void onModuleReset() { }

    public void processInfoForPage(Map<String, Object> info) { }

    public void onBackPressed() {
        if (!isAdded()) {
            return;
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        }
    }
}
