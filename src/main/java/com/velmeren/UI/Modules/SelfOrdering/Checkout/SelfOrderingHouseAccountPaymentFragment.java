/*
 * Shows the register's house account payment page in self ordering. After the parent builds the
 * view, initSubPage wires its back navigation, which asks the page to cancel the payment and then
 * goes back.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.UI.Modules.Register.Payments.Subpages.HouseAccountPaymentFragment;

public class SelfOrderingHouseAccountPaymentFragment extends HouseAccountPaymentFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        SelfOrderingPaymentFragment.initSubPage(this, rootView);
        return rootView;
    }
}
