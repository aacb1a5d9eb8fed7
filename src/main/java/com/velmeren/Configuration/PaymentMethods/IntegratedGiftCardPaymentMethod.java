package com.velmeren.Configuration.PaymentMethods;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;

/** Gift cards of the integrated provider, taken either in the app or on the payment terminal. */
public class IntegratedGiftCardPaymentMethod extends PaymentMethod {
    public IntegratedGiftCardPaymentMethod(int id, Class<? extends PaymentMethodPageFragment> fragmentClass,
                                           int nameResId, int iconResId, boolean refundSupported) {
        super(id, Type.GiftCard, fragmentClass, nameResId, iconResId, refundSupported);
    }

    /** The payment terminal reads the gift cards when its gift card support is on. */
    protected boolean isTerminalDriven() {
        return Settings.getBool("GIFT_CARD_SUPPORT_KEY", false) && DeviceManager.getDefaultPaymentDevice() != null;
    }
}
