/*
 * Hosts a BackOfficeFragment in a fullscreen dialog with back and forward buttons that call the
 * fragment's history navigation. Each button is shown only while the fragment can go that way,
 * rechecked after every page load and once at setup.
 */
package com.velmeren.UI.Modules.BackOffice;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.R;

public class BackOfficeDialog extends FullscreenDialogModule.DialogFragment implements BackOfficeFragment.EventListener {
    private Button mBackButton;
    private Button mForwardButton;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final BackOfficeFragment backOfficeFragment = (BackOfficeFragment)getModuleFragment();
        // Returning here leaves both button fields null, so later onWebPageDidLoad calls change
        // nothing.
        if (backOfficeFragment == null) {
            return;
        }
        backOfficeFragment.setListener(this);

        mBackButton = (Button)view.findViewById(R.id.backButton);
        mForwardButton = (Button)view.findViewById(R.id.forwardButton);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backOfficeFragment.goBack();
            }
        });

        mForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backOfficeFragment.goForward();
            }
        });

        // Sets the first button visibility before any page load event arrives; the url argument is
        // unused.
        onWebPageDidLoad(backOfficeFragment, null);
    }

    @Override
    public int getResource() {
        return R.layout.fragment_backoffice_dialog;
    }

    @Override
    public void onWebPageWillLoad(BackOfficeFragment fragment, String url) {
    }

    @Override
    public void onWebPageDidLoad(BackOfficeFragment fragment, String url) {
        // The null checks cover page-load callbacks that arrive before onViewCreated has found the
        // buttons.
        if (mBackButton != null) {
            mBackButton.setVisibility(fragment.canGoBack() ? View.VISIBLE : View.GONE);
        }

        if (mForwardButton != null) {
            mForwardButton.setVisibility(fragment.canGoForward() ? View.VISIBLE : View.GONE);
        }
    }
}
