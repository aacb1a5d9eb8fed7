/*
 * Binds a Form to the fragment, either through setForm or in onViewCreated when the root view
 * itself is a Form. Binding re-collects the form's items and makes the fragment the form's
 * listener; the four event callbacks are empty hooks for subclasses. After the view is created,
 * the first shown editable item is focused unless a subclass returns false from
 * shouldSetFocusOnForm.
 */
package com.velmeren.UI.Shared.Forms;

import android.os.Bundle;
import android.view.View;

import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * A fragment showing a form: it listens to the form's items and validates them.
 */
public class FormFragment extends ICFragment implements FormItem.EventListener {

    protected Form mForm;

    public Form getForm() {
        return mForm;
    }

    public void setForm(Form form) {
        mForm = form;
        if (form != null) {
            // Items are collected before the listener is set, so events from every current item
            // reach this fragment.
            form.invalidateItems();
            form.setListener(this);
        }
    }

    protected boolean shouldSetFocusOnForm() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A form set earlier through setForm takes precedence over the root view.
        if (mForm == null && view instanceof Form) {
            setForm((Form) view);
        }
        if (mForm != null && shouldSetFocusOnForm()) {
            mForm.setFocus(getActivity());
        }
    }

    public boolean validateItemValues() {
        return validateItemValues(true);
    }

    public boolean validateItemValues(boolean showErrors) {
        // With no form bound there is nothing to check, so the result is true.
        return mForm == null || mForm.validateItemValues(showErrors);
    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object data) {
    }

    @Override
    public void onFormItemStartEditing(FormItem formItem) {
    }

    @Override
    public void onFormItemEndEditing(FormItem formItem) {
    }

    @Override
    public void onFormItemVisibilityChanged(FormItem formItem, boolean isVisible) {
    }
}
