/*
 * Popup that hosts the shared customer edit form for a sub-contact inside its own navigation
 * stack. show refuses to open and toasts an error when the current user lacks the permission
 * numbered 17. The constructor creates the navigation fragment and the form helper. onViewCreated
 * places the navigation fragment in the container and asks the helper to show the form. The popup
 * dismisses itself when the helper reports the edit as done or canceled.
 */
package com.velmeren.UI.Modules.Customers.Edit;

import android.app.FragmentManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Customer.CustomerEditFormHelper;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class SubContactEditDialog extends PopupFragment implements CustomerEditFormHelper.EditCustomerDoneListener {

    private DBCustomer mSubContact;
    private CustomerEditFormHelper mEditFormHelper;
    private NavigationFragment mNavigationFragment;
    private ICFragment.EventListener mEventListener;

    public static void show(DBCustomer subContact, FragmentManager fragmentManager) {
        if (!DBEmployee.hasPermissionForCurrentUser(17)) {
            ICAlertDialog.toastError(R.string.check_access_edit_customer);
            return;
        }

        SubContactEditDialog dialog = new SubContactEditDialog();
        dialog.setSubContact(subContact);
        dialog.show(fragmentManager, SubContactEditDialog.class.getName());
    }

    /**
     * The helper is built in the constructor, tied to the navigation fragment and to this dialog
     * as its done-listener, so both exist before any view is created.
     */
    public SubContactEditDialog() {
        mNavigationFragment = new NavigationFragment();
        mEditFormHelper = new CustomerEditFormHelper(mNavigationFragment, this);
    }

    public ICFragment.EventListener getEventListener() {
        return mEventListener;
    }

    public void setEventListener(ICFragment.EventListener eventListener) {
        mEventListener = eventListener;
    }

    public void setSubContact(DBCustomer subContact) {
        mSubContact = subContact;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.popup_container, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // saveOnDone is true only for a sub-contact that has not been saved yet; a null or
        // already-saved contact passes false.
        boolean saveOnDone = mSubContact != null && !mSubContact.isSaved();

        // The navigation fragment must be placed in the child container before the helper shows
        // the form through it.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, mNavigationFragment)
                .commit();

        mEditFormHelper.setModelFormType(3);
        mEditFormHelper.setOnEditCanceledAction(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
        // The null argument and saveOnDone are passed through to the helper as they stand.
        mEditFormHelper.showEditFormForCustomer(view.getContext(), mSubContact, null, saveOnDone);
    }

    @Override
    protected boolean setSpecificSize(Window window) {
        // The width is fixed at 550 dp, converted to pixels for the screen density, and the height
        // wraps the content.
        int fixedWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 550.0F, getResources().getDisplayMetrics());
        window.setLayout(fixedWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        return true;
    }

    @Override
    public void onCustomerEditDone(DBCustomer customer) {
        dismiss();
    }
}
