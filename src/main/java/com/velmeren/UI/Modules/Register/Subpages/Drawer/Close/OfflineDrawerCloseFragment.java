/*
 * Closes the cash drawer locally, without a network round trip. A background AsyncTask looks up
 * the active register, generates its close report and saves it, then hands any exception back on
 * the main thread. The fragment's callback resets the waiting state and reloads the operation form
 * on success, or ends the operation and shows an error dialog on failure. mCloseDrawerTask is
 * non-null only while a task runs, which keeps a second task from starting.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.Close;

import android.os.AsyncTask;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerOperationFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

public class OfflineDrawerCloseFragment extends DrawerCloseFragment {
    /**
     * Static so the task holds no reference to the fragment; results travel back only through the
     * callback.
     */
    private static class OfflineCloseDrawerTask extends AsyncTask<Void, Void, Exception> {
        private final Callback<Void> mCallback;

        private OfflineCloseDrawerTask(Callback<Void> callback) {
            mCallback = callback;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            // Errors are returned as the task result rather than thrown, so onPostExecute can
            // route them to the callback on the main thread.
            try {
                generateOfflineDrawerReport();
            } catch (Exception exception) {
                return exception;
            }

            return null;
        }

        private void generateOfflineDrawerReport() throws Exception {
            DBCashRegister register = DBCashRegister.getActiveCashRegister();
            // With no active register there is nothing to close, so a localized error is thrown
            // and reaches onError as its message.
            if (register == null) {
                LogManager.log("GENERATE Z REPORT ERROR: NO OPEN CASH REGISTER FOUND");
                throw new Exception(LocalizationManager.getString(R.string.cash_register_not_found_error));
            }
            // The steps run in a fixed order: the register leaves the cache, its close report is
            // generated, and then it is saved without its relations.
            register.removeFromCache();
            register.generateCloseDrawerReport();
            register.saveWithoutRelations();
        }

        @Override
        protected void onPostExecute(Exception exception) {
            if (exception == null) {
                mCallback.onSuccess(null);
            } else {
                mCallback.onError(exception);
            }
        }
    }

    private OfflineCloseDrawerTask mCloseDrawerTask;

    public OfflineDrawerCloseFragment() {
        // The inherited prepared flag starts out true, so this fragment begins with no
        // data-preparation step of its own.
        mIsReportDataPrepared = true;
    }

    @Override
    protected void onReportDataPrepared() {
        generateReport();
    }

    private void generateReport() {
        // The waiting state is set before the running-task check, so a repeated call still shows
        // the loading message while the first task is in progress.
        setState(DrawerOperationFragment.State.Waiting);
        setLoadingMessage(R.string.cash_register_calculating_totals);

        if (mCloseDrawerTask != null)
            return;

        mCloseDrawerTask = new OfflineCloseDrawerTask(new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                super.onSuccess(result);
                // Clearing the reference lets a later call start a new task.
                mCloseDrawerTask = null;
                setState(State.Default);
                // The form is given no register and then reloaded once the drawer has been closed.
                getOperationFormFragment().setCashRegister(null);
                getOperationFormFragment().reloadData();
            }

            @Override
            public void onError(Exception exception) {
                super.onError(exception);
                mCloseDrawerTask = null;
                setState(State.Default);
                notifyListenerAboutFinish(false);
                // The exception message is put into the localized format when there is one;
                // otherwise a generic failure message is shown.
                if (exception != null) {
                    ICAlertDialog.error(String.format(LocalizationManager.getString(R.string.error_z_report_generation_failed_format), exception.getMessage()));
                }
                else {
                    ICAlertDialog.error(R.string.error_z_report_generation_failed);
                }
            }
        });

        mCloseDrawerTask.execute();
    }
}
