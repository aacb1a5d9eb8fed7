/*
 * Shows the restaurant module's MenuFragment inside the shared self ordering menu page.
 * onCreateView adds a frame after the base page's views, gives it a generated id and places the
 * menu fragment in it as a child. Products picked there go to the base's onProductServiceSelected.
 * Details open in a SelfOrderingProductDetailsFragment, and search changes have no effect here.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.MenuFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseMenuFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseProductDetailsFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.SelfOrderingProductDetailsFragment;

/**
 * The restaurant's menus for self ordering, as the restaurant page shows them.
 */
public class RestaurantMenuFragment extends BaseMenuFragment implements MenuFragment.EventListener {
    /**
     * Created once with this fragment and placed again each time the view is built.
     */
    private final MenuFragment mMenuFragment = new MenuFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout menuContainer = new FrameLayout(inflater.getContext());
        // A runtime id is needed because the fragment transaction finds its container by id.
        menuContainer.setId(View.generateViewId());
        // Height 0 with weight 1 gives the frame the space the base page's views leave; the weight
        // only takes effect when the base root is a LinearLayout.
        rootView.addView(menuContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        mMenuFragment.setEventListener(this);
        getChildFragmentManager().beginTransaction().replace(menuContainer.getId(), mMenuFragment).commit();

        return rootView;
    }

    @Override
    protected BaseProductDetailsFragment createProductDetailsFragment() {
        return new SelfOrderingProductDetailsFragment();
    }

    @Override
    protected void onSearchChanged(String searchPhrase) {
    }

    @Override
    public void onProductSelected(DBProductService productService) {
        onProductServiceSelected(productService);
    }
}
