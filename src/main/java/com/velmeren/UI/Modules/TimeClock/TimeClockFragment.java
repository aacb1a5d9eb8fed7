/*
 * Puts the employee list and the selected employee's time clock details side by side as child
 * fragments and relays events between them. A selection in the list sets the details' employee. A
 * finished clock in or out reloads both parts.
 */
package com.velmeren.UI.Modules.TimeClock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Modules.ModuleDetailFragment;

/**
 * The time clock module: the employees on the left, the selected employee's time clock on the right.
 */
public class TimeClockFragment extends ModuleDetailFragment implements CustomerListFragment.EventListener,
        TimeClockDetails.EventListener {
    /**
     * Both children are created once with this fragment and reused each time onCreateView runs
     * again.
     */
    private final TimeClockEmployeesFragment mEmployeesFragment = new TimeClockEmployeesFragment();
    private final TimeClockDetails mDetailsFragment = new TimeClockDetails();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_time_clock, container, false);

        // Listeners are set before the transaction so the children can report events as soon as
        // they are attached.
        mEmployeesFragment.setListener(this);
        mDetailsFragment.setListener(this);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.employees_container, mEmployeesFragment)
                .replace(R.id.details_container, mDetailsFragment)
                .commit();

        return view;
    }

    @Override
    public void onCustomerListCustomerSelected(CustomerListFragment sender, DBCustomer customer) {
        // The list reports a DBCustomer. Anything that is not a DBEmployee clears the details by
        // passing null.
        mDetailsFragment.setEmployee(customer instanceof DBEmployee ? (DBEmployee) customer : null);
    }

    @Override
    public void onClockInOutFinished() {
        // Both parts reload, since a clock change alters the employee's state in the list and in
        // the details.
        mEmployeesFragment.reloadData();
        mDetailsFragment.reloadData();
    }
}
