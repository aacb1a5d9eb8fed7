/*
 * A dialog that holds a BaseProductDetailsFragment and turns its add-to-cart into a cart item for
 * its own listener. The details fragment must be set before the view is created, as onCreateView
 * places it with no null check. setProductDetailsFragment also makes this dialog that fragment's
 * listener. Close and add both dismiss the dialog, and add only reports an item when formToModel
 * returns one.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.ICDialogFragment;

/**
 * Shows a product's details page over the menu; the item goes to the cart with the page's add button.
 */
public class SelfOrderingItemDetailsPopup extends ICDialogFragment implements BaseProductDetailsFragment.EventListener {

    public interface EventListener {
        void onAddItemToCart(DBOrderItem orderItem);
    }

    private BaseProductDetailsFragment mProductDetailsFragment;
    private DBOrderItem mOrderItem;
    private EventListener mListener;

    public void setProductDetailsFragment(BaseProductDetailsFragment productDetailsFragment) {
        mProductDetailsFragment = productDetailsFragment;
        mProductDetailsFragment.setListener(this);
    }

    /**
     * Passed on at once only if a details fragment is already set; set that first, as the stored
     * item is not handed over later.
     */
    public void setOrderItem(DBOrderItem orderItem) {
        mOrderItem = orderItem;
        if (mProductDetailsFragment != null) {
            mProductDetailsFragment.setOrderItem(orderItem);
        }
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_so_item_details_popup, container, false);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.product_details_container, mProductDetailsFragment)
                .commit();

        return view;
    }

    @Override
    public void onCloseButtonClick() {
        // Allowing state loss lets the dialog close even after the activity saved its state.
        dismissAllowingStateLoss();
    }

    @Override
    public void onAddToCart(BaseProductDetailsFragment productDetailsFragment) {
        // A null from formToModel is not reported, yet the dialog still closes.
        DBOrderItem orderItem = productDetailsFragment.formToModel();
        if (mListener != null && orderItem != null) {
            mListener.onAddItemToCart(orderItem);
        }
        dismissAllowingStateLoss();
    }
}
