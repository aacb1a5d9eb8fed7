/*
 * Runs walk-in check-in. The customer list is the root of a navigation stack. Choosing a customer,
 * finishing the new-customer form or handing a customer in through processInfoForPage all call
 * showSubContacts, which pushes or reloads the sub-contact list with that customer preselected.
 * checkIn turns every selected customer into a waiting walk-in record, saves it locally and sends
 * the batch to the server. It then pops the stack back to the customer list and hides the check-in
 * button again.
 */
package com.velmeren.UI.Modules.Walkin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WalkInCustomersPutTask;
import com.velmeren.UI.Modules.Customers.Edit.SubContactEditDialog;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Register.Subpages.Customer.CustomerEditFormHelper;
import com.velmeren.UI.Modules.Walkin.Subpages.Subcontacts.SubContactListFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UserSession;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A customer finds themselves in the customer list or fills the walk-in form, picks who of their
 * sub contacts comes along and checks in: the check-ins join the walk-in queue and go to the server.
 */
public class WalkInModuleFragment extends ModuleDetailFragment implements SubContactListFragment.EventListener,
        CustomerListFragment.EventListener, CustomerEditFormHelper.EditCustomerDoneListener {
    /**
     * Holds the stack of pages: the customer list at the root, with the sub-contact list above it
     * once a customer is chosen.
     */
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    private final SubContactListFragment mSubContactListFragment = new SubContactListFragment();
    private final CustomerListFragment mCustomerListFragment = new CustomerListFragment();
    /**
     * Reports through onCustomerEditDone on this fragment, which then shows the sub contacts of
     * the saved customer.
     */
    private final CustomerEditFormHelper mEditFormHelper = new CustomerEditFormHelper(mNavigationFragment, this);
    private View mCheckInButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and returned again on later calls, so the navigation stack,
        // the listeners and the button state survive view re-creation.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_walk_in_module, container, false);
        mSubContactListFragment.setListener(this);
        mCustomerListFragment.setListener(this);
        mEditFormHelper.setModelFormType(DBFormFieldSettings.WALK_IN_CUSTOMER_FORM);

        MaterialGlyphButton newCustomerButton = new MaterialGlyphButton(getActivity(), null,
                R.attr.ic_theme_addcustomerbutton_style);
        newCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the walk-in form for a brand-new customer; when the form finishes,
                // onCustomerEditDone shows that customer's sub contacts.
                mEditFormHelper.showEditFormForCustomer(v.getContext(), DBCustomer.createNew(), null, true);
            }
        });
        mCustomerListFragment.getNavigationItem().setTitle(R.string.app_name_walk_in);
        mCustomerListFragment.getNavigationItem().setRightButton(newCustomerButton);
        // sub contacts handed in before the page was made stay on top of the customer list
        List<ICFragment> fragments = new ArrayList<>(mNavigationFragment.getFragments());
        // Index 0 makes the customer list the root, below any page already pushed.
        fragments.add(0, mCustomerListFragment);
        mNavigationFragment.setFragmentsAnimated(fragments, false);

        mCheckInButton = view.findViewById(R.id.check_in_button);
        // The button shows only when the sub-contact list is on the stack, because checkIn reads
        // its selection.
        mCheckInButton.setVisibility(fragments.contains(mSubContactListFragment) ? View.VISIBLE : View.GONE);
        mCheckInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkIn();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The navigation stack is placed in the container only now, when the container view
        // exists.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.walk_in_container, mNavigationFragment)
                .commit();
    }

    // The checked-in customer whose sub contacts are listed comes with the activation info.
    @Override
    public void processInfoForPage(Map<String, Object> info) {
        super.processInfoForPage(info);

        // Only a DBCustomer under "customer" has an effect; a missing key or any other type is
        // ignored.
        Object customer = info.get("customer");
        if (customer instanceof DBCustomer) {
            showSubContacts((DBCustomer) customer);
        }
    }

    private void showSubContacts(DBCustomer mainCustomer) {
        mSubContactListFragment.setMainCustomer(mainCustomer);
        // The selection is replaced each time, so it starts with just the main customer and
        // nothing stays selected from a previous customer.
        mSubContactListFragment.setSelectedCustomers(new ArrayList<DBCustomer>());
        mSubContactListFragment.getSelectedCustomers().add(mainCustomer);

        // Pushing only when the list is absent keeps it on the stack at most once.
        if (mNavigationFragment.getFragments().contains(mSubContactListFragment)) {
            mSubContactListFragment.reloadData();
        } else {
            mNavigationFragment.pushFragmentAnimated(mSubContactListFragment, false);
        }
        // The button is null until onCreateView has run; in that case onCreateView sets its
        // visibility from whether the sub-contact list is already stacked.
        if (mCheckInButton != null) {
            mCheckInButton.setVisibility(View.VISIBLE);
        }
    }

    private void checkIn() {
        // Creates one record per selected customer; an empty selection gives an empty batch.
        List<DBWalkInCustomer> checkIns = new ArrayList<>();
        for (DBCustomer customer : mSubContactListFragment.getSelectedCustomers()) {
            DBWalkInCustomer checkIn = new DBWalkInCustomer();
            checkIn.markAsInserted();
            checkIn.companyId = UserSession.getInstance().getCurrentCompanyId();
            checkIn.setCustomer(customer);
            checkIn.status = DBWalkInCustomer.CheckInStatus.Waiting.getStatusId();
            checkIn.checkedInDateTime = new Date(System.currentTimeMillis());
            // Each record is saved locally before the batch goes to the server, so the queue shows
            // it at once.
            checkIn.saveAndNotifyChanges();
            checkIns.add(checkIn);
        }
        WalkInCustomersPutTask.runInBackground(checkIns);
        // Resets the page for the next customer: back to the customer list, no selection, button
        // hidden.
        onCancelButtonPressed();
    }

    @Override
    public void onCustomerListCustomerSelected(CustomerListFragment sender, DBCustomer customer) {
        // A null selection is ignored so the stack stays as it is.
        if (customer != null) {
            showSubContacts(customer);
        }
    }

    @Override
    public void onCustomerEditDone(DBCustomer customer) {
        showSubContacts(customer);
    }

    @Override
    public void onCancelButtonPressed() {
        // Pops every page above the customer list without animation.
        mNavigationFragment.popToRootFragmentAnimated(false);
        mCustomerListFragment.resetCustomerSelection();
        mCheckInButton.setVisibility(View.GONE);
    }

    @Override
    public void onAddSubContact() {
        DBCustomer mainCustomer = mSubContactListFragment.getMainCustomer();
        // Without a main customer there is no parent for the new sub contact, so nothing opens.
        if (mainCustomer == null) {
            return;
        }

        DBCustomer subContact = DBCustomer.createNew();
        // The new sub contact is linked to the listed main customer before the dialog edits it.
        subContact.setParentCustomer(mainCustomer);
        SubContactEditDialog.show(subContact, getChildFragmentManager());
    }

    @Override
    public void onEditSubContact(DBCustomer customer) {
        SubContactEditDialog.show(customer, getChildFragmentManager());
    }
}
