/*
 * Shows the payment result on the customer display: the payment method with the amount charged
 * including tip, a subtitle splitting that amount into balance and tip, and a status message.
 * Order info can arrive before or after the view exists, so both setOrderInfo and onViewCreated
 * call invalidateView, which does nothing until both the view and the order info are present.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class DisplayMessageFragment extends ICFragment {
    private TextView mTotalTextView, mSubTitleTextView, mMessageTextView;
    private OrderInfo mOrderInfo;

    /**
     * Stores the order and redraws at once if the view already exists; otherwise onViewCreated
     * applies it later.
     */
    public void setOrderInfo(OrderInfo orderInfo) {
        this.mOrderInfo = orderInfo;
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three text views are looked up here and used by invalidateView only after getView()
        // is non-null.
        View view = inflater.inflate(R.layout.fragment_customer_display_payment, container, false);
        mTotalTextView = (TextView) view.findViewById(R.id.total_text_view);
        mSubTitleTextView = (TextView) view.findViewById(R.id.subtitle_text_view);
        mMessageTextView = (TextView) view.findViewById(R.id.message_text_view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    public void invalidateView() {
        if(getView() != null && mOrderInfo != null) {
            // The headline is the payment method, " : ", then the formatted sum of balance due and
            // tip; a balance of 10 and a tip of 2 show the formatted 12.
            String total = String.format("%s : %s", mOrderInfo.getPaymentMethod(), Money.formatCurrency(mOrderInfo.getBalanceDue() + mOrderInfo.getTipAmount()));
            mTotalTextView.setText(total);
            String subtitle = LocalizationManager.getString(R.string.payment_dialog_total_with_tip,
                    Money.formatCurrency(mOrderInfo.getBalanceDue()),
                    Money.formatCurrency(mOrderInfo.getTipAmount()));
            mSubTitleTextView.setText(subtitle);
            mMessageTextView.setText(mOrderInfo.getMessage());
            // Only the PAYMENT_ERROR register state turns the message the warning color; every
            // other state uses the selected color.
            final boolean isError = mOrderInfo.getRegisterState() == CustomerDisplayServer.State.PAYMENT_ERROR;
            int color = getActivity().getResources().getColor(isError ? R.color.ic_theme_default_warning_color : R.color.ic_theme_selected_color);
            mMessageTextView.setTextColor(color);
        }
    }
}
