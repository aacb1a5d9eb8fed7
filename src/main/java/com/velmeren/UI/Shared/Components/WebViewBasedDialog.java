/*
 * Full-screen dialog for a module page that routes the back key into a web page's history. On a
 * back key release, if the module fragment is a WebViewBasedModuleDetailFragment that can go back,
 * it goes back one page and consumes the key. Otherwise it returns false, leaving the key to the
 * dialog's default handling.
 */
package com.velmeren.UI.Shared.Components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.UI.Modules.ModuleDetailFragment;

/**
 * The full-screen dialog of a web page module: the back key goes back in the page's history and
 * closes the dialog only at its first page.
 */
public class WebViewBasedDialog extends FullscreenDialogModule.DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Presses and other keys are left unhandled, so each back tap moves back at most
                // one page.
                if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }
                ModuleDetailFragment moduleFragment = getModuleFragment();
                if (!(moduleFragment instanceof WebViewBasedModuleDetailFragment)
                        || !((WebViewBasedModuleDetailFragment) moduleFragment).canGoBack()) {
                    return false;
                }
                ((WebViewBasedModuleDetailFragment) moduleFragment).goBack();
                return true;
            }
        });
        return dialog;
    }
}
