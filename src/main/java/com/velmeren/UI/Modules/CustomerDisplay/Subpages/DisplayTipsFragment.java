/*
 * Builds a TipsView from the current order's tip info. When the customer picks an amount, it sends
 * a tips message for that order through the display client, then notifies the listener so the host
 * can move on.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayProtocol;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Shared.Components.TipsView;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import org.json.JSONException;

/**
 * The register's tip levels for the customer; the tip picked goes back to the register.
 */
public class DisplayTipsFragment extends ICFragment implements TipsView.EventListener {
    private OrderInfo mOrderInfo;

    /**
     * Must be set before the view is built, because onCreateView dereferences it without a null
     * check.
     */
    public void setOrderInfo(OrderInfo orderInfo) {
        mOrderInfo = orderInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TipsView tipsView = new TipsView(getActivity(), null);
        tipsView.setFragmentManager(getChildFragmentManager());
        tipsView.setListener(this);
        tipsView.setTipsInfo(mOrderInfo.getTipsInfo());
        return tipsView;
    }

    @Override
    public void onTipAmountSelected(double tipAmount) {
        // A JSONException while building or sending the message is only logged. The listener is
        // told either way, so the page still advances.
        try {
            CustomerDisplayClient.getInstance().send(new CustomerDisplayProtocol.TipsMessage(mOrderInfo, tipAmount));
        } catch (JSONException e) {
            LogManager.log(e);
        }
        if (getListener() != null) {
            getListener().onTipsSend();
        }
    }

    @Override
    public void onBackButtonClick() {
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public interface EventListener extends ICFragment.EventListener {
        void onTipsSend();
    }
}
