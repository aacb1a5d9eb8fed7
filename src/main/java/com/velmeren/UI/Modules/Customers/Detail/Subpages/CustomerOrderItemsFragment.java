/*
 * Order items tab that embeds an OrderItemListFragment and passes each customer set on the tab to
 * it.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.UI.Modules.Register.Subpages.Orders.OrderItemListFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class CustomerOrderItemsFragment extends CustomerEmbeddedListSubPageFragment {
    /**
     * Built together with the tab so setCustomer can reach it before any view exists.
     */
    private final OrderItemListFragment mOrderItemsFragment = new OrderItemListFragment();

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);
        mOrderItemsFragment.setCustomer(customer);
    }

    @Override
    protected ICFragment getEmbeddedFragment() {
        return mOrderItemsFragment;
    }
}
