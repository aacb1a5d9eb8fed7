package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Orders.OrderItemListFragment;

public class CustomerOrderItemsFragment extends CustomerSubPageFragment {
    private final OrderItemListFragment mOrderItemsFragment = new OrderItemListFragment();

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);
        mOrderItemsFragment.setCustomer(customer);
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

        mOrderItemsFragment.getNavigationItem().setVisible(false);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container, mOrderItemsFragment)
                .commit();
    }
}
