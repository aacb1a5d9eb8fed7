package com.velmeren.UI.Modules.Restaurant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.RegisterFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.MenuFragment;

/**
 * The register of the restaurant businesses: the menu beside the register's cart and detail pages.
 */
public class RestaurantFragment extends RegisterFragment implements MenuFragment.EventListener {
    private final MenuFragment mMenuFragment = new MenuFragment();
    private View mRestaurantView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRestaurantView != null) {
            return mRestaurantView;
        }

        mRestaurantView = inflater.inflate(R.layout.fragment_restaurant, container, false);
        ViewGroup registerContainer = mRestaurantView.findViewById(R.id.register_container);
        registerContainer.addView(super.onCreateView(inflater, registerContainer, savedInstanceState));

        mMenuFragment.setEventListener(this);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.restaurant_menu_container, mMenuFragment)
                .commit();

        return mRestaurantView;
    }

    @Override
    protected Module.Type getModuleType() {
        return Module.Type.RESTAURANT;
    }

    @Override
    public void onProductSelected(DBProductService productService) {
        productToBuyReceived(productService);
    }
}
