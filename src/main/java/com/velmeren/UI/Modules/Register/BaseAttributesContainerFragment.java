/*
 * Hosts a product-attributes form whose concrete fragment, layout and button handlers come from
 * subclasses, and wraps it with Cancel and Save navigation buttons. The order item and the reset
 * are delegated to that fragment, so the container keeps no item of its own. onCreateView must
 * build both buttons before onViewCreated runs, because setupNavigationItems places them in the
 * fragment's navigation item. Closing resets the form, notifies the listener, then sends the
 * PRODUCT_ATTRIBUTES_CLOSE broadcast.
 */
package com.velmeren.UI.Modules.Register;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public abstract class BaseAttributesContainerFragment extends RegisterSubPageFragment {
    public static final String PRODUCT_ATTRIBUTES_CLOSE = "PRODUCT_ATTRIBUTES_CLOSE";

    protected final NavigationFragment mAttributesNavigation = new NavigationFragment();

    protected FontRobotoMediumGlyphButton mCancelButton;
    protected FontRobotoMediumGlyphButton mDoneButton;

    /**
     * Read from the attributes fragment each time, so it reflects whatever that fragment currently
     * holds.
     */
    public DBOrderItem getOrderItem() {
        return getAttributesFragment().getOrderItem();
    }

    public void setOrderItem(DBOrderItem item) {
        getAttributesFragment().setOrderItem(item);
    }

    @Override
    public void resetToInitialState() {
        super.resetToInitialState();
        getAttributesFragment().resetToInitialState();
    }

    @Override
    protected void notifyListenerOnCloseEvent() {
        // The reset comes before the listener call and the broadcast, so anything reacting to the
        // close finds the form already back in its initial state.
        resetToInitialState();

        super.notifyListenerOnCloseEvent();
        BroadcastManager.sendBroadcast(new Intent(PRODUCT_ATTRIBUTES_CLOSE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The buttons are built in code rather than taken from the inflated layout; each gets its
        // theme style and the click handler its subclass supplies.
        final View view = inflater.inflate(getLayoutResourceId(), container, false);

        mCancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        mDoneButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        mDoneButton.setText(R.string.save);

        mCancelButton.setOnClickListener(getOnCancelListener());
        mDoneButton.setOnClickListener(getOnDoneListener());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupNavigationItems();
    }

    /**
     * Needs mCancelButton and mDoneButton from onCreateView; called any earlier, it would install
     * null buttons.
     */
    public void setupNavigationItems() {
        getAttributesFragment().getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        getAttributesFragment().getNavigationItem().setTitle(R.string.product_details);
        getAttributesFragment().getNavigationItem().setLeftButton(mCancelButton);
        getAttributesFragment().getNavigationItem().setRightButton(mDoneButton);
    }

    protected abstract int getLayoutResourceId();

    protected abstract BaseAttributesFragment getAttributesFragment();

    protected abstract View.OnClickListener getOnCancelListener();

    protected abstract View.OnClickListener getOnDoneListener();
}
