/*
 * Shows the inventory page in a navigation stack with a pay button that displays the order total.
 * Each product picked is added to the current order, and the pay button pushes the checkout page
 * for that order. When checkout starts a new order, the stack returns to the inventory page and a
 * fresh empty order replaces the old one. The view and first order are created once and reused
 * whenever the view is asked for again.
 */
package com.velmeren.UI.Modules.SelfCheckout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Items.InventoryItemsFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingCheckoutFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

/**
 * The customer picks or scans items into the order on the inventory page, pays with the self checkout's
 * payment methods on the kiosk's checkout pages and finishes; then the next order starts.
 */
public class SelfCheckoutFragment extends ModuleDetailFragment implements InventoryItemsFragment.EventListener,
        SelfOrderingCheckoutFragment.EventListener {
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    private final InventoryItemsFragment mItemsFragment = new InventoryItemsFragment();
    private Button mPayButton;
    /**
     * The current order. startNewOrder replaces it on first view creation and on onStartNewOrder.
     */
    private DBOrder mOrder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached root keeps the pay button and current order from being created
        // again.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_self_checkout, container, false);
        mPayButton = new Button(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        mPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkOut();
            }
        });
        mItemsFragment.setListener(this);
        mItemsFragment.getNavigationItem().setRightButton(mPayButton);
        mNavigationFragment.pushFragmentAnimated(mItemsFragment, false);
        // startNewOrder writes to mPayButton, so it must run after the button exists.
        startNewOrder();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getChildFragmentManager().beginTransaction().replace(R.id.self_checkout_container, mNavigationFragment).commit();
    }

    private void startNewOrder() {
        mOrder = DBOrder.createEmptyOrder();
        invalidatePayButton();
    }

    private void invalidatePayButton() {
        // The button shows the payment title with the order total. It is refreshed after each
        // added product and each new order.
        mPayButton.setText(LocalizationManager.getString(R.string.payment_dialog_title, Money.formatCurrency(mOrder.getTotal())));
    }

    @Override
    public void onProductServiceSelected(InventoryItemsFragment sender, DBProductService productService) {
        try {
            // A failure to add is reported, and the button is still refreshed.
            mOrder.addProductService(productService, true);
        } catch (Exception e) {
            ICAlertDialog.reportException(e);
        }
        invalidatePayButton();
    }

    private void checkOut() {
        // Checkout is refused when the order has no items or its customer total is exactly 0.0.
        if (mOrder.getItems().isEmpty() || mOrder.getCustomerTotal() == 0.0) {
            ICAlertDialog.toastMessage(R.string.empty_order_warning);
            return;
        }
        SelfOrderingCheckoutFragment checkoutFragment = new SelfOrderingCheckoutFragment();
        checkoutFragment.setOrder(mOrder);
        checkoutFragment.setListener(this);
        mNavigationFragment.pushFragmentAnimated(checkoutFragment, false);
    }

    @Override
    public void onBackNavigation() {
        // Back from checkout pops one page, returning to the inventory page.
        mNavigationFragment.popFragmentAnimated(true);
    }

    @Override
    public void onStartNewOrder() {
        mNavigationFragment.popToRootFragmentAnimated(true);
        startNewOrder();
    }

    /** The self checkout faces the customer: full screen, closed with its close button. */
    public static class DialogFragment extends FullscreenDialogModule.ClosableCustomerFacingDialogFragment {
    }
}
