/*
 * Hosts the restaurant menu screen: a navigation stack with the top-level menu list in one
 * container and the menu items grid in another. Picking a top-level menu loads that menu into the
 * grid while the mode is Menu. Picking a product turns it into a DBProductService and hands it to
 * the listener set by setEventListener. Both child fragments are created with this fragment and
 * reused for its life.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.R;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.MenuItemsFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.TopLevelMenusFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class MenuFragment extends ICFragment implements TopLevelMenusFragment.EventListener,
        MenuItemsFragment.EventListener {

    private enum Mode {
        Menu,
        Search
    }

    private View view;

    private TopLevelMenusFragment mTopLevelMenuFragment = new TopLevelMenusFragment();
    private MenuItemsFragment mMenuInventoryFragment = new MenuItemsFragment();

    /**
     * In Search mode menu picks are ignored and the grid keeps its current content.
     */
    private Mode mMode = Mode.Menu;

    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void resetSelection() {
        mTopLevelMenuFragment.resetSelection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and returned on later calls, so the child transaction below runs
        // only on the first creation.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_menu, container, false);

        NavigationFragment navigationFragment = new NavigationFragment();
        navigationFragment.pushFragmentAnimated(mTopLevelMenuFragment, false);
        // The stack starts with the top-level menus and a hidden bar, shown without animation.
        navigationFragment.setNavigationBarHiddenAnimated(true, false);

        mTopLevelMenuFragment.setListener(this);
        mMenuInventoryFragment.setListener(this);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.menu_container, navigationFragment)
                .replace(R.id.inventory_container, mMenuInventoryFragment)
                .commit();

        return view;
    }

    @Override
    public void onItemSelected(DBMenuProduct.MenuProductItem item) {
        // The product is built even when no listener is set, but then it is not delivered.
        DBProductService productService = DBProductService.createFromMenuProductItem(item);
        if (mEventListener != null) {
            mEventListener.onProductSelected(productService);
        }
    }

    @Override
    public void onMenuSelected(DBMenu menu) {
        if (getMode() == Mode.Menu) {
            mMenuInventoryFragment.setMenu(menu);
        }
    }

    private EventListener mEventListener;
    public void setEventListener(EventListener listener) {
        this.mEventListener = listener;
    }

    public interface EventListener extends ICFragment.EventListener {
        void onProductSelected(DBProductService productService);
    }
}
