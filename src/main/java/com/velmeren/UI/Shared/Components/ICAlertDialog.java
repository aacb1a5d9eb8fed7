/*
 * Static helpers that show toasts, alert dialogs, input prompts and a tooltip on the activity
 * supplied by ActivityManagerBase. Most dialog methods are thin overloads: they turn string
 * resource ids into text and pass everything on to the nine-argument alert. That method builds the
 * dialog in getAlertBuilder, then shows and styles it in showAlert. When no activity is available,
 * alerts fall back to an error toast and return null. A few composed flows sit on top: an
 * unsaved-form warning, a time zone warning whose actions require a manager pincode, and a dialog
 * that confirms a customer's email or phone.
 */
package com.velmeren.UI.Shared.Components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.TimeZoneInfo;
import com.toastfix.toastcompatwrapper.ToastHandler;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.TimeZone;

public final class ICAlertDialog extends ActivityManagerBase {

    /**
     * Shows the exception's message when it has one, otherwise the localized unknown-error text. A
     * null exception logs only that text, a non-null one logs the exception itself, and in every
     * case the chosen text is toasted.
     */
    public static void reportException(Exception exception) {
        String errorMessage = LocalizationManager.getString(R.string.error_unknown);
        if (exception == null) {
            LogManager.log(errorMessage);
        } else {
            LogManager.log(exception);
            if (!TextUtils.isEmpty(exception.getMessage())) {
                errorMessage = exception.getMessage();
            }
        }
        toastError(errorMessage);
    }

    //region Toast error
    public static void toastError(int stringResId) {
        toastError(LocalizationManager.getString(stringResId));
    }

    /**
     * The text is logged even when it cannot be shown. The long toast uses the application context
     * through ToastHandler, but it appears only while an activity exists.
     */
    public static void toastError(String text) {
        LogManager.log("Toast error shown: %s", text);
        if (getActivity() == null) {
            return;
        }

        ToastHandler.showToast(getApplicationContext(), text, Toast.LENGTH_LONG);
    }
    //endregion

    //region Toast message
    public static void toastMessage(int stringResId) {
        toastMessage(LocalizationManager.getString(stringResId));
    }

    public static void toastMessage(String text) {
        toastMessage(text, Gravity.BOTTOM);
    }

    /**
     * Short toast placed by gravity with zero x and y offsets. It is dropped silently when there
     * is no activity and, unlike toastError, it is not logged.
     */
    public static void toastMessage(String text, int gravity) {
        if (getActivity() == null) {
            return;
        }

        Toast toast = ToastHandler.getToastInstance(getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
    //endregion

    //region Standard alerts
    public static AlertDialog notify(String title, String message) {
        // Has a single OK button with no listener; because these dialogs are not cancelable, OK is
        // the only way to close it.
        return alert(title, message, R.string.app_general_ok, null, null, null, null, null);
    }

    public static AlertDialog success(String message) {
        return success(message, R.string.app_general_ok);
    }

    public static AlertDialog success(int messageResId) {
        return success(LocalizationManager.getString(messageResId));
    }

    public static AlertDialog success(String message, int buttonResId) {
        return alert(LocalizationManager.getString(R.string.app_general_success),
                message,
                buttonResId,
                null, null,
                null, null, null);
    }

    public static AlertDialog error(int messageResId) {
        return error(LocalizationManager.getString(messageResId));
    }

    public static AlertDialog error(String message) {
        return error(LocalizationManager.getString(R.string.app_general_error), message);
    }

    public static AlertDialog error(String title, String message) {
        return alert(title, message, R.string.app_general_dismiss, null, null, null, null, null);
    }

    public static AlertDialog warning(String warningMessage) {
        return alert(LocalizationManager.getString(R.string.app_general_warning),
                warningMessage,
                R.string.app_general_ok,
                null, null,
                null, null, null);
    }

    public static AlertDialog warning(int messageResId) {
        return warning(LocalizationManager.getString(messageResId));
    }

    public static AlertDialog warning(String message, DialogInterface.OnClickListener positiveButtonListener) {
        return alert(LocalizationManager.getString(R.string.app_general_warning),
                message,
                R.string.app_general_ok,
                null, null,
                positiveButtonListener, null, null);
    }

    /**
     * positiveButtonTitleResId is unboxed when it is passed to confirm's int parameter, so it must
     * not be null.
     */
    public static AlertDialog warning(int messageResId,
                                      Integer positiveButtonTitleResId,
                                      DialogInterface.OnClickListener positiveButtonListener) {
        return confirm(R.string.app_general_warning,
                messageResId,
                R.string.app_general_dismiss,
                positiveButtonTitleResId,
                null,
                positiveButtonListener);
    }

    /**
     * A null messageResId produces a dialog with a title and buttons but no message line.
     */
    public static AlertDialog confirm(int titleResId,
                                      Integer messageResId,
                                      int negativeButtonTitleResId,
                                      int positiveButtonTitleResId,
                                      DialogInterface.OnClickListener negativeButtonListener,
                                      DialogInterface.OnClickListener positiveButtonListener) {
        return confirm(LocalizationManager.getString(titleResId),
                messageResId == null ? null : LocalizationManager.getString(messageResId),
                negativeButtonTitleResId,
                positiveButtonTitleResId,
                negativeButtonListener,
                positiveButtonListener);
    }

    public static AlertDialog confirm(String title, String message,
                                      int negativeButtonTitleResId, int positiveButtonTitleResId,
                                      DialogInterface.OnClickListener negativeButtonListener,
                                      DialogInterface.OnClickListener positiveButtonListener) {
        return confirm(title,
                message,
                negativeButtonTitleResId,
                positiveButtonTitleResId,
                null,
                negativeButtonListener,
                positiveButtonListener,
                null);
    }

    public static AlertDialog confirm(String title, String message,
                                      Integer negativeButtonTitleResId,
                                      Integer positiveButtonTitleResId,
                                      Integer neutralButtonTitleResId,
                                      DialogInterface.OnClickListener negativeButtonListener,
                                      DialogInterface.OnClickListener positiveButtonListener,
                                      DialogInterface.OnClickListener neutralButtonListener) {
        return alert(title,
                message,
                negativeButtonTitleResId,
                positiveButtonTitleResId,
                neutralButtonTitleResId,
                negativeButtonListener,
                positiveButtonListener,
                neutralButtonListener);
    }

    public interface PromptValueEnteredListener {
        void onPromptValueEntered(String value, int which);
    }

    public static AlertDialog prompt(int messageResId, int inputType, final PromptValueEnteredListener listener) {
        return prompt(LocalizationManager.getString(messageResId), inputType, listener);
    }

    /**
     * The message becomes the initial text of the input field, not a dialog message, and the
     * dialog gets no title.
     */
    public static AlertDialog prompt(String message, int inputType, final PromptValueEnteredListener listener) {
        return prompt(message, null, inputType, listener);
    }

    public static AlertDialog prompt(String title, String message, int inputType, final PromptValueEnteredListener listener) {
        Activity activity = getActivity();
        if (activity == null) {
            LogManager.log("Failed to show prompt: %s", message);
            return null;
        }

        final EditText input = new EditText(activity);
        // The phone raw type is set first and then replaced by setInputType with the caller's
        // type.
        input.setRawInputType(InputType.TYPE_CLASS_PHONE);
        input.setInputType(inputType);
        input.setText(message == null ? "" : message);
        // Selecting all on focus lets the user's typing replace the prefilled value.
        input.setSelectAllOnFocus(true);
        return prompt(title, input, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                // The listener call is posted to this thread's Handler, so it runs after the click
                // handling has returned and reads the field's text at that moment. Only the Done
                // button has a listener, so which is always the positive button constant.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPromptValueEntered(input.getText().toString(), which);
                        }
                    }
                });
            }
        });
    }

    /**
     * Wraps inputView in a LinearLayout and shows it with two buttons: Cancel has no listener and
     * only closes, Done runs listener. Without an activity, no dialog is built and null is
     * returned.
     */
    public static AlertDialog prompt(String title, View inputView, final DialogInterface.OnClickListener listener) {

        Context context = inputView.getContext();

        LinearLayout container = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // getDimension returns pixels and the cast truncates, so 16.5 px becomes a margin of 16 on
        // every side.
        int margin = (int)context.getResources().getDimension(R.dimen.ic_forms_form_padding);
        params.setMargins(margin, margin, margin, margin);
        inputView.setLayoutParams(params);
        container.addView(inputView);

        return showAlert(getAlertBuilder(
                title,
                null,
                container,
                R.string.app_general_cancel,
                R.string.app_general_done,
                null,
                null,
                listener,
                null));
    }

    /**
     * Resource-id form of alert: the title and message are looked up first, and a null id leaves
     * that element out.
     */
    public static AlertDialog alert(int titleResId,
                                    Integer messageResId,
                                    Integer negativeButtonTitleResId,
                                    Integer positiveButtonTitleResId,
                                    Integer neutralButtonTitleResId,
                                    DialogInterface.OnClickListener negativeButtonListener,
                                    DialogInterface.OnClickListener positiveButtonListener,
                                    DialogInterface.OnClickListener neutralButtonListener) {
        return alert(LocalizationManager.getString(titleResId),
                messageResId == null ? null : LocalizationManager.getString(messageResId),
                negativeButtonTitleResId,
                positiveButtonTitleResId,
                neutralButtonTitleResId,
                negativeButtonListener,
                positiveButtonListener,
                neutralButtonListener);
    }

    public static AlertDialog alert(String title,
                                    String message,
                                    Integer negativeButtonTitleResId,
                                    Integer positiveButtonTitleResId,
                                    Integer neutralButtonTitleResId,
                                    DialogInterface.OnClickListener negativeButtonListener,
                                    DialogInterface.OnClickListener positiveButtonListener,
                                    DialogInterface.OnClickListener neutralButtonListener) {
        return alert(title,
                message,
                null,
                negativeButtonTitleResId,
                positiveButtonTitleResId,
                neutralButtonTitleResId,
                negativeButtonListener,
                positiveButtonListener,
                neutralButtonListener);
    }

    public static AlertDialog alert(String title,
                                    String message,
                                    View view,
                                    Integer negativeButtonTitleResId,
                                    Integer positiveButtonTitleResId,
                                    Integer neutralButtonTitleResId,
                                    DialogInterface.OnClickListener negativeButtonListener,
                                    DialogInterface.OnClickListener positiveButtonListener,
                                    DialogInterface.OnClickListener neutralButtonListener) {
        // Each non-null button id is turned into localized text; a null id keeps that button out
        // of the dialog.
        return alert(title, message, view,
                negativeButtonTitleResId == null ? null : LocalizationManager.getString(negativeButtonTitleResId),
                positiveButtonTitleResId == null ? null : LocalizationManager.getString(positiveButtonTitleResId),
                neutralButtonTitleResId == null ? null : LocalizationManager.getString(neutralButtonTitleResId),
                negativeButtonListener,
                positiveButtonListener,
                neutralButtonListener);
    }

    public static AlertDialog alert(String title,
                                    String message,
                                    View view,
                                    String negativeButtonTitle,
                                    String positiveButtonTitle,
                                    String neutralButtonTitle,
                                    DialogInterface.OnClickListener negativeButtonListener,
                                    DialogInterface.OnClickListener positiveButtonListener,
                                    DialogInterface.OnClickListener neutralButtonListener) {
        return showAlert(getAlertBuilder(
                title,
                message,
                view,
                negativeButtonTitle,
                positiveButtonTitle,
                neutralButtonTitle,
                negativeButtonListener,
                positiveButtonListener,
                neutralButtonListener));
    }

    /**
     * A null builder means there was no activity, and the error toast was already shown, so null
     * is returned and nothing is styled.
     */
    private static AlertDialog showAlert(AlertDialog.Builder alertBuilder) {
        if (alertBuilder == null) return null;

        AlertDialog alertDialog = alertBuilder.show();

        // Color the title of error and warning alerts
        TextView alertTitle = (TextView) alertDialog.findViewById(
                alertDialog.getContext().getResources().getIdentifier(
                        "android:id/alertTitle", null, null));

        // Large message text needs the kitchenDisplay app config. When the title view is found,
        // the title must also be an error or a warning, so a success alert on a kitchen display
        // keeps its normal size.
        boolean isKitchenDisplay = Settings.isAppConfig("kitchenDisplay");
        if (alertTitle != null && alertTitle.getText() != null) {
            String titleText = alertTitle.getText().toString().toLowerCase();

            String errorText = LocalizationManager.getString(R.string.app_general_error).toLowerCase();
            String warningText = LocalizationManager.getString(R.string.app_general_warning).toLowerCase();
            String validationFailedText = LocalizationManager.getString(R.string.app_general_validation_failed).toLowerCase();
            String actionRequiredText = LocalizationManager.getString(R.string.app_general_action_required).toLowerCase();

            // Titles are matched as case-insensitive substrings of the localized words, so "Error"
            // or "Validation failed: name" counts as an error. A title that matches both groups
            // ends in the attention color, because the warning color is set last.
            boolean isError = titleText.contains(errorText) || titleText.contains(validationFailedText);
            boolean isWarning = titleText.contains(warningText) || titleText.contains(actionRequiredText);

            isKitchenDisplay &= isError || isWarning;

            if (isError) {
                alertTitle.setTextColor(Color.RED);
            }

            if (isWarning) {
                alertTitle.setTextColor(ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_secondary_attention_color));
            }
        }

        TextView message = (TextView) alertDialog.findViewById(android.R.id.message);
        if (message != null) {
            if (isKitchenDisplay) {
                // setTextSize with one argument uses scaled sp units.
                message.setTextSize(25);
            }

            // Move focus to the message
            message.setFocusable(true);
            message.setFocusableInTouchMode(true);
            message.requestFocus();
        }

        Window window = alertDialog.getWindow();
        if (window != null) {
            ICDevice.showDeviceBars(window.getDecorView());
        }

        return alertDialog;
    }

    private static AlertDialog.Builder getAlertBuilder(String title,
                                                       String message,
                                                       View view,
                                                       Integer negativeButtonTitleResId,
                                                       Integer positiveButtonTitleResId,
                                                       Integer neutralButtonTitleResId,
                                                       DialogInterface.OnClickListener negativeButtonListener,
                                                       DialogInterface.OnClickListener positiveButtonListener,
                                                       DialogInterface.OnClickListener neutralButtonListener) {
        return getAlertBuilder(title,
                message,
                view,
                negativeButtonTitleResId == null ? null : LocalizationManager.getString(negativeButtonTitleResId),
                positiveButtonTitleResId == null ? null : LocalizationManager.getString(positiveButtonTitleResId),
                neutralButtonTitleResId == null ? null : LocalizationManager.getString(neutralButtonTitleResId),
                negativeButtonListener,
                positiveButtonListener,
                neutralButtonListener);
    }

    private static AlertDialog.Builder getAlertBuilder(String title,
                                                       String message,
                                                       View view,
                                                       String negativeButtonTitle,
                                                       String positiveButtonTitle,
                                                       String neutralButtonTitle,
                                                       DialogInterface.OnClickListener negativeButtonListener,
                                                       DialogInterface.OnClickListener positiveButtonListener,
                                                       DialogInterface.OnClickListener neutralButtonListener) {
        // Logs the message, or the title when the message is empty or null.
        LogManager.log("Alert dialog is shown: %s", !TextUtils.isEmpty(message) ? message : title);
        Activity activity = getActivity();
        // Without an activity no dialog is built. The text goes to toastError, prefixed by
        // "title:" and a new line when a title exists, and null is returned to every caller up the
        // chain.
        if (activity == null) {
            if (!TextUtils.isEmpty(title)) {
                message = String.format("%s:\n%s", title, message);
            }
            toastError(message);
            return null;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setCancelable(false);

        if (message != null) {
            dialogBuilder = dialogBuilder.setMessage(message);
        }

        if (view != null) {
            dialogBuilder = dialogBuilder.setView(view);
        }

        // The slots cross over. The title passed as negative goes into the dialog's neutral slot,
        // and the title passed as neutral goes into its negative slot, each keeping its own
        // listener. The positive pair stays in the positive slot.
        if (negativeButtonTitle != null) {
            dialogBuilder = dialogBuilder.setNeutralButton(negativeButtonTitle, negativeButtonListener);
        }

        if (positiveButtonTitle != null) {
            dialogBuilder = dialogBuilder.setPositiveButton(positiveButtonTitle, positiveButtonListener);
        }

        if (neutralButtonTitle != null) {
            dialogBuilder = dialogBuilder.setNegativeButton(neutralButtonTitle, neutralButtonListener);
        }

        return dialogBuilder;
    }

    /**
     * Resolves to the nine-argument Integer alert. OK is the positive title and uses
     * cancelListener, which only dismisses. When action is non-null, "proceed anyway" is passed as
     * the neutral title, so it lands in the negative slot, runs the action and then dismisses.
     * With a null action, only OK is shown.
     */
    public static void showSaveFormWarning(final Runnable action) {
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (action != null) action.run();
                dialog.dismiss();
            }
        };

        alert(LocalizationManager.getString(R.string.app_general_error),
                LocalizationManager.getString(R.string.save_form_dialog_message),
                null, null, R.string.app_general_ok,
                action != null ? R.string.proceed_action_anyway : null,
                null, cancelListener,
                action != null ? positiveListener : null);
    }

    /**
     * Returns null without an activity. "Remind me later" has no listener and sits in the neutral
     * slot, so it just closes. "Update now" and "ignore" each dismiss and then ask PincodeDialog
     * for permission for the current user, passing 349 as it stands. Once permission is granted,
     * "ignore" stores IGNORE_WRONG_TIME_ZONE_WARNING as true.
     */
    public static AlertDialog showTimeZoneWarning(final TimeZone timeZone,
                                                  DialogInterface.OnDismissListener onDismissListener) {
        Activity activity = getActivity();
        if (activity == null) return null;

        // Captured when the dialog is built, so the permission request names the user who was
        // current then, not the user current at the time of the click.
        final DBEmployee currentUser = DBEmployee.getCurrentUser();
        DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Re-checked at click time; if there is no activity by then, the click does
                // nothing more.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                dialog.dismiss();

                PincodeDialog.runActionWithPermission(
                        currentUser,
                        349,
                        R.string.enter_managers_pincode_to_change_device_settings,
                        R.string.user_has_no_permissions_to_change_device_settings,
                        new Callback<DBEmployee>() {
                            @Override
                            public void onSuccess(DBEmployee employee) {
                                Settings.putBool("IGNORE_WRONG_TIME_ZONE_WARNING", true);
                            }
                        },
                        activity.getFragmentManager());
            }
        };

        DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                dialog.dismiss();

                PincodeDialog.runActionWithPermission(
                        currentUser,
                        349,
                        R.string.enter_managers_pincode_to_change_device_settings,
                        R.string.user_has_no_permissions_to_change_device_settings,
                        new Callback<DBEmployee>() {
                            @Override
                            public void onSuccess(DBEmployee employee) {
                                // After permission is granted, the device time zone change is
                                // attempted. On success with a non-null zone, its id is toasted;
                                // any error opens the system time settings instead.
                                LocalizationManager.setDeviceTimeZoneWithPermission(timeZone, new Callback<TimeZone>() {
                                    @Override
                                    public void onSuccess(TimeZone timeZone) {
                                        if (timeZone == null) {
                                            return;
                                        }

                                        toastMessage(LocalizationManager.getString(R.string.time_zone_update_success_format, timeZone.getID()));
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        LocalizationManager.showSystemTimeSettings();
                                    }
                                });
                            }
                        },
                        activity.getFragmentManager());
            }
        };

        AlertDialog alert = alert(
                LocalizationManager.getString(R.string.time_zone_warning_title),
                LocalizationManager.getString(R.string.time_zone_warning_message_back_office,
                        TimeZoneInfo.getFormattedTimeZoneName(timeZone),
                        LocalizationManager.getCurrentTimeZoneInfo()),
                R.string.remind_me_later,
                R.string.update_time_zone_now,
                R.string.app_general_ignore,
                null,
                positiveButtonListener,
                negativeButtonListener);
        // The caller's dismiss listener is attached after the dialog is shown, so it fires on
        // dismissal by any of the three buttons.
        alert.setOnDismissListener(onDismissListener);
        return alert;
    }

    /**
     * Shows a tooltip with id 101 below the view. It closes on a touch inside or outside, without
     * consuming that touch, or after 60000 ms. It activates after 800 ms, appears after 300 ms and
     * is at most 800 wide.
     */
    public static Tooltip.TooltipView showTooltip(View view, String text) {
        Tooltip.TooltipView toolTipView = Tooltip.make(view.getContext(),
                new Tooltip.Builder(101)
                        .anchor(view, Tooltip.Gravity.BOTTOM)
                        .closePolicy(new Tooltip.ClosePolicy()
                                .insidePolicy(true, false)
                                .outsidePolicy(true, false), 60000)
                        .activateDelay(800)
                        .showDelay(300)
                        .text(text)
                        .maxWidth(800)
                        .withStyleId(R.style.ToolTipLayoutCustomStyle)
                        .withArrow(true)
                        .withOverlay(false)
                        .build()
        );
        toolTipView.show();
        return toolTipView;
    }

    /**
     * Prefills the customer's email or cell phone, chosen by isEmail, for confirmation. OK passes
     * the result to callback.onSuccess, and Cancel calls nothing.
     */
    public static void requestEmailOrPhone(DBOrder order, final boolean isEmail,
                                           final Callback<String> callback) {
        final DBCustomer customer = order.getCustomer();
        boolean isValidCustomer = DBCustomer.isValidCustomer(customer);

        // These stay false and null when the order has no valid customer, so the field starts
        // empty and stays editable.
        boolean hasEmail = false;
        boolean hasPhone = false;
        String emailPhone = null;
        if (isValidCustomer) {
            hasEmail = !TextUtils.isEmpty(customer.email);
            hasPhone = !TextUtils.isEmpty(customer.cellPhone);
            emailPhone = isEmail ? customer.email : customer.cellPhone;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final EditText input = new EditText(getActivity());

        // When the current user lacks permission 15, values are shown through the customer's
        // hiding getters. If the requested field actually holds a value, the input is also
        // disabled.
        final boolean hidePhoneOrEmail = !DBEmployee.hasPermissionForCurrentUser(15);
        // For example, with isEmail true, no permission and a stored email, the field is hidden
        // and OK returns the stored email rather than the shown text. With no email stored, the
        // field stays editable and OK returns what was typed.
        final boolean isCustomerDataHidden = hidePhoneOrEmail && ((isEmail && hasEmail) || (!isEmail && hasPhone));

        if (isValidCustomer) {
            String emailPhoneToShow = isEmail ? customer.getEmail(hidePhoneOrEmail): customer.getCellPhone(hidePhoneOrEmail);
            input.setText(emailPhoneToShow);
        }

        // The email input type is set in both cases; for a phone it is then replaced by the phone
        // class just below.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setGravity(Gravity.CENTER);

        if (!isEmail) {
            input.setRawInputType(InputType.TYPE_CLASS_PHONE);
            input.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        if (isCustomerDataHidden) {
            input.setEnabled(false);
        }

        builder.setTitle(isEmail ? R.string.confirm_email : R.string.confirm_phone_number);
        builder.setView(input);

        final String finalEmailPhone = emailPhone;
        builder.setPositiveButton(R.string.app_general_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For hidden data this returns the stored value captured before the dialog opened;
                // otherwise it returns whatever is in the field.
                String value = isCustomerDataHidden ? finalEmailPhone : input.getText().toString();
                callback.onSuccess(value);
            }
        });

        builder.setNegativeButton(R.string.app_general_cancel, null);

        showAlert(builder);

        // Runs after the dialog is shown and puts the cursor at the end of the prefilled text.
        input.setSelection(input.getText().length());
    }
    //endregion
}
