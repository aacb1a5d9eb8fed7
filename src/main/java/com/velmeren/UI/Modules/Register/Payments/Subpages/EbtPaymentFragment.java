package com.velmeren.UI.Modules.Register.Payments.Subpages;

/**
 * An EBT card payment on the payment terminal; EBT takes no tips.
 */
public class EbtPaymentFragment extends PinPadPaymentFragment {
    @Override
    protected boolean promptForTips(boolean currentScreen, com.velmeren.isskit.Helpers.Callback<Object> onErrorCallback) {
        return false;
    }
}
