package com.velmeren.UI.Modules.Walkin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Edit.SubContactEditDialog;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Walkin.Subpages.Subcontacts.SubContactListFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.Map;

public class WalkInModuleFragment extends ModuleDetailFragment implements SubContactListFragment.EventListener {
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    private final SubContactListFragment mSubContactListFragment = new SubContactListFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_walk_in_module, container, false);
        mSubContactListFragment.setListener(this);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.walk_in_container, mNavigationFragment)
                .commit();
        return view;
    }

    // The checked-in customer whose sub contacts are listed comes with the activation info.
    @Override
    public void processInfoForPage(Map<String, Object> info) {
        super.processInfoForPage(info);

        Object customer = info.get("customer");
        if (customer instanceof DBCustomer) {
            showSubContacts((DBCustomer) customer);
        }
    }

    private void showSubContacts(DBCustomer mainCustomer) {
        mSubContactListFragment.setMainCustomer(mainCustomer);
        mSubContactListFragment.setSelectedCustomers(new ArrayList<DBCustomer>());
        mSubContactListFragment.getSelectedCustomers().add(mainCustomer);

        if (mNavigationFragment.getFragments().contains(mSubContactListFragment)) {
            mSubContactListFragment.reloadData();
        } else {
            mNavigationFragment.pushFragmentAnimated(mSubContactListFragment, false);
        }
    }

    @Override
    public void onCancelButtonPressed() {
        mNavigationFragment.setFragmentsAnimated(null, false);
    }

    @Override
    public void onAddSubContact() {
        DBCustomer mainCustomer = mSubContactListFragment.getMainCustomer();
        if (mainCustomer == null) {
            return;
        }

        DBCustomer subContact = DBCustomer.createNew();
        subContact.setParentCustomer(mainCustomer);
        SubContactEditDialog.show(subContact, getChildFragmentManager());
    }

    @Override
    public void onEditSubContact(DBCustomer customer) {
        SubContactEditDialog.show(customer, getChildFragmentManager());
    }
}
