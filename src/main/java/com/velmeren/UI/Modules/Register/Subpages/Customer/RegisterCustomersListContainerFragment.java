/*
 * A register sub-page that hosts its own NavigationFragment stack, rooted at a customer list.
 * Customer details, customer edit forms (through CustomerEditFormHelper) and note editors are
 * pushed onto that stack. It tracks a selected customer, falling back to the current order's
 * customer when none is valid. Selection, deselection and order-item creation are relayed to the
 * sub-page listener. onCreateView pushes the list and embeds the navigation fragment; didAppear
 * then shows details or reloads the list, and resetToInitialState pops back to the list and clears
 * the selection.
 */
package com.velmeren.UI.Modules.Register.Subpages.Customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Appointments.CustomerAppointmentsFragment;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Modules.Customers.Notes.CustomerNoteEditFragment;
import com.velmeren.UI.Modules.Customers.Notes.CustomerNotesListFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class RegisterCustomersListContainerFragment extends RegisterSubPageFragment
        implements RegisterCustomersListFragment.EventListener,
        CustomerDetailFragment.EventListener,
        CustomerNotesListFragment.EventListener,
        CustomerAppointmentsFragment.EventListener,
        CustomerEditFormHelper.EditCustomerDoneListener {
    /**
     * Created once in the constructor and pushed as the root of the navigation stack in
     * onCreateView.
     */
    final RegisterCustomersListFragment mCustomerListFragment;
    private final NavigationFragment mNavigationFragment;
    private final CustomerEditFormHelper mEditFormHelper;
    /**
     * Set by resetToInitialState. The next didAppear clears the search text once, but only if the
     * list is visible; otherwise the flag stays set.
     */
    private boolean mShouldResetSearch;
    /**
     * May be null or invalid, in which case getCustomer falls back to the order's customer.
     */
    private DBCustomer mCustomer;
    /**
     * Read only in onCreateView, so it must be set before the view is created.
     */
    private boolean mShowCancelButton;

    public RegisterCustomersListContainerFragment() {
        mCustomerListFragment = new RegisterCustomersListFragment();
        mNavigationFragment = new NavigationFragment();
        // Passing this as the done listener makes a saved customer open its details and be
        // reported as selected.
        mEditFormHelper = new CustomerEditFormHelper(mNavigationFragment, this);
        setTitleResId(R.string.ic_people);
    }

    @Override
    public NavigationFragment getNavigationFragment() {
        return mNavigationFragment;
    }

    public void setShowCancelButton(boolean cancelButton) {
        mShowCancelButton = cancelButton;
    }

    /**
     * Before the view exists invalidateView returns early; onViewCreated repeats the sync later.
     */
    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
        invalidateView();
    }

    /**
     * Replaces an invalid selection with the order's customer and caches it. Example: mCustomer is
     * null and the order has customer C, so this returns C and mCustomer becomes C. Without an
     * order, mCustomer is returned as is, possibly null.
     */
    public DBCustomer getCustomer() {
        DBOrder order = getOrder();
        if (!DBCustomer.isValidCustomer(mCustomer) && order != null) {
            mCustomer = order.getCustomer();
        }
        return mCustomer;
    }

    @Override
    public void resetToInitialState() {
        super.resetToInitialState();
        // Popping to root first lets the top-fragment check find the list and clear its selection.
        mNavigationFragment.popToRootFragmentAnimated(false);
        if (mNavigationFragment.getTopFragment() instanceof RegisterCustomersListFragment) {
            ((RegisterCustomersListFragment) mNavigationFragment.getTopFragment()).selectCustomer(null);
        }
        mCustomer = null;
        mShouldResetSearch = true;
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // The stack is empty until onCreateView pushes the list, so there is nothing to show or
        // reload yet.
        if (mNavigationFragment.getFragments().isEmpty()) {
            return;
        }

        DBCustomer customer = getCustomer();
        if (DBCustomer.isValidCustomer(customer)) {
            // A valid customer opens the detail view; otherwise the list is refreshed.
            showCustomerDetails(customer);
        } else {
            if (mShouldResetSearch && mCustomerListFragment.isVisible()) {
                mCustomerListFragment.getSearchTextView().setText("");
                mShouldResetSearch = false;
            }

            mCustomerListFragment.reloadData();
        }
    }

    @Override
    public void selected() {
        super.selected();
        DBCustomer customer = getCustomer();
        // showCustomerDetails ignores an invalid customer, but the list selection is still set to
        // it, possibly null.
        showCustomerDetails(customer);
        mCustomerListFragment.selectCustomer(customer);
    }

    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);
        // Takes the order's customer as the selection; a null order clears it.
        setCustomer(order == null ? null : order.getCustomer());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_customer, container, false);
        MaterialGlyphButton addCustomerButton = new MaterialGlyphButton(getActivity(), null,
                R.attr.ic_theme_addcustomerbutton_style);

        addCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View thisView) {
                mEditFormHelper.createNewCustomer(thisView.getContext());
            }
        });

        // The cancel button closes this sub-page through the listener, then hides the keyboard.
        if (mShowCancelButton) {
            FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null,
                    R.attr.ic_theme_cancelbutton_style);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View thisView) {
                    if (getListener() != null) {
                        getListener().onSubPageClosed(RegisterCustomersListContainerFragment.this);
                    }
                    hideKeyboard();
                }
            });
            mCustomerListFragment.getNavigationItem().setLeftButton(cancelButton);
        }

        mCustomerListFragment.setListener(this);
        mCustomerListFragment.getNavigationItem().setTitle(R.string.select_customer);
        mCustomerListFragment.getNavigationItem().setRightButton(addCustomerButton);
        mNavigationFragment.pushFragmentAnimated(mCustomerListFragment, false);
        // The list lives inside the navigation fragment, which is embedded as a child into the
        // placeholder.
        getChildFragmentManager().beginTransaction().replace(R.id.register_customers_placeholder, mNavigationFragment).commit();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Syncs the list selection now that getView is non-null.
        invalidateView();
    }

    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        mCustomerListFragment.selectCustomer(getCustomer());
    }

    /**
     * Reuses the detail push and then switches the new fragment to its packages tab.
     */
    public void openCustomerPackagesTab(DBCustomer customer) {
        CustomerDetailFragment fragment = showDetailsFragmentForCustomer(customer);
        if (fragment != null) {
            fragment.openPackagesTab();
        }
    }

    // RegisterCustomersListFragment.EventListener

    @Override
    public void onCustomerListCustomerSelected(CustomerListFragment fragment, DBCustomer customer) {
        // The selection is stored before notifying, so the listener sees it through getCustomer.
        setCustomer(customer);
        if (customer == null) {
            notifyListenerCustomerDeselected();
        }else{
            notifyOnCustomerSelected(customer);
        }
    }

    // CustomerDetailFragment.EventListener

    @Override
    public void showCustomerDetails(DBCustomer customer) {
        // Invalid customers are ignored, so no detail view is pushed for them.
        if (!DBCustomer.isValidCustomer(customer)) {
            return;
        }

        showDetailsFragmentForCustomer(customer);
    }

    private CustomerDetailFragment showDetailsFragmentForCustomer(DBCustomer customer) {
        // If a detail view is already on top it is popped first, so choosing another customer
        // replaces it instead of stacking.
        if (mNavigationFragment.getTopFragment() instanceof CustomerDetailFragment) {
            mNavigationFragment.popFragmentAnimated(false);
        }

        CustomerDetailFragment customerDetailFragment = new CustomerDetailFragment();

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close pops the detail view back to whatever lies beneath.
                mNavigationFragment.popFragmentAnimated(false);
            }
        });
        cancelButton.setText(R.string.app_general_close);
        customerDetailFragment.getNavigationItem().setLeftButton(cancelButton);
        customerDetailFragment.setListener(this);
        customerDetailFragment.setCustomer(customer);

        mNavigationFragment.pushFragmentAnimated(customerDetailFragment, false);
        return customerDetailFragment;
    }

    @Override
    public void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem){
        notifyOrderItemCreated(customer, orderItem);
    }

    @Override
    public RegisterCustomersListContainerFragment.EventListener getListener() {
        // Casts the inherited listener; it must implement this class's EventListener or the cast
        // throws.
        return (RegisterCustomersListContainerFragment.EventListener) super.getListener();
    }

    // CustomerAppointmentsFragment.EventListener

    @Override
    public void onAppointmentSelected(DBBooking booking) {
        // Switches to the booking module, passing the booking in the user info.
        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.BOOKING))
                .putUserInfo("booking", booking)
                .broadcast();
    }

    // CustomerNotesListFragment.EventListener

    private void showEditFromForNote(DBCustomerNote note, int titleResId) {
        // Null notes open nothing. On done, if validation fails or formToModel returns null, the
        // editor stays open.
        if (note == null) {
            return;
        }

        final CustomerNoteEditFragment noteEditFragment = new CustomerNoteEditFragment();

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        Button doneButton = new Button(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigationFragment.popFragmentAnimated(false);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noteEditFragment.validateItemValues()) {
                    final DBCustomerNote note = noteEditFragment.formToModel();
                    if (note == null) {
                        return;
                    }

                    // Saves with relations and broadcasts the change before popping, so the notes
                    // list can refresh.
                    note.saveWithRelations();
                    BroadcastManager.broadcastEntityChanges(DBCustomerNote.class);
                    mNavigationFragment.popFragmentAnimated(false);
                }
            }
        });

        noteEditFragment.setNote(note);
        noteEditFragment.getNavigationItem().setTitle(titleResId);
        noteEditFragment.getNavigationItem().setLeftButton(cancelButton);
        noteEditFragment.getNavigationItem().setRightButton(doneButton);
        noteEditFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mNavigationFragment.pushFragmentAnimated(noteEditFragment, false);
    }

    private void deleteNote(DBCustomerNote note) {
        if (note == null) {
            return;
        }

        // The note is marked deleted and then saved, rather than removed.
        note.markAsDeleted();
        note.saveWithoutRelations();
    }

    @Override
    public void onNoteSelected(DBCustomerNote note) {
        // Selecting a note and choosing edit both open the same editor with the same title.
        showEditFromForNote(note, R.string.note_edit);
    }

    @Override
    public void onNoteEditSelected(DBCustomerNote note) {
        showEditFromForNote(note, R.string.note_edit);
    }

    @Override
    public void onNoteDeleteSelected(DBCustomerNote note) {
        deleteNote(note);
    }

    // Subpage-related methods

    private void notifyListenerCustomerDeselected() {
        // Each notify helper silently skips when no listener is set.
        if (getListener() != null) {
            getListener().onCustomerDeselected();
        }
    }

    private void notifyOnCustomerSelected(DBCustomer customer) {
        if (getListener() != null) {
            getListener().onCustomerSelected(customer);
        }
    }
    private void notifyOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
        if (getListener() != null) {
            getListener().onOrderItemCreated(customer, orderItem);
        }
    }

    @Override
    public void onCustomerEditDone(DBCustomer effectiveCustomer) {
        // Called by the edit helper after a save. Details open only for a valid customer, and
        // mCustomer itself is not changed here.
        showCustomerDetails(effectiveCustomer);
        notifyOnCustomerSelected(effectiveCustomer);
    }

    /**
     * Extends the sub-page listener with the customer selection and order-item events this
     * fragment relays.
     */
    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onCustomerDeselected();

        void onCustomerSelected(DBCustomer selectedCustomer);

        void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem);

        void onCustomerDetailsRequested(DBCustomer customer);
    }
}
