/*
 * Shows the amount being signed for and collects the customer's signature. setOrderInfo can arrive
 * before or after the view exists. invalidateView does nothing without a view, and onViewCreated
 * runs it again so that a stored order is applied once the label has been found. When
 * SignatureView reports a submission, the SVG text is sent with the current order through the
 * shared CustomerDisplayClient instance, and only after that is the host listener told via
 * onSignatureSend.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Shared.Components.SignatureView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class DisplaySignatureFragment extends ICFragment implements SignatureView.EventListener {

    private SignatureView mSignatureView;
    private OrderInfo mOrderInfo;
    private TextView mTotalTextView;

    public DisplaySignatureFragment() {
    }

    public void setOrderInfo(OrderInfo orderInfo) {
        mOrderInfo = orderInfo;
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_signature, container, false);

        mSignatureView = view.findViewById(R.id.signature_view);
        mTotalTextView = view.findViewById(R.id.total_text_view);

        mSignatureView.setListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    /**
     * A null order clears the label. Otherwise the tip is added to the total before formatting:
     * payment method Card, total 20.00 and tip 3.00 give "Card : " followed by
     * Money.formatCurrency(23.00).
     */
    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        mTotalTextView.setText(
                mOrderInfo == null
                        ? null
                        : String.format("%s : %s", mOrderInfo.getPaymentMethod(), Money.formatCurrency(mOrderInfo.getTotal() + mOrderInfo.getTipAmount())));
    }

    @Override
    public void onSignatureSubmitted(String signatureSvgString) {
        CustomerDisplayClient.getInstance().sendSignature(mOrderInfo, signatureSvgString);
        if (getListener() != null) {
            getListener().onSignatureSend();
        }
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public interface EventListener extends ICFragment.EventListener {
        void onSignatureSend();
    }
}
