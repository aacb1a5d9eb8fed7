/*
 * Asks for a PIN on a titleless numpad in CARD_NUMBER style, capped at eight digits, and echoes
 * each typed digit as a dot. On Enter, the buffer is looked up among employees that are active and
 * not deleted, and the PIN plus the match or null goes to mResponseCallback. Dismissing calls
 * onDialogClosed once, unless the callback was cleared first. The static helpers build on this:
 * runActionWithPermission lets the user retry until a permitted employee enters their PIN, and
 * authorizeAsEmployee accepts one PIN and compares it with a given employee.
 */
package com.velmeren.UI.Shared.Components.PincodeAuth;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * Asks for an employee's PIN on a numpad. The entered PIN is matched against the active
 * employees; the owner (or null) goes to the response callback. Closing the dialog without an
 * answer tells the callback too.
 */
public class PincodeDialog extends PopupFragment implements NumpadFragment.EventListener {

    public interface PincodeDialogResponseCallback {
        void onPincodeEntered(String pinCode, DBEmployee selectedEmployee);
        void onDialogClosed();
    }

    /**
     * CARD_NUMBER style allows leading zeros, so a PIN such as "0123" keeps all four digits.
     */
    private static final int MAX_PINCODE_LENGTH = 8;

    private final NumpadFragment mNumpadFragment = new NumpadFragment();
    private PincodeDialogResponseCallback mResponseCallback;
    private String mMessage;
    private TextView mPincodeTextView;

    /**
     * Runs the action as the employee when the employee holds the permission; otherwise asks for
     * the PIN of one who does and runs it as that one. A refusal or a closed dialog ends in onError.
     */
    public static void runActionWithPermission(final DBEmployee employee, final int permission,
                                               int promptResId, final int noPermissionResId,
                                               final Callback<DBEmployee> callback,
                                               FragmentManager fragmentManager) {
        // An employee who already holds the permission runs the action without seeing the dialog.
        if (employee != null && employee.hasPermission(permission)) {
            callback.onSuccess(employee);
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        // Refuses at once when the current company has PIN codes turned off or there is no
        // fragment manager. A null company does not block the dialog.
        if ((company != null && !company.enablePinCode) || fragmentManager == null) {
            ICAlertDialog.toastError(noPermissionResId);
            callback.onError(new Exception(LocalizationManager.getString(noPermissionResId)));
            return;
        }

        final PincodeDialog dialog = new PincodeDialog();
        dialog.show(fragmentManager, LocalizationManager.getString(promptResId), new PincodeDialogResponseCallback() {
            @Override
            public void onPincodeEntered(String pinCode, DBEmployee selectedEmployee) {
                if (selectedEmployee == null) {
                    ICAlertDialog.toastError(R.string.pincode_verification_failed_invalid_employee);
                    // A wrong PIN keeps the dialog open and clears the entry for another try.
                    dialog.resetPincode();
                    return;
                }
                if (!selectedEmployee.hasPermission(permission)) {
                    ICAlertDialog.toastError(noPermissionResId);
                    dialog.resetPincode();
                    return;
                }
                // Clearing the callback before dismissing stops onDismiss from calling
                // onDialogClosed, which would report onError right after onSuccess.
                dialog.setPincodeDialogResponseCallback(null);
                dialog.dismiss();
                callback.onSuccess(selectedEmployee);
            }

            @Override
            public void onDialogClosed() {
                // Reached when the dialog closes without a permitted PIN, for example through a
                // touch outside it.
                callback.onError(new Exception(LocalizationManager.getString(noPermissionResId)));
            }
        });
    }

    /**
     * Asks the given employee for their own PIN: onSuccess when it matches, onFailed when another
     * PIN was entered, onCancel when the dialog was closed.
     */
    public static void authorizeAsEmployee(final DBEmployee employee, int messageResId,
                                           final Runnable onSuccess, final Runnable onFailed,
                                           final Runnable onCancel) {
        Activity activity = ActivityManagerBase.getActivity();
        // Without an activity to show the dialog on, the request counts as cancelled.
        if (activity == null) {
            if (onCancel != null) onCancel.run();
            return;
        }

        final PincodeDialog dialog = new PincodeDialog();
        dialog.show(activity.getFragmentManager(), LocalizationManager.getString(messageResId), new PincodeDialogResponseCallback() {
            @Override
            public void onPincodeEntered(String pinCode, DBEmployee selectedEmployee) {
                // Any entered PIN closes this dialog, and the callback is cleared first so closing
                // is not also reported as a cancel.
                dialog.setPincodeDialogResponseCallback(null);
                dialog.dismiss();
                // Compares ids, and a missing employee or id on either side counts as a mismatch,
                // so onFailed runs.
                boolean matches = selectedEmployee != null && employee != null && selectedEmployee.id != null
                        && selectedEmployee.id.equals(employee.id);
                Runnable action = matches ? onSuccess : onFailed;
                if (action != null) action.run();
            }

            @Override
            public void onDialogClosed() {
                if (onCancel != null) onCancel.run();
            }
        });
    }

    private static DBEmployee findEmployee(String pinCode) {
        // An empty PIN never reaches the database and yields no employee.
        if (TextUtils.isEmpty(pinCode)) return null;
        // The PIN is passed as a bound argument to the query. Only active, not-deleted employees
        // can match.
        return new Select().from(DBEmployee.class)
                .where("isDeleted = 0 AND isActive = 1 AND pinCode = ?", pinCode)
                .executeSingle();
    }

    /**
     * Stores the message and callback before showing, because onCreateView reads mMessage when the
     * view is built.
     */
    public void show(FragmentManager fragmentManager, String message, PincodeDialogResponseCallback callback) {
        mMessage = message;
        mResponseCallback = callback;
        show(fragmentManager, PincodeDialog.class.getName());
    }

    public void setPincodeDialogResponseCallback(PincodeDialogResponseCallback callback) {
        mResponseCallback = callback;
    }

    public void resetPincode() {
        // setValueStringBuffer does not notify listeners, so the dots are redrawn explicitly.
        mNumpadFragment.setValueStringBuffer("");
        invalidatePincode();
    }

    @Override
    protected boolean hasTitle() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pincode, container, false);
        ((TextView) view.findViewById(R.id.pincode_message_text_view)).setText(mMessage);
        mPincodeTextView = (TextView) view.findViewById(R.id.pincode_text_view);

        // CARD_NUMBER sets the fraction length to 0 and lets zero be typed first, so the buffer
        // holds the PIN exactly as entered.
        mNumpadFragment.setStyle(NumpadFragment.Style.CARD_NUMBER);
        mNumpadFragment.setShowPlusMinusButton(false);
        mNumpadFragment.setValueMaxLength(MAX_PINCODE_LENGTH);
        // Empties the buffer whenever the view is rebuilt, because the numpad instance outlives
        // its view.
        mNumpadFragment.setValueStringBuffer("");
        mNumpadFragment.setListener(this);
        getChildFragmentManager().beginTransaction().replace(R.id.numpad_container, mNumpadFragment).commit();
        return view;
    }

    private void invalidatePincode() {
        if (mPincodeTextView == null) return;
        int length = mNumpadFragment.getValueStringBuffer().length();
        StringBuilder dots = new StringBuilder();
        for (int index = 0; index < length; index++) {
            // One dot per digit, so the length of the PIN shows but not its digits.
            dots.append('\u25CF');
        }
        mPincodeTextView.setText(dots);
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment numpadFragment, Number value) {
        invalidatePincode();
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment numpadFragment) {
        String pinCode = numpadFragment.getValueStringBuffer();
        if (mResponseCallback != null) {
            // The database lookup runs on each Enter, and the callback decides whether to dismiss
            // or retry.
            mResponseCallback.onPincodeEntered(pinCode, findEmployee(pinCode));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mResponseCallback != null) {
            PincodeDialogResponseCallback callback = mResponseCallback;
            // Cleared before the call, so a second dismiss cannot report the close twice.
            mResponseCallback = null;
            callback.onDialogClosed();
        }
    }
}
