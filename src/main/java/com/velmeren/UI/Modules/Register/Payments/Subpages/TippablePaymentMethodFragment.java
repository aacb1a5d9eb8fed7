/*
 * Runs a payment method that collects a tip before the payment is built. Setup turns off key input
 * and asks for tips, and if that prompt reports an error it calls the callback-less promptForTips
 * instead. While a tip is pending, the page is in the Wait state and the action button shows a
 * waiting label. When the tip arrives, processPayment builds the payment and hands it to
 * onPaymentPrepared. Leaving the page while still waiting disconnects the default payment device.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.view.View;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.isskit.Helpers.Callback;

public class TippablePaymentMethodFragment extends BaseProcessingPaymentFragment {
    @Override
    protected void performAdditionalSetup(View view) {
        setInputSupported(false);

        promptForTips(new Callback<Object>() {
            @Override
            public void onError(Exception exception) {
                promptForTips();
            }
        });
    }

    @Override
    protected PaymentDevice getPaymentDevice() {
        return DeviceManager.getDefaultPaymentDevice();
    }

    @Override
    public void onDestroyView() {
        // Disconnecting only in Wait means the device is released only while a tip prompt is still
        // pending on it.
        if (getState() == State.Wait) {
            PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();
            if (paymentDevice != null) {
                paymentDevice.disconnect();
            }
        }

        super.onDestroyView();
    }

    @Override
    public void processPayment() {
        DBPayment payment = preparePayment(getFullPaymentAmount());

        // For cash, the amount due is the rest plus the tip. With a rest of 20 and a tip of 3, the
        // amount due is 23: entering 30 records 23 paid with 7 change, while entering 15 records
        // 15 paid against 23 requested. Other methods keep what preparePayment built from the full
        // amount.
        if (payment.paymentMethodId.intValue() == PaymentMethod.Type.Cash.getId()) {
            double paymentAmount = Money.add(getRestToPay(), getTipAmount());
            double enteredAmount = getRequestedPaymentAmount();
            if (enteredAmount > paymentAmount) {
                payment.paymentAmount = paymentAmount;
                payment.setChange(Money.subtract(enteredAmount, paymentAmount));
            } else {
                payment.paymentAmount = enteredAmount;
                payment.requestedAmount = paymentAmount;
            }
        }

        onPaymentPrepared(payment);
    }

    @Override
    protected void onWaitingForTips() {
        setState(State.Wait);
        mActionButton.setText(R.string.waiting_for_tips);
    }

    @Override
    protected void onTipsReceived(double tipAmount) {
        // The superclass handles the tip before processPayment reads getTipAmount.
        super.onTipsReceived(tipAmount);
        processPayment();
    }

    @Override
    public KeyInputReadyFrameLayout getKeyInputHandler() {
        // No key input handler is returned, in line with input being disabled in setup.
        return null;
    }
}
