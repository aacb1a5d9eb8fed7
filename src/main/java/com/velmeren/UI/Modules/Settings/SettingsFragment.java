/*
 * The settings module. A company header sits beside a list of pages, and the chosen page is shown
 * in a child container. Row 0 is always the features page. Rows from 1 on map to mDevicePages,
 * which invalidateView rebuilds from PeripheralDevicesSettingsSubPage.getAvailableSubPages()
 * together with the row titles. Choosing a row builds a new page inside a fresh NavigationFragment
 * that replaces the container's content.
 */
package com.velmeren.UI.Modules.Settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.R;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Settings.Detail.FeaturesFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevicesSettingsSubPage;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;
import com.velmeren.UI.Modules.Settings.Master.CompanyInfoView;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings module: the company beside a list of the setting pages; the chosen page opens on the right.
 */
public class SettingsFragment extends ModuleDetailFragment {
    private CompanyInfoView mCompanyInfoView;
    private ListView mPagesListView;
    /**
     * Row n of the list (n ≥ 1) shows mDevicePages.get(n - 1); row 0 has no entry here.
     */
    private final List<PeripheralDevicesSettingsSubPage> mDevicePages = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings, container, false);

        mCompanyInfoView = (CompanyInfoView) view.findViewById(R.id.company_info_view);
        mPagesListView = (ListView) view.findViewById(R.id.settings_pages_list_view);
        // Single choice lets setItemChecked in showPage highlight the page on display.
        mPagesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mPagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                showPage(position);
            }
        });

        // invalidateView must run before showPage, because showPage reads mDevicePages and the
        // list that invalidateView fills.
        invalidateView();
        showPage(0);

        return view;
    }

    @Override
    public void onActivated() {
        // On each activation the company header, the device pages and the titles are rebuilt,
        // since the available pages may have changed.
        invalidateView();
    }

    @Override
    public void onModuleReset() {
        // Empties the device page list; the next invalidateView fills it again.
        mDevicePages.clear();
    }

    private void invalidateView() {
        // Before onCreateView nothing is bound, so activation at that point does nothing.
        if (mPagesListView == null) {
            return;
        }

        mCompanyInfoView.setCompany(DBCompany.currentCompany());

        // The device pages and the titles are rebuilt together, keeping the row index offset by
        // one from the list index.
        mDevicePages.clear();
        mDevicePages.addAll(PeripheralDevicesSettingsSubPage.getAvailableSubPages());

        List<String> titles = new ArrayList<>();
        titles.add(LocalizationManager.getString(R.string.app_name_settings));
        for (PeripheralDevicesSettingsSubPage page : mDevicePages) {
            titles.add(LocalizationManager.getString(page.title));
        }

        mPagesListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1, titles));
    }

    /**
     * Builds the page for a row, for example position 2 → mDevicePages.get(1), and shows it with
     * that row's title.
     */
    private void showPage(int position) {
        SettingsSubPageFragment page;
        int title;
        if (position == 0) {
            page = new FeaturesFragment();
            title = R.string.app_name_settings;
        } else {
            PeripheralDevicesSettingsSubPage subPage = mDevicePages.get(position - 1);
            try {
                // The page class is created by reflection, so it needs a public no-argument
                // constructor. On failure the error is reported and the current page and highlight
                // stay as they were.
                page = subPage.getFragmentClass().newInstance();
            } catch (Exception e) {
                ICAlertDialog.reportException(e);
                return;
            }
            title = subPage.title;
        }

        // The row is checked only after the page was built, so a failed build leaves the old
        // highlight.
        mPagesListView.setItemChecked(position, true);
        page.getNavigationItem().setTitle(title);

        // Each choice gets a new NavigationFragment that replaces the container. Pages pushed
        // inside the old one, such as a printer's settings, are dropped.
        NavigationFragment navigationFragment = new NavigationFragment();
        navigationFragment.pushFragmentAnimated(page, false);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.settings_detail_container, navigationFragment)
                .commit();
    }
}
