/*
 * Checks the e-mail field against the platform's e-mail pattern and, if it matches, hides the
 * keyboard and tells the listener the form was submitted; the entered value is neither passed on
 * nor stored here.
 */
package com.velmeren.UI.Login;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * Takes the new merchant's contacts before the help page tells what comes next.
 */
public class SignUpFragment extends ICFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onSubmitButtonPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);

        final EditText emailEditText = (EditText) view.findViewById(R.id.sign_up_email_edit_text);
        view.findViewById(R.id.sign_up_submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text must match Patterns.EMAIL_ADDRESS; otherwise a toast is shown,
                // the keyboard stays open and the listener is not called.
                if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString().trim()).matches()) {
                    ICAlertDialog.toastError(R.string.email_format_incorrect);
                    return;
                }
                hideKeyboard();
                if (getListener() != null) {
                    getListener().onSubmitButtonPressed();
                }
            }
        });

        return view;
    }

    @Override
    public EventListener getListener() {
        // The cast requires the host's listener to implement this fragment's EventListener.
        return (EventListener) super.getListener();
    }
}
