package com.velmeren.UI.Modules.Register.Subpages.Customer;

import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;

/**
 * The customer list of the register's customers page: picking a customer assigns it to the order.
 */
public class RegisterCustomersListFragment extends CustomerListFragment {
    public interface EventListener extends CustomerListFragment.EventListener {
    }

    public RegisterCustomersListFragment() {
        setShowCustomersPhone(true);
    }
}
