/*
 * Customer module screen with a list pane and a detail pane, each in its own navigation stack. The
 * list reports picks, and the detail page reports house-account order items and requests to show a
 * customer. The edit helper, working with the detail stack, reports finished creates and edits.
 * Each display path resets the detail stack to its root and sets the customer there. New order
 * items are handed to the register module by broadcast.
 */
package com.velmeren.UI.Modules.Customers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Register.Subpages.Customer.CustomerEditFormHelper;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.Map;

public class CustomersFragment extends ModuleDetailFragment implements CustomerListFragment.EventListener,
        CustomerDetailFragment.EventListener, CustomerEditFormHelper.EditCustomerDoneListener {
    private final NavigationFragment mListNavigation = new NavigationFragment();
    private final NavigationFragment mDetailNavigation = new NavigationFragment();
    private final CustomerListFragment mListFragment = new CustomerListFragment();
    private final CustomerDetailFragment mDetailFragment = new CustomerDetailFragment();
    /**
     * Receives the detail stack and this fragment as its done listener, so finished creates and
     * edits come back through onCustomerEditDone.
     */
    private final CustomerEditFormHelper mEditFormHelper = new CustomerEditFormHelper(mDetailNavigation, this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across recreations. Returning it early keeps the list and detail pages
        // from being pushed onto their stacks again.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_customers, container, false);

        MaterialGlyphButton addCustomerButton = new MaterialGlyphButton(getActivity(), null,
                R.attr.ic_theme_addcustomerbutton_style);
        addCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditFormHelper.createNewCustomer(v.getContext());
            }
        });

        mListFragment.setListener(this);
        mListFragment.getNavigationItem().setTitle(R.string.app_name_customers);
        mListFragment.getNavigationItem().setRightButton(addCustomerButton);
        mDetailFragment.setListener(this);

        mListNavigation.pushFragmentAnimated(mListFragment, false);
        mDetailNavigation.pushFragmentAnimated(mDetailFragment, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both panes are attached in one transaction each time the view is created, while the
        // stacks' contents were set up only once.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.customers_list_container, mListNavigation)
                .replace(R.id.customer_detail_container, mDetailNavigation)
                .commit();
    }

    @Override
    public void onActivated() {
        super.onActivated();

        // The list picks an initial customer only when nothing is shown yet, so returning to the
        // module keeps the current customer.
        if (mDetailFragment.getCustomer() == null) {
            mListFragment.selectInitialCustomer();
        }
    }

    @Override
    public void processInfoForPage(Map<String, Object> info) {
        super.processInfoForPage(info);

        // Another module can open a customer by passing it under the customer key; a value of any
        // other type is ignored.
        Object customer = info.get("customer");
        if (customer instanceof DBCustomer) {
            showCustomer((DBCustomer) customer);
        }
    }

    @Override
    public void showCustomerDetails(DBCustomer customer) {
        showCustomer(customer);
    }

    private void showCustomer(DBCustomer customer) {
        // Popping first removes any page stacked above the detail page before the customer
        // changes. Unlike a list pick, this path also moves the list's selection, since the
        // customer may come from outside the list.
        mDetailNavigation.popToRootFragmentAnimated(false);
        mListFragment.selectCustomer(customer);
        mDetailFragment.setCustomer(customer);
    }

    @Override
    public void onCustomerListCustomerSelected(CustomerListFragment sender, DBCustomer customer) {
        mDetailNavigation.popToRootFragmentAnimated(false);
        mDetailFragment.setCustomer(customer);
    }

    @Override
    public void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
        // The register module for the company is activated with the order item and customer as
        // user info under the house-account keys.
        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                .putUserInfo("houseAccountOrderItem", orderItem)
                .putUserInfo("houseAccountCustomer", customer)
                .broadcast();
    }

    @Override
    public void onCustomerEditDone(DBCustomer effectiveCustomer) {
        showCustomer(effectiveCustomer);
    }
}
