/*
 * Base for customer detail tabs. It holds the customer and calls requestRemoteDataIfNeeded once
 * the tab is both visible to the user and resumed. The default request does nothing.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class CustomerSubPageFragment extends ICFragment {
    private DBCustomer mCustomer;

    public DBCustomer getCustomer() {
        return mCustomer;
    }

    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
    }

    protected void requestRemoteDataIfNeeded() { }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Visibility can change before or after resume, so each path checks the other condition.
        // Both can fire for one showing, so the overrides shown guard against repeat requests
        // themselves.
        if (isVisibleToUser && isResumed()) {
            requestRemoteDataIfNeeded();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getUserVisibleHint()) {
            requestRemoteDataIfNeeded();
        }
    }
}
