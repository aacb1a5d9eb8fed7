/*
 * Hosts the self-ordering module in a child navigation stack, with a welcome page as root, then an
 * order type picker for restaurants, a menu and the checkout. Child pages report back through the
 * listener methods here, which push or pop pages. onStartNewOrder returns to the welcome root and
 * at once moves past it. The outer navigation bar stays hidden and is revealed only by a
 * five-second press on a hidden view.
 */
package com.velmeren.UI.Modules.SelfOrdering;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingCheckoutFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseMenuFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant.RestaurantMenuFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.Retail.RetailMenuFragment;
import com.velmeren.UI.Modules.SelfOrdering.Welcome.SelectOrderTypeFragment;
import com.velmeren.UI.Modules.SelfOrdering.Welcome.SelfOrderingWelcomeFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class SelfOrderingModuleFragment extends ModuleDetailFragment implements
        SelfOrderingWelcomeFragment.EventListener, SelectOrderTypeFragment.EventListener, BaseMenuFragment.EventListener,
        SelfOrderingCheckoutFragment.EventListener {
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    /**
     * Bound to the main looper so the show and hide runnables change the bar on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_so_module, container, false);

        getChildFragmentManager().beginTransaction().replace(R.id.content_container, mNavigationFragment).commit();

        setUpNavigationBar(view);

        SelfOrderingWelcomeFragment welcomeFragment = new SelfOrderingWelcomeFragment();
        welcomeFragment.setListener(this);
        mNavigationFragment.pushFragmentAnimated(welcomeFragment, false);
        mNavigationFragment.setNavigationBarHiddenAnimated(true, false);
        mNavigationFragment.showDivider(false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hides the outer navigation bar and divider once the view exists; when no host navigation
        // fragment is found, nothing changes.
        NavigationFragment navigationFragment = getNavigationFragment();
        if (navigationFragment != null) {
            navigationFragment.setNavigationBarHiddenAnimated(true, false);
            navigationFragment.showDivider(false);
        }
    }

    @Override
    public void onWelcomeScreenClicked() {
        // True when at least one non-deleted order type is flagged for self ordering.
        boolean hasAvailableOrderTypes = new Select()
                .from(DBOrderType.class)
                .where("isDeleted = 0 and isAvailableForSelfOrdering = 1")
                .exists();

        // Order type selection appears only for restaurants that have such types; otherwise the
        // menu opens with a null order type.
        if (DBCompany.getCurrentBusinessType().isRestaurant() && hasAvailableOrderTypes) {
            SelectOrderTypeFragment orderTypeFragment = new SelectOrderTypeFragment();
            orderTypeFragment.setListener(this);
            mNavigationFragment.pushFragmentAnimated(orderTypeFragment, false);
        } else {
            showMenu(null);
        }
    }

    /**
     * Returns early without a host navigation fragment or bar; otherwise labels the right button
     * as exit and hides the bar.
     */
    private void setUpNavigationBar(View view) {
        NavigationFragment navigationFragment = getNavigationFragment();
        if (navigationFragment == null) {
            return;
        }

        final View navigationBar = navigationFragment.getNavigationBar();
        if (navigationBar == null) {
            return;
        }

        Button rightButton = getNavigationItem().getRightButton();
        if (rightButton != null) {
            rightButton.setText(R.string.exit);
        }

        navigationBar.setVisibility(View.GONE);

        // Press-and-hold gesture: a touch down schedules the bar to appear after 5000 ms, and
        // lifting earlier cancels it. Once shown, the bar hides itself 5000 ms later, and
        // releasing then does not cancel the hide. Returning true consumes every touch on this
        // view.
        view.findViewById(R.id.hiddenView).setOnTouchListener(new View.OnTouchListener() {
            final Runnable showButtonRunnable = new Runnable() {
                @Override
                public void run() {
                    navigationBar.setVisibility(View.VISIBLE);
                    mHandler.postDelayed(hideButtonRunnable, 5000L);
                }
            };

            final Runnable hideButtonRunnable = new Runnable() {
                @Override
                public void run() {
                    navigationBar.setVisibility(View.GONE);
                }
            };

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mHandler.postDelayed(showButtonRunnable, 5000L);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mHandler.removeCallbacks(showButtonRunnable);
                }

                return true;
            }
        });
    }

    @Override
    public void onOrderTypeSelected(DBOrderType orderType) {
        showMenu(orderType);
    }

    private void showMenu(DBOrderType orderType) {
        BaseMenuFragment fragment;

        // Restaurants get the restaurant menu and every other business type the retail menu; each
        // menu starts a fresh order before the order type is set.
        if (DBCompany.getCurrentBusinessType().isRestaurant()) {
            fragment = new RestaurantMenuFragment();
        } else {
            fragment = new RetailMenuFragment();
        }

        fragment.initWithNewOrder();
        fragment.setOrderType(orderType);
        fragment.setListener(this);

        mNavigationFragment.pushFragmentAnimated(fragment, false);
    }

    @Override
    public void onBackNavigation() {
        mNavigationFragment.popFragmentAnimated(true);
    }

    @Override
    public void onProductSelected(DBProductService product) {

    }

    @Override
    public void startOver() {
        mNavigationFragment.popToRootFragmentAnimated(true);
    }

    @Override
    public void onCheckOut(final DBOrder order) {
        // Checkout is refused, with a warning, for an order with no items or with a customer total
        // of exactly 0.0.
        if (!order.getItems().isEmpty() && order.getCustomerTotal() != 0.0) {
            SelfOrderingCheckoutFragment checkoutFragment = new SelfOrderingCheckoutFragment();
            checkoutFragment.setOrder(order);
            checkoutFragment.setListener(this);
            mNavigationFragment.pushFragmentAnimated(checkoutFragment, false);
        }
        else {
            ICAlertDialog.toastMessage(R.string.empty_order_warning);
        }
    }

    @Override
    public void onStartNewOrder() {
        // Clears back to the welcome root, then acts as if the welcome page was tapped, so the
        // next customer starts at order type or menu.
        mNavigationFragment.popToRootFragmentAnimated(true);
        onWelcomeScreenClicked();
    }
}
