/*
 * Checks permissions, builds a customer edit screen and pushes it onto a NavigationFragment, then
 * saves the result when the user confirms. createNewCustomer and both showEditFormForCustomer
 * overloads meet in the four-argument overload, which configures a CustomerEditFragment with
 * optional cancel and done buttons. Pressing done validates the form and converts it to a model. A
 * new customer first passes through a duplicate warning, and saveCustomer then pops the screen,
 * saves, broadcasts the change, may open a sub-contact dialog and reports to the listener. The
 * button flag and form type are read when the form is shown, so set them before calling it.
 */
package com.velmeren.UI.Modules.Register.Subpages.Customer;

import android.content.Context;
import android.view.View;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Edit.CustomerDuplicateWarningDialog;
import com.velmeren.UI.Modules.Customers.Edit.CustomerEditFragment;
import com.velmeren.UI.Modules.Customers.Edit.SubContactEditDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

/**
 * Helper to show and handle Edit Customer screen
 */
public class CustomerEditFormHelper {
    /**
     * Notified at the end of saveCustomer. If null, the save still happens but no callback is
     * made.
     */
    private EditCustomerDoneListener mEditCustomerDoneListener;
    private final NavigationFragment mNavigationFragment;
    /**
     * When false, no cancel or done buttons are created and the navigation item is hidden. The
     * done handler is then never wired, so nothing in this class saves the form.
     */
    private boolean mShowNavigationButtons = true;
    /**
     * Null leaves the fragment's form type untouched. The value 3 also swaps the title to the
     * sub-contact strings.
     */
    private Integer mModelFormType;
    /**
     * Runs after cancel has popped the edit screen; null skips it.
     */
    private Runnable mOnEditCanceledAction;

    public CustomerEditFormHelper(NavigationFragment navigationFragment) {
        mNavigationFragment = navigationFragment;
    }

    public CustomerEditFormHelper(NavigationFragment navigationFragment, EditCustomerDoneListener listener) {
        mNavigationFragment = navigationFragment;
        setEditCustomerDoneListener(listener);
    }

    public void setEditCustomerDoneListener(EditCustomerDoneListener listener) {
        mEditCustomerDoneListener = listener;
    }

    public void setOnEditCanceledAction(Runnable canceledAction) {
        mOnEditCanceledAction = canceledAction;
    }

    public void setModelFormType(Integer modelFormType) {
        mModelFormType = modelFormType;
    }

    public void setShowNavigationButtons(boolean showNavigationButtons) {
        mShowNavigationButtons = showNavigationButtons;
    }

    /**
     * On a failed add-permission check, a toast is shown and nothing is created or pushed. The new
     * customer is passed with isNewCustomer true explicitly rather than derived from isSaved.
     */
    public void createNewCustomer(Context context) {
        // 14: permission to add customers
        if (!DBEmployee.hasPermissionForCurrentUser(14)) {
            ICAlertDialog.toastError(R.string.check_access_add_customer);
            return;
        }

        DBCustomer customer = DBCustomer.createNew();
        showEditFormForCustomer(context, customer, null, true);
    }

    /**
     * Newness is derived from isSaved. An unsaved customer skips the edit-permission check and
     * gets the duplicate check on done.
     */
    public void showEditFormForCustomer(final Context context, final DBCustomer customer, DBFormFieldSettings.CustomerFormField fieldToFocus) {
        boolean isNewCustomer = !customer.isSaved();
        showEditFormForCustomer(context, customer, fieldToFocus, isNewCustomer);
    }

    /**
     * Checks run in order: null customer, then edit permission (existing customers only), then an
     * edit screen already on top. Any failure shows a toast and pushes nothing.
     */
    public void showEditFormForCustomer(final Context context, final DBCustomer customer, DBFormFieldSettings.CustomerFormField fieldToFocus, final boolean isNewCustomer) {
        if (customer == null) {
            ICAlertDialog.toastError("Customer is null");
            return;
        }

        // 17: permission to edit customers
        if (!isNewCustomer && !DBEmployee.hasPermissionForCurrentUser(17)) {
            ICAlertDialog.toastError(R.string.check_access_edit_customer);
            return;
        }

        // Only the top fragment is inspected, which keeps two edit screens from being stacked
        // directly on each other.
        if (mNavigationFragment.getTopFragment() instanceof CustomerEditFragment) {
            ICAlertDialog.toastError(R.string.customer_edit_in_progress);
            return;
        }

        final CustomerEditFragment customerEditFragment = new CustomerEditFragment();
        customerEditFragment.setFieldToFocus(fieldToFocus);

        customerEditFragment.setCustomer(customer);

        if (mShowNavigationButtons) {
            FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(context, null, R.attr.ic_theme_cancelbutton_style);
            FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(context, null, R.attr.ic_theme_navigationdonebutton_style);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pop happens before the cancel action runs, so the action sees the
                    // previous screen on top.
                    mNavigationFragment.popFragmentAnimated(false);

                    if (mOnEditCanceledAction != null) {
                        mOnEditCanceledAction.run();
                    }
                }
            });

            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCustomerEditDonePressed(customerEditFragment, isNewCustomer);
                }
            });

            // Example: a new customer with form type 3 gets add_sub_contact, and an existing one
            // gets edit_sub_contact. Any other type uses the customer strings.
            String title = LocalizationManager.getString(isNewCustomer ? R.string.customer_new_customer : R.string.customer_edit_customer);

            // form type 3: sub-contact form
            if (mModelFormType != null && 3 == mModelFormType) {
                title = LocalizationManager.getString(isNewCustomer ? R.string.add_sub_contact : R.string.edit_sub_contact);
            }

            customerEditFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
            customerEditFragment.getNavigationItem().setTitle(title);
            customerEditFragment.getNavigationItem().setLeftButton(cancelButton);
            customerEditFragment.getNavigationItem().setRightButton(doneButton);
        }

        // Applied even when no buttons were attached, which hides the bar when
        // mShowNavigationButtons is false.
        customerEditFragment.getNavigationItem().setVisible(mShowNavigationButtons);

        if (mModelFormType != null) {
            customerEditFragment.setModelFormType(mModelFormType);
        }

        mNavigationFragment.pushFragmentAnimated(customerEditFragment, false);
    }

    /**
     * Validation reports through a callback. Only onSuccess is handled, so on failure nothing here
     * runs and the form stays open.
     */
    private void onCustomerEditDonePressed(final CustomerEditFragment editFragment, final boolean isNewCustomer) {
        editFragment.validate(new Callback<Void>() {
            @Override
            public void onSuccess(Void param) {
                final DBCustomer customer = editFragment.formToModel();

                Runnable saveCustomer = new Runnable() {
                    @Override
                    public void run() {
                        saveCustomer(customer);
                    }
                };

                if (isNewCustomer) {
                    // For a new customer, the save is handed to the duplicate dialog as a Runnable
                    // instead of running immediately. Existing customers save at once.
                    CustomerDuplicateWarningDialog.showIfHasDuplicate(customer, saveCustomer, mNavigationFragment.getChildFragmentManager());
                } else {
                    saveCustomer.run();
                }
            }
        });
    }

    /**
     * Pops the edit screen before saving. Newness is read before saveWithoutRelations, so it
     * reflects the state prior to this save.
     */
    private void saveCustomer(final DBCustomer customer) {
        mNavigationFragment.popFragmentAnimated(false);
        DBCompany company = DBCompany.currentCompany();
        boolean requireOtherContact = company != null && company.requireOtherContact;
        boolean isNewCustomer = !customer.isSaved();
        DBCustomer parentCustomerToSave = customer.getParentCustomer();
        if (parentCustomerToSave != null) {
            customer.setParentCustomer(parentCustomerToSave);
        }
        customer.markAsUpdated();
        customer.saveWithoutRelations();
        // Broadcast after the save so receivers reload persisted data.
        IntentBuilder.dataDidChange(DBCustomer.class).broadcast();

        // Example: the company requires another contact and a new top-level customer is saved, so
        // a sub-contact dialog opens with this customer as parent. A saved sub-contact has a
        // parent, so it does not trigger a further dialog.
        if (isNewCustomer && requireOtherContact && !customer.hasParent()) {
            DBCustomer subContact = DBCustomer.createNew();
            subContact.setParentCustomer(customer);

            SubContactEditDialog.show(subContact, mNavigationFragment.getFragmentManager());
        }

        // Reached on every save, including when the sub-contact dialog was just shown.
        if (mEditCustomerDoneListener != null) {
            mEditCustomerDoneListener.onCustomerEditDone(customer);
        }
    }

    /**
     * Receives the customer as converted from the form and saved.
     */
    public interface EditCustomerDoneListener {
        void onCustomerEditDone(DBCustomer effectiveCustomer);
    }
}
