/*
 * Hosts a navigation stack whose root is the categories list. Choosing a category pushes a fresh
 * items list for it, with a back button that pops the stack. Choosing a product in that list is
 * forwarded to this page's listener. Resetting the page pops back to the categories root.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Categories.InventoryCategoriesFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Items.InventoryItemsFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

/**
 * The register's products page: the inventory categories, and the products of the category
 * picked; a product picked goes to the order.
 */
public class InventoryFragment extends RegisterSubPageFragment implements
        InventoryCategoriesFragment.EventListener, InventoryItemsFragment.EventListener {

    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onProductServiceSelected(DBProductService productService);
        void onSearchProductInOtherLocations(String searchQuery);
    }

    /**
     * The same instances are reused each time the view is created.
     */
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    private final InventoryCategoriesFragment mCategoriesFragment = new InventoryCategoriesFragment();

    public InventoryFragment() {
        setTitleResId(R.string.register_subpage_inventory);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inventory_container, container, false);

        // The categories list reports to this page and becomes the root of the stack without
        // animation.
        mCategoriesFragment.setListener(this);
        mCategoriesFragment.getNavigationItem().setTitle(R.string.register_subpage_inventory);
        mNavigationFragment.pushFragmentAnimated(mCategoriesFragment, false);

        // The navigation fragment is placed as a child fragment inside the container from the
        // layout.
        getChildFragmentManager().beginTransaction().replace(R.id.inventory_container, mNavigationFragment).commit();
        return view;
    }

    @Override
    public void resetToInitialState() {
        super.resetToInitialState();
        // Popping is skipped until a view exists, since the stack is only placed in onCreateView.
        if (getView() != null) {
            mNavigationFragment.popToRootFragmentAnimated(false);
        }
    }

    @Override
    public void onCategorySelected(DBCategory category) {
        // Each selection builds a new items list, so no state carries over from a category viewed
        // earlier.
        InventoryItemsFragment itemsFragment = new InventoryItemsFragment();
        // A null category is passed on as a null category id, and then no title is set below.
        itemsFragment.setCategoryId(category != null ? category.id : null);
        itemsFragment.setListener(this);

        FontRobotoMediumGlyphButton backButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        backButton.setText(R.string.register_subpage_inventory);
        // The back button carries the page title and pops the items list off the stack, animated.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigationFragment.popFragmentAnimated(true);
            }
        });
        itemsFragment.getNavigationItem().setLeftButton(backButton);
        if (category != null) {
            itemsFragment.getNavigationItem().setTitle(category.name);
        }

        mNavigationFragment.pushFragmentAnimated(itemsFragment, true);
    }

    @Override
    public void onProductServiceSelected(InventoryItemsFragment sender, DBProductService productService) {
        // The sender is ignored and only the product reaches the listener; nothing happens when no
        // listener is attached.
        if (getListener() != null) {
            getListener().onProductServiceSelected(productService);
        }
    }
}
