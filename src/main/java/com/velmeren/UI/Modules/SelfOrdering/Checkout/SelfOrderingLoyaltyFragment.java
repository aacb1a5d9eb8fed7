/*
 * Reuses the table number page's numpad, with its own layout, to take a phone number for the
 * loyalty lookup. Enter passes the numpad's value string to the host, and the skip button reports
 * a cancel instead. Both do nothing while no listener is set.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;

/**
 * Asks for the customer's phone number to find their loyalty account; it can be skipped.
 */
public class SelfOrderingLoyaltyFragment extends SelfOrderingTableNumberFragment {

    public interface EventListener extends SelfOrderingTableNumberFragment.EventListener {
        void onPhoneNumberEntered(String phoneNumber);
        void onLoyaltyCanceled();
    }

    @Override
    protected int getLayoutResId() {
        // This layout must contain skip_button, as onCreateView uses it without a null check.
        return R.layout.fragment_so_loyalty;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        rootView.findViewById(R.id.skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onLoyaltyCanceled();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment numpadFragment) {
        if (getListener() != null) {
            getListener().onPhoneNumberEntered(numpadFragment.getValueStringBuffer());
        }
    }

    @Override
    public EventListener getListener() {
        // Narrowing cast: a listener that is not this EventListener makes any call here throw
        // ClassCastException.
        return (EventListener) super.getListener();
    }
}
