/*
 * Keeps at most one indeterminate, non-cancelable ProgressDialog in a static field. Each show call
 * first dismisses the current dialog, then builds a new one on the activity from
 * ActivityManagerBase.getActivity(). The show methods return null when there is no activity or it
 * is finishing, so callers must allow for a null result.
 */
package com.velmeren.UI.Shared.Components;

import android.app.Activity;
import android.app.ProgressDialog;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * The one blocking progress dialog of the app: showing another replaces it, dismiss closes it.
 */
public final class ICProgressDialog extends ActivityManagerBase {

    private static ProgressDialog sProgressDialog;

    private ICProgressDialog() {
    }

    public static ProgressDialog loading() {
        return loading(R.string.progress_dialog_loading);
    }

    public static ProgressDialog loading(int messageResId) {
        // The title is null, so the loading and processing dialogs show only a message.
        return show(null, LocalizationManager.getString(messageResId));
    }

    public static ProgressDialog processing() {
        return show(null, LocalizationManager.getString(R.string.progress_dialog_processing));
    }

    public static ProgressDialog show(int titleResId, int messageResId) {
        return show(LocalizationManager.getString(titleResId), LocalizationManager.getString(messageResId));
    }

    private static ProgressDialog show(String title, String message) {
        // Dismissing first keeps an earlier dialog from staying on screen after its reference is
        // overwritten.
        dismiss();

        Activity activity = getActivity();
        // A missing or finishing activity has no window to attach a dialog to.
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        sProgressDialog = new ProgressDialog(activity);
        sProgressDialog.setTitle(title);
        sProgressDialog.setMessage(message);
        sProgressDialog.setIndeterminate(true);
        sProgressDialog.setCancelable(false);
        sProgressDialog.show();
        return sProgressDialog;
    }

    public static void dismiss() {
        if (sProgressDialog == null) return;
        try {
            if (sProgressDialog.isShowing()) {
                sProgressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // The dialog's window went away with its activity.
        }
        // The field is cleared even when dismiss threw, so the next show starts fresh.
        sProgressDialog = null;
    }
}
