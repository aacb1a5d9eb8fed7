/*
 * Gift card page that uses the default payment device and asks for tips as soon as setup runs.
 * While a tip is pending it shows the Tips state, which the parent treats as processing, and it
 * returns to Default when the tip arrives. It also replaces a server "LOAD NOT ALLOWED" message
 * with a localized wrong-account-type message.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.view.View;

import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class GiftCardPaymentFragment extends GiftCardBasedPaymentFragment {

    @Override
    protected void performAdditionalSetup(View rootView) {
        // If the first prompt fails, it is retried once without a callback, so a second failure is
        // not retried again.
        promptForTips(new Callback<Object>() {
            @Override
            public void onError(Exception e) {
                // prompt for tips again without a callback
                promptForTips();
            }
        });
    }

    @Override
    protected PaymentDevice getPaymentDevice() {
        return DeviceManager.getDefaultPaymentDevice();
    }

    @Override
    protected void onWaitingForTips() {
        setState(State.Tips);
        mActionButton.setText(R.string.waiting_for_tips);
    }

    @Override
    protected void onTipsReceived(double amount) {
        super.onTipsReceived(amount);
        setState(State.Default);
    }

    @Override
    protected void reportError(String message) {
        // The check ignores case because the message is upper-cased first; null messages are
        // passed on unchanged.
        if (message != null && message.toUpperCase().contains("LOAD NOT ALLOWED")) {
            message = LocalizationManager.getString(R.string.wrong_account_type_gift_card);
        }

        super.reportError(message);
    }
}
