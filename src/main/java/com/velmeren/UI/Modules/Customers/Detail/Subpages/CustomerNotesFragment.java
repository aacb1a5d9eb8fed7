package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Notes.CustomerNotesListFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;

public class CustomerNotesFragment extends CustomerSubPageFragment {
    private final CustomerNotesListFragment mNotesListFragment = new CustomerNotesListFragment();

    public void setNotesListener(CustomerNotesListFragment.EventListener listener) {
        mNotesListFragment.setListener(listener);
    }

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);
        mNotesListFragment.setCustomer(customer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_sub_page, container, false);
        view.findViewById(R.id.customer_subpage_text_view).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNotesListFragment.getNavigationItem().setVisible(false);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container, mNotesListFragment)
                .commit();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        BroadcastManager.observeBroadcast(observe,
                SyncableEntity.getDataDidChangeEventName(DBCustomerNote.class), mNotesDidChangeReceiver);
    }

    private final BroadcastReceiver mNotesDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mNotesListFragment.getView() != null) {
                mNotesListFragment.reloadData();
            }
        }
    };

    @Override
    protected void requestRemoteDataIfNeeded() {
        mNotesListFragment.requestRemoteDataIfNeeded();
    }
}
