/*
 * Shows a popup that asks for an amount and reports the result through an optional EventListener.
 * The inflated layout supplies the amount field and two buttons. The done button parses the field
 * and passes the value, or null, to the listener. The cancel button and a dialog cancel both end
 * in notifyCanceled, so the listener learns of cancellation either way. Each callback is skipped
 * while no listener is set.
 */
package com.velmeren.UI.Modules.Customers.Detail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

public class CustomerAddBonusesPopUpFragment extends PopupFragment {
    public interface EventListener {
        void onAmountSelected(Double amount);

        void onAmountSelectionCanceled();
    }

    private EventListener mListener;
    private EditText mAmountEditText;

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    protected float getDisplayHeightPercent() {
        // Value handed to PopupFragment through getDisplayHeightPercent; this popup uses 0.4.
        return 0.4f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_add_bonuses_pop_up, container, false);
        mAmountEditText = view.findViewById(R.id.amount_edit_text);

        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first and then notifies, so the popup is already closing when the
                // listener reacts.
                dismiss();
                notifyCanceled();
            }
        });
        view.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The value can be null: for example "12.5 " gives 12.5, while "" or "abc"
                    // gives null, and the listener is still called.
                    mListener.onAmountSelected(getAmount());
                }
            }
        });
        return view;
    }

    /**
     * Trims the text before parsing. Any NumberFormatException, including the one for an empty
     * field, becomes null instead of an exception.
     */
    private Double getAmount() {
        try {
            return Double.valueOf(mAmountEditText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the dialog itself is canceled rather than through the cancel button, so that
        // path notifies the listener too.
        super.onCancel(dialog);
        notifyCanceled();
    }

    private void notifyCanceled() {
        if (mListener != null) {
            mListener.onAmountSelectionCanceled();
        }
    }
}
