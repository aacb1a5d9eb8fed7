/*
 * Shared base of every settings page. It links the layout's form to FormFragment, decides
 * read-only state from an editing permission, and adds a save button to the navigation bar when
 * none is set. Subclasses override onSave, call super first, and return false when validation
 * fails. They may also override the permission and message ids, which default to 0.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormFragment;

/**
 * A settings page: its form (id form) is read only for users without the page's editing permission,
 * and its navigation bar's done button saves it unless the page that opens it sets its own.
 */
public class SettingsSubPageFragment extends FormFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        View form = view.findViewById(R.id.form);
        // Layouts without a Form under R.id.form, such as a code-built list, leave the form unset,
        // and invalidateView then returns early.
        if (form instanceof Form) {
            setForm((Form) form);
        }

        // setForm runs before the base call, so the form is in place for FormFragment's setup and
        // for subclass code that runs after super.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A right button set before this point is kept, so only pages without one get the default
        // save button.
        if (getNavigationItem().getRightButton() == null) {
            Button saveButton = new Button(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
            saveButton.setText(R.string.save);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read-only pages never save. The keyboard is hidden and the toast shown only
                    // when onSave returns true.
                    if (!isReadOnly() && onSave()) {
                        hideKeyboard();
                        ICAlertDialog.toastMessage(R.string.save);
                    }
                }
            });
            getNavigationItem().setRightButton(saveButton);
        }
    }

    protected void invalidateView() {
        Form form = getForm();
        if (form == null) {
            return;
        }

        boolean readOnly = isReadOnly();
        form.setReadOnly(readOnly);
        // The read-only message is set only when a message id other than 0 is given. Without one
        // the form is still read-only but shows no message.
        if (readOnly && getReadOnlyMessageId() != 0) {
            form.setReadOnlyMessage(getReadOnlyMessageId());
        }
    }

    protected boolean isReadOnly() {
        int permissionId = getEditingAccessPermissionId();
        // A permission id of 0 means no permission is needed, so the page is never read-only. For
        // any other id, the page is read-only when the current user lacks that permission.
        return permissionId != 0 && !DBEmployee.hasPermissionForCurrentUser(permissionId);
    }

    protected int getEditingAccessPermissionId() {
        return 0;
    }

    protected int getReadOnlyMessageId() {
        return 0;
    }

    protected boolean onSave() {
        // Returns false when any form item's value fails validation; subclasses build their saving
        // on this result.
        return validateItemValues();
    }
}
