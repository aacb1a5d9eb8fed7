/*
 * Notes tab that embeds a CustomerNotesListFragment and forwards the customer, the notes listener
 * and remote-refresh requests to it. The child is created together with the tab, so these setters
 * work before either fragment has a view. Changes to DBCustomerNote data reload the child list.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.UI.Modules.Customers.Notes.CustomerNotesListFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class CustomerNotesFragment extends CustomerEmbeddedListSubPageFragment {
    private final CustomerNotesListFragment mNotesListFragment = new CustomerNotesListFragment();

    public void setNotesListener(CustomerNotesListFragment.EventListener listener) {
        // Passed straight to the embedded list; this tab keeps no reference of its own.
        mNotesListFragment.setListener(listener);
    }

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);
        // The customer is stored both on this tab and on the embedded list, which runs its own
        // queries.
        mNotesListFragment.setCustomer(customer);
    }

    @Override
    protected ICFragment getEmbeddedFragment() {
        return mNotesListFragment;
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
            // Reloads only when the child has a view to update.
            if (mNotesListFragment.getView() != null) {
                mNotesListFragment.reloadData();
            }
        }
    };

    @Override
    protected void requestRemoteDataIfNeeded() {
        // The visibility-driven request from CustomerSubPageFragment is handed to the embedded
        // list, which does the refresh work.
        mNotesListFragment.requestRemoteDataIfNeeded();
    }
}
