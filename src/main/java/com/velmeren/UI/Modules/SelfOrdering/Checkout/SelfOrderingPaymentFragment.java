package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import android.view.View;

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

    // A register payment page shown here: its back button cancels the payment and leads back.
    static void initSubPage(final PaymentMethodPageFragment page, View rootView) {
        SelfOrderingSubPage subPage = new SelfOrderingSubPage();
        subPage.init(rootView);
        subPage.setListener(new SelfOrderingSubPage.EventListener() {
            @Override
            public void onBackNavigation() {
                page.requestToCancelPayment();
                if (page.getListener() instanceof SelfOrderingSubPage.EventListener) {
                    ((SelfOrderingSubPage.EventListener) page.getListener()).onBackNavigation();
                }
            }
        });
    }
}
