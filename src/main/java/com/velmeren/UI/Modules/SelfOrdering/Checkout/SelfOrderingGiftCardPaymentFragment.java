package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.UI.Modules.Register.Payments.Subpages.GiftCardPaymentFragment;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingSubPage;

public class SelfOrderingGiftCardPaymentFragment extends GiftCardPaymentFragment implements SelfOrderingSubPage.EventListener {
    private final SelfOrderingSubPage mSubPage = new SelfOrderingSubPage();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        mSubPage.init(rootView);
        mSubPage.setListener(this);

        return rootView;
    }

    @Override
    public void onBackNavigation() {
        requestToCancelPayment();
        if (getListener() instanceof SelfOrderingSubPage.EventListener) {
            ((SelfOrderingSubPage.EventListener) getListener()).onBackNavigation();
        }
    }
}
