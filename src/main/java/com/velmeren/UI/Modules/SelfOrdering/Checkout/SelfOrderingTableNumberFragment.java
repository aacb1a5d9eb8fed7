/*
 * Collects a table number in self ordering mode through an embedded numpad child fragment that is
 * set up for whole-number entry. On Enter, the numpad's raw text buffer is passed to the
 * listener's onTableNumberEntered. A listener set on this fragment is also handed to the shared
 * sub page, so it must implement SelfOrderingSubPage.EventListener.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingSubPage;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * A fragment to enter a table number in Self Ordering mode
 */
public class SelfOrderingTableNumberFragment extends ICFragment implements NumpadFragment.EventListener  {

    public interface EventListener extends SelfOrderingSubPage.EventListener {
        void onTableNumberEntered(String tableNumber);
    }

    private SelfOrderingSubPage mSubPage = new SelfOrderingSubPage();
    /**
     * Created once with the fragment, so the same numpad instance is reused each time the view is
     * recreated.
     */
    private NumpadFragment mNumpadFragment = new NumpadFragment(R.layout.fragment_so_table_number_numpad);

    protected int getLayoutResId() {
        return R.layout.fragment_so_table_number;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResId(), container, false);

        mSubPage.init(rootView);

        mNumpadFragment.setListener(this);
        // A fractional length of 0 allows digits only, and the buffer is reset to empty each time
        // the view is built.
        mNumpadFragment.setFractionalPartLength(0);
        mNumpadFragment.setStyle(NumpadFragment.Style.CARD_NUMBER);
        mNumpadFragment.setValueStringBuffer("");
        // replace, not add, so a recreated view does not stack a second numpad in the container.
        getChildFragmentManager().beginTransaction().replace(R.id.numpad_container, mNumpadFragment).commit();

        return rootView;
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment numpadFragment, Number value) {
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment numpadFragment) {
        if(getListener() != null) {
            // The buffer string is sent as it is, which can be an empty string when Enter is
            // pressed with no digits.
            getListener().onTableNumberEntered(numpadFragment.getValueStringBuffer());
        }
    }

    @Override
    public void setListener(ICFragment.EventListener listener) {
        super.setListener(listener);
        // The cast throws if a non-null listener does not implement the sub page listener, and a
        // null listener passes through as null.
        mSubPage.setListener((SelfOrderingSubPage.EventListener) listener);
    }

    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }
}
