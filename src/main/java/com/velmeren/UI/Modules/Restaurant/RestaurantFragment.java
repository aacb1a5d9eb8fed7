/*
 * Puts the restaurant menu beside the register that RegisterFragment builds, and routes the menu's
 * events and the item attributes page's events into the register's order methods. Tapping a cart
 * item opens a MenuItemAttributesContainer over the menu. At most one such page is open at a time,
 * held in mItemAttributes, and a completed save, delete, duplicate or void closes it. Order edits
 * run through performActionOnOrder. Save and void first pass employee permission checks, whose
 * success callbacks carry on the work.
 */
package com.velmeren.UI.Modules.Restaurant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.RegisterFragment;
import com.velmeren.UI.Modules.Register.Subpages.OrderType.OrderTypeContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes.ProductAttributesFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.MenuItemAttributesContainer;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.MenuFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.isskit.Helpers.Callback;

/**
 * The register of the restaurant businesses: the menu beside the register's cart and detail pages; an item's
 * attributes open over the menu.
 */
public class RestaurantFragment extends RegisterFragment implements MenuFragment.EventListener,
        MenuItemAttributesContainer.ItemControlsListener {
    /**
     * The attributes page now shown over the menu, or null when none is open. closeItemAttributes
     * removes it and resets this field.
     */
    private MenuItemAttributesContainer mItemAttributes;
    /**
     * Cached root view. Later onCreateView calls return it, so the register part is built by
     * super.onCreateView only once.
     */
    private View mRestaurantView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRestaurantView != null) {
            return mRestaurantView;
        }

        mRestaurantView = inflater.inflate(R.layout.fragment_restaurant, container, false);
        ViewGroup registerContainer = mRestaurantView.findViewById(R.id.register_container);
        // The register's own view is inflated into register_container inside the restaurant
        // layout, so one root holds both the menu and the register.
        registerContainer.addView(super.onCreateView(inflater, registerContainer, savedInstanceState));

        return mRestaurantView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // a menu adds its own pages once, with its first view: the page shown again gets a new menu
        MenuFragment menuFragment = new MenuFragment();
        menuFragment.setEventListener(this);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.restaurant_menu_container, menuFragment)
                .commit();
    }

    @Override
    protected Module.Type getModuleType() {
        return Module.Type.RESTAURANT;
    }

    @Override
    public void onProductSelected(DBProductService productService) {
        onProductServiceSelected(productService, null, null, false);
    }

    @Override
    public void onOrderItemSelected(final DBOrderItem orderItem) {
        // Items with a system item source get no attributes page, and the tap is ignored.
        if (DBOrderItem.ItemSource.fromValue(orderItem.itemSource).isSystem()) {
            return;
        }

        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                // Closing any open page first keeps a single attributes page. The new page is
                // added on top of the menu container rather than replacing the menu.
                closeItemAttributes();
                mItemAttributes = new MenuItemAttributesContainer();
                mItemAttributes.setListener(RestaurantFragment.this);
                mItemAttributes.setOrderItem(orderItem);
                getChildFragmentManager().beginTransaction().add(R.id.restaurant_menu_container, mItemAttributes).commit();
            }
        });
    }

    private void closeItemAttributes() {
        if (mItemAttributes != null) {
            getChildFragmentManager().beginTransaction().remove(mItemAttributes).commit();
            mItemAttributes = null;
        }
    }

    @Override
    protected void showValidationError(DBOrder.OrderInvalidException exception) {
        DBOrder.OrderInvalidException.Type invalidType = exception.getType();
        // When the order type or its details are missing, the order type subpage opens before the
        // error is shown, so the user lands where the missing value is entered.
        if (invalidType == DBOrder.OrderInvalidException.Type.OrderTypeMissing
                || invalidType == DBOrder.OrderInvalidException.Type.OrderTypeInfoMissing) {
            onOrderSubPageSelected(OrderTypeContainerFragment.class);
        }

        super.showValidationError(exception);
    }

    @Override
    public void onSaveButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer) {
        final ProductAttributesFragment attributes = menuItemAttributesContainer.getAttributesFragment();
        final DBEmployee currentUser = DBEmployee.getCurrentUser();
        // If the form fails validation or no employee is signed in, nothing changes and the page
        // stays open.
        if (!attributes.validateItemValues() || currentUser == null) {
            return;
        }

        final DBOrderItem orderItem = attributes.formToModel();
        // Two checks run in sequence: refund permission, then salesperson change. The item is
        // changed only if both report success. The approved employee each callback receives is not
        // used. The callbacks may run later, so they capture orderItem and attributes as finals.
        attributes.checkEmployeePermissionsForRefund(orderItem, currentUser, new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee approvedEmployee) {
                attributes.checkEmployeePermissionsForSalesPersonChange(currentUser, new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee approvedEmployee) {
                        // Discount and salesperson are written onto the model from formToModel
                        // before the register hears the item changed. When the page asks for it,
                        // the page's salesperson is also passed on for all items.
                        attributes.applyDiscountToItem(orderItem);
                        attributes.applySalespersonToItem(orderItem);
                        if (attributes.shouldApplySalespersonToAllItems()) {
                            onOrderItemApplySalesPersonToAllItems(attributes.getSalesPerson(), true);
                        }
                        onOrderItemAttributesChanged(orderItem);
                        closeItemAttributes();
                    }
                });
            }
        });
    }

    @Override
    public void onDeleteButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer) {
        // The page is closed before the delete request, so it is gone whatever the register does
        // with that request.
        closeItemAttributes();
        onOrderItemDeleteRequest(menuItemAttributesContainer.getOrderItem());
    }

    @Override
    public void onDuplicateButtonClicked(final MenuItemAttributesContainer menuItemAttributesContainer) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                DBOrder order = getOrder();
                DBOrderItem orderItem = menuItemAttributesContainer.getOrderItem();
                try {
                    // The copy goes right after the original: an item at index 2 gets its copy at
                    // index 3. A failure is reported, and the page still closes and the cart is
                    // still redrawn.
                    order.duplicateOrderItem(orderItem, order.getItems().indexOf(orderItem) + 1);
                } catch (Exception e) {
                    ICAlertDialog.reportException(e);
                }
                closeItemAttributes();
                invalidateShoppingCart();
            }
        });
    }

    @Override
    public void onVoidButtonClicked(final MenuItemAttributesContainer menuItemAttributesContainer) {
        // The void happens only in the success callback of PincodeDialog.runActionWithPermission
        // for the current user. The employee that callback returns is recorded as approver, and no
        // void reason is passed.
        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), 208,
                R.string.enter_pin_code_for_void_item, R.string.user_has_no_permissions_to_void, new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(final DBEmployee approvedEmployee) {
                        performActionOnOrder(new Runnable() {
                            @Override
                            public void run() {
                                getOrder().voidItem(menuItemAttributesContainer.getOrderItem(), null, approvedEmployee);
                                closeItemAttributes();
                                invalidateShoppingCart();
                            }
                        });
                    }
                }, getFragmentManager());
    }

    @Override
    public void onViewRecipeButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer, String recipeId) { }

    @Override
    public void onDuplicateAndVoidOriginal(MenuItemAttributesContainer menuItemAttributesContainer,
                                           DBOrderItem originalItem, DBOrderItem duplicatedItem) { }
}
