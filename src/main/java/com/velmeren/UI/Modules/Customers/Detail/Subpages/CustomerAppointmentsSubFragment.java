/*
 * Shows a customer's appointments by embedding a CustomerAppointmentsFragment as a child and
 * handing it the customer and remote-data requests. A text view on top shows an access message
 * when the permission check in invalidateView fails and is hidden otherwise. Choosing an
 * appointment broadcasts an intent that activates the booking module with that booking attached.
 * setCustomer can arrive before the view exists: invalidateView then returns early, and
 * onViewCreated runs it again.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Appointments.CustomerAppointmentsFragment;

public class CustomerAppointmentsSubFragment extends CustomerSubPageFragment implements CustomerAppointmentsFragment.EventListener {
    /**
     * Built together with this fragment, so setCustomer can pass the customer to it before it is
     * attached in onViewCreated.
     */
    private final CustomerAppointmentsFragment mAppointmentsFragment = new CustomerAppointmentsFragment();

    private TextView mPageTextView;

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);
        mAppointmentsFragment.setCustomer(customer);
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_sub_page, container, false);
        mPageTextView = view.findViewById(R.id.customer_subpage_text_view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set before attaching so that appointment taps reach onAppointmentSelected.
        mAppointmentsFragment.setListener(this);
        mAppointmentsFragment.getNavigationItem().setVisible(false);

        // replace swaps out any fragment already in R.id.container, so re-creating the view does
        // not stack a second copy.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container, mAppointmentsFragment)
                .commit();

        invalidateView();
    }

    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        // Only the message is toggled by this check; the embedded list is attached either way.
        boolean hasPermission = DBEmployee.hasPermissionForCurrentUser(70);
        mPageTextView.setVisibility(hasPermission ? View.GONE : View.VISIBLE);
        mPageTextView.setText(hasPermission ? R.string.empty : R.string.check_access_appointments_page);
    }

    @Override
    public void onAppointmentSelected(DBBooking booking) {
        // The selected booking travels in the broadcast under the key "booking".
        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.BOOKING))
                .putUserInfo("booking", booking)
                .broadcast();
    }

    @Override
    protected void requestRemoteDataIfNeeded() {
        mAppointmentsFragment.requestRemoteDataIfNeeded();
    }
}
