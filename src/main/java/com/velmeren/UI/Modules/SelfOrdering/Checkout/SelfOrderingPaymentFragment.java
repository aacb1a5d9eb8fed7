package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages.BasePaymentFragment;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingSubPage;

/**
 * Holds the self ordering payment pages; their back buttons lead back to the payment methods.
 */
public class SelfOrderingPaymentFragment extends BasePaymentFragment<PaymentMethodPageFragment>
        implements SelfOrderingPinPadFragment.EventListener {

    @Override
    public void onBackNavigation() {
        if (getListener() instanceof SelfOrderingSubPage.EventListener) {
            ((SelfOrderingSubPage.EventListener) getListener()).onBackNavigation();
        }
    }
}
