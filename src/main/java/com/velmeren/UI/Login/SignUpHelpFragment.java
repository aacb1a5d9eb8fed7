/*
 * Inflates the help layout and reports a press on its done button to the listener as the end of
 * sign-up.
 */
package com.velmeren.UI.Login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * Tells the new merchant what comes after signing up and leads back to the login.
 */
public class SignUpHelpFragment extends ICFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onSignUpCompleted();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up_help, container, false);

        // With no listener attached, the press does nothing.
        view.findViewById(R.id.sign_up_help_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onSignUpCompleted();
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
