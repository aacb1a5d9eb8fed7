/*
 * Shows a popup that hosts a TipsView and forwards the view's events to a caller's listener. The
 * static show method builds the fragment, sets the tips info and the listener on fields, and then
 * shows it; onCreateView gives the info to the view. Each event first dismisses the popup and only
 * then calls the listener, if there is one.
 */
package com.velmeren.UI.Shared.Tips;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.UI.Modules.CustomerDisplay.Order.TipsInfo;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Components.TipsView;

/**
 * Asks for a tip in a popup that holds a tips view; the choice or the back button closes it.
 */
public class TipsPopupFragment extends PopupFragment implements TipsView.EventListener {

    public interface EventListener {
        void onTipAmountSelected(double tipAmount);
        void onTipsBackButtonClick();
    }

    private TipsInfo mTipsInfo;
    private EventListener mListener;

    public static void show(FragmentManager fragmentManager, TipsInfo tipsInfo, EventListener listener) {
        TipsPopupFragment fragment = new TipsPopupFragment();
        // These are plain fields rather than arguments, so a fragment the system recreates starts
        // without them.
        fragment.mTipsInfo = tipsInfo;
        fragment.mListener = listener;
        // The back button and outside taps do not close the popup; only the view's two events do.
        fragment.setCancelable(false);
        fragment.show(fragmentManager, TipsPopupFragment.class.getName());
    }

    @Override
    protected boolean hasTitle() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TipsView tipsView = new TipsView(getActivity(), null);
        tipsView.setFragmentManager(getChildFragmentManager());
        tipsView.setListener(this);
        tipsView.setTipsInfo(mTipsInfo);
        return tipsView;
    }

    @Override
    public void onTipAmountSelected(double tipAmount) {
        // dismissAllowingStateLoss lets the popup close even after the activity's state has been
        // saved.
        dismissAllowingStateLoss();
        if (mListener != null) {
            mListener.onTipAmountSelected(tipAmount);
        }
    }

    @Override
    public void onBackButtonClick() {
        dismissAllowingStateLoss();
        if (mListener != null) {
            mListener.onTipsBackButtonClick();
        }
    }
}
