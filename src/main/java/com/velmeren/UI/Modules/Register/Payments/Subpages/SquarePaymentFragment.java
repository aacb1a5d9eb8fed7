package com.velmeren.UI.Modules.Register.Payments.Subpages;

import com.velmeren.R;

/**
 * A card payment taken by the Square reader set up as the payment device.
 */
public class SquarePaymentFragment extends PinPadPaymentFragment {
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWaitingMessage(R.string.register_square_waiting_for_card);
    }
}
