package com.velmeren.Configuration;

import com.velmeren.R;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.RootPage.RootActivity;

import java.util.Map;

/** A module whose page takes the place of the current one in the root page's module container. */
public class ReplaceModule extends Module {
    public ReplaceModule(Type type, Class<? extends ModuleDetailFragment> fragmentClass, int descriptionId, int iconResourceId) {
        super(type, fragmentClass, descriptionId, iconResourceId);
    }

    @Override
    public void showModuleFragmentInRootActivity(RootActivity rootActivity, Map<String, Object> data) {
        if (fragmentClass == null) {
            return;
        }
        ModuleDetailFragment fragment = getModulePageFragment();
        if (!fragment.isAdded()) {
            rootActivity.getFragmentManager().beginTransaction()
                    .replace(R.id.module_container, fragment)
                    .commitAllowingStateLoss();
            // the page takes its data once its views are made
            rootActivity.getFragmentManager().executePendingTransactions();
        }
        onActivated();
        if (data != null) {
            fragment.processInfoForPage(data);
        }
    }
}
