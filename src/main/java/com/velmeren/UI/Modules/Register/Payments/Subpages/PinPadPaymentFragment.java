/*
 * Drives a payment device through a sale, a refund or a void. Once the view is set up, input is
 * turned off and tips are asked for. startTransaction then runs either at once or after
 * onTipsReceived; it registers this page as the device's transaction listener and picks the
 * operation from the original payment. The device reports back through onPinPadStatusChanged and
 * onPinPadTransactionCompleted. The latter switches to the UI thread, unregisters the listener,
 * and then reports an error, reports a voided payment as cancelled, or records a new payment.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * A card payment run on the payment terminal: the amount is sent to the device, which reads the
 * card and reports the approved transaction.
 */
public class PinPadPaymentFragment extends BaseProcessingPaymentFragment implements PaymentDevice.PinPadTransactionListener {
    private TextView mWaitingTextView;
    /**
     * Kept apart from the TextView, so a message set before the view exists is still applied in
     * onViewCreated.
     */
    private int mWaitingMessageResId = R.string.pinpad_processing_payment;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_pin_pad_payment;
    }

    protected void setWaitingMessage(int messageResId) {
        mWaitingMessageResId = messageResId;
        // Before onViewCreated the view is null, and only the stored id changes.
        if (mWaitingTextView != null) {
            mWaitingTextView.setText(messageResId);
        }
    }

    @Override
    protected PaymentDevice getPaymentDevice() {
        return DeviceManager.getDefaultPaymentDevice();
    }

    @Override
    public KeyInputReadyFrameLayout getKeyInputHandler() {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mWaitingTextView = view.findViewById(R.id.waiting_text_view);
        if (mWaitingTextView != null) {
            mWaitingTextView.setText(mWaitingMessageResId);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void performAdditionalSetup(View view) {
        setInputSupported(false);

        // If promptForTips returns false, no prompt is pending and the transaction starts at once.
        // When a prompt is shown, success waits for onTipsReceived, and an error starts the
        // transaction without tips.
        if (!promptForTips(new Callback<Object>() {
            @Override
            public void onSuccess(Object result) {
                // the tips arrive through onTipsReceived
            }

            @Override
            public void onError(Exception exception) {
                startTransaction();
            }
        })) {
            startTransaction();
        }
    }

    @Override
    protected void onWaitingForTips() {
        // The Tips state and the button text mark the wait for the tip entry.
        setState(State.Tips);
        if (mActionButton != null) {
            mActionButton.setText(R.string.waiting_for_tips);
        }
    }

    @Override
    protected void onTipsReceived(double tipAmount) {
        // The base call runs first, so the tip is handled before the transaction starts.
        super.onTipsReceived(tipAmount);
        startTransaction();
    }

    @Override
    public void processPayment() {
        startTransaction();
    }

    protected void startTransaction() {
        PaymentDevice device = getPaymentDevice();
        // Without a payment device the error is reported and the state is left unchanged.
        if (device == null) {
            reportError(R.string.register_payment_device_not_configured);
            return;
        }

        setState(State.Wait);
        // Registering before any begin call lets the device report to this page. The listener is
        // removed again when the transaction completes.
        device.setTransactionListener(this);

        // The device takes whole cents, always positive. Rounding matters here: 19.99 * 100 is
        // 1998.9999999999998 as a double, which rounds to 1999 but would cast down to 1998. A
        // refund of -19.99 also becomes 1999.
        int cents = (int) Math.round(Math.abs(getFullPaymentAmount()) * 100);
        DBPayment originalPayment = getOriginalPayment();
        String sourceTransactionId = null;
        // The source transaction id stays null when there is no original payment or it has no
        // transaction info, and is then passed on as null.
        if (originalPayment != null && originalPayment.getPaymentTransactionInfo() != null) {
            sourceTransactionId = originalPayment.getPaymentTransactionInfo().mTransactionId;
        }

        // A void of the original payment is checked before the refund flag, so a void never
        // becomes a refund. Anything else is a sale of the amount.
        if (originalPayment != null && originalPayment.isVoid()) {
            device.beginVoid(cents, sourceTransactionId);
        } else if (isRefund()) {
            device.beginRefund(cents, sourceTransactionId);
        } else {
            device.beginSale(cents);
        }
    }

    @Override
    public void onPinPadStatusChanged(PaymentDeviceController.DeviceStatus status, String message) {
        // Status text from the device replaces the waiting message; a null message leaves the text
        // as it is.
        if (mWaitingTextView != null && message != null) {
            mWaitingTextView.setText(message);
        }
    }

    @Override
    public void onPinPadTransactionCompleted(final TransactionInfo transactionInfo, final String errorMessage) {
        // With no activity there is no UI thread to post to, and the result is dropped.
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PaymentDevice device = getPaymentDevice();
                if (device != null) {
                    device.setTransactionListener(null);
                }

                DBPayment originalPayment = getOriginalPayment();
                // An error string or an unsuccessful transaction both end in reportError. The
                // message used is the error string first, then the device's result message, then
                // the general error text. When both the error and the transaction info are null,
                // the code goes on as a success.
                if (errorMessage != null || (transactionInfo != null && !transactionInfo.mIsSuccessful)) {
                    String message = errorMessage != null ? errorMessage : transactionInfo.mResultMessage;
                    reportError(message != null ? message : LocalizationManager.getString(R.string.app_general_error));
                    return;
                }

                // A successful void records nothing new; the original payment is reported as
                // cancelled and the state returns to Default.
                if (originalPayment != null && originalPayment.isVoid()) {
                    setState(State.Default);
                    notifyListenerOfCancelledPayment(originalPayment);
                    return;
                }

                double amount = getFullPaymentAmount();
                // The approved amount from the device takes precedence over the requested one:
                // requesting 50.00 with 30.00 approved records 30.00.
                if (transactionInfo != null && transactionInfo.mApprovedAmount != null) {
                    amount = Math.abs(transactionInfo.mApprovedAmount);
                }

                DBPayment payment = preparePayment(Math.abs(amount));
                // Device data is stored as JSON only when transaction info came back, while the
                // signature is attached in every case.
                if (transactionInfo != null) {
                    payment.externalTransactionData = JsonParser.toJson(transactionInfo);
                }
                payment.signature = getSignature();
                onPaymentPrepared(payment);
            }
        });
    }

    @Override
    public void requestToCancelPayment() {
        // During a transaction the device is asked to cancel, but the page stays in Wait, and the
        // device's result still arrives through onPinPadTransactionCompleted.
        if (getState() == State.Wait) {
            PaymentDevice device = getPaymentDevice();
            if (device != null) {
                device.cancelTransaction();
            }
            ICAlertDialog.toastError(R.string.please_wait_operation_is_completed);
            return;
        }

        super.requestToCancelPayment();
    }
}
