/*
 * Hosts the product attribute editor inside a navigation stack and turns its save requests into a
 * checked save of the order item. Done, onOrderItemSaveRequest and onSaveButtonClicked all run
 * validateOrderItemAndSave. That method validates the form fields first, then runs an asynchronous
 * gift card or membership check when the product needs one, and then calls saveOrderItem. Saving
 * writes the form into the model and runs the refund permission check and then the
 * salesperson-change check. Only after both succeed does it apply discount and salesperson, notify
 * the listener, close, and move an open walk-in to the item's stylist. The remaining menu-item
 * callbacks from the child are accepted and do nothing.
 */
package com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.BaseAttributesContainerFragment;
import com.velmeren.UI.Modules.Register.BaseAttributesFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.MenuItemAttributesContainer;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.Callback;

public class ProductAttributesContainerFragment extends BaseAttributesContainerFragment implements ProductAttributesFragment.EventListener {
    /**
     * Callbacks the parent page implements. getListener casts the base listener to this type, so a
     * listener of another type fails with a ClassCastException on the first notification.
     */
    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onSearchProductInOtherLocations(String value);
        void onOrderItemAttributesChanged(DBOrderItem orderItem);
        void onOrderItemApplySalesPersonToAllItems(DBEmployee salesPerson, boolean applyToAllItems);
        void onOrderItemDeleteRequest(DBOrderItem orderItem);
    }

    /**
     * The single child editor, created with the container; every form read, check and save step
     * below goes through this instance.
     */
    final ProductAttributesFragment mAttributesFragment = new ProductAttributesFragment();

    @Override
    protected int getLayoutResourceId() { return R.layout.fragment_product_attributes_container; }

    @Override
    protected BaseAttributesFragment getAttributesFragment() { return mAttributesFragment; }

    @Override
    public EventListener getListener() { return (EventListener) super.getListener(); }

    /**
     * Cancel closes without validating. Form edits are not written to the model on this path,
     * since formToModel only runs in saveOrderItem.
     */
    @Override
    protected View.OnClickListener getOnCancelListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListenerOnCloseEvent();
            }
        };
    }

    @Override
    protected View.OnClickListener getOnDoneListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               validateOrderItemAndSave();
            }
        };
    }

    /**
     * The base view is built first. The child's listener is set before it is pushed, without
     * animation, so its save and delete callbacks reach this container; the stack is then placed
     * into R.id.attributes_container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mAttributesFragment.setListener(this);
        mAttributesNavigation.pushFragmentAnimated(mAttributesFragment, false);
        getChildFragmentManager().beginTransaction().replace(R.id.attributes_container, mAttributesNavigation).commit();

        return view;
    }

    /**
     * Returns silently if the form is invalid or there is no order item. Gift cards and
     * memberships need an asynchronous check, so a one-shot listener is registered, the check is
     * started and the method returns; saving then happens inside that listener. Because of the
     * early return, a product flagged as both gift card and membership only takes the gift card
     * path.
     */
    private void validateOrderItemAndSave() {
        if (!mAttributesFragment.validateItemValues()) {
            return;
        }
        final DBOrderItem orderItem = mAttributesFragment.getOrderItem();
        if (orderItem == null) {
            return;
        }
        DBProductService productService = orderItem.getProductService();
        if (productService != null && productService.isGiftCard) {
            mAttributesFragment.setGiftCardCheckListener(new ProductAttributesFragment.CheckGiftCardListener() {
                @Override
                public void onGiftCardCheckDone(boolean isReload) {
                    // The listener clears itself first, so a later check cannot trigger this save
                    // a second time.
                    mAttributesFragment.setGiftCardCheckListener(null);
                    if (!mAttributesFragment.isGiftCardValidated()) {
                        return;
                    }
                    // isReload true asks the user to confirm reloading the card. Yes saves; No
                    // only cancels the dialog, so nothing is saved and the page stays open.
                    if (isReload) {
                        ICAlertDialog.confirm(R.string.gc_reload_dialog_title,
                                R.string.gc_reload_dialog_message, R.string.app_general_yes, R.string.app_general_no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        saveOrderItem();
                                        dialog.dismiss();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                    } else {
                        saveOrderItem();
                    }
                }
            });
            mAttributesFragment.checkGiftCardCode();
            return;
        }

        if (productService != null && productService.isMembership()) {
            mAttributesFragment.setMembershipCheckListener(new ProductAttributesFragment.CheckMembershipListener() {
                @Override
                public void onMembershipCheckDone(boolean needSave) {
                    // needSave false ends the flow with no save and no close.
                    mAttributesFragment.setMembershipCheckListener(null);
                    if (needSave) {
                        saveOrderItem();
                    }
                }
            });
            mAttributesFragment.processMembershipId();
            return;
        }

        saveOrderItem();
    }

    /**
     * formToModel runs before the order item is read, so the item handed to the checks carries the
     * form's values. Without a current user the method stops after that write, with no message and
     * no close.
     */
    private void saveOrderItem() {
        mAttributesFragment.formToModel();

        final DBOrderItem orderItem = mAttributesFragment.getOrderItem();
        final DBEmployee currentUser = DBEmployee.getCurrentUser();

        if (currentUser == null) {
            return;
        }

        // The two permission checks are nested: the salesperson-change check starts only after the
        // refund check succeeds. Either onError shows the exception message, or nothing for a null
        // exception, and leaves the page open. The approvedEmployee values are not used.
        mAttributesFragment.checkEmployeePermissionsForRefund(orderItem, currentUser, new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee approvedEmployee) {
                mAttributesFragment.checkEmployeePermissionsForSalesPersonChange(currentUser, new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee approvedEmployee) {
                        mAttributesFragment.applyDiscountToItem(orderItem);
                        mAttributesFragment.applySalespersonToItem(orderItem);

                        // Listeners are told and the page is closed before the walk-in lookup, so
                        // closing does not depend on a walk-in being found.
                        notifyAboutOrderItemSaved(orderItem);

                        DBCustomer customer = orderItem.getCustomer();
                        // Only when the item has both a customer and a stylist: the walk-in for
                        // that customer on this order that is neither deleted nor checked out gets
                        // the stylist as its employee. executeSingle yields one row or null, so at
                        // most one walk-in changes.
                        if (customer != null && orderItem.stylistId != null) {
                            DBWalkInCustomer activeWalkIn = new Select().from(DBWalkInCustomer.class)
                                    .where("isDeleted = 0 AND checkedOutDateTime IS NULL")
                                    .and("orderMId = ?", getOrder().mobileId)
                                    .and(DBWalkInCustomer.getCustomerIdSelection(customer))
                                    .executeSingle();
                            if (activeWalkIn != null) {
                                activeWalkIn.employeeId = orderItem.stylistId;
                                activeWalkIn.markAsUpdated();
                                activeWalkIn.saveAndNotifyChanges();
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (e != null) {
                            ICAlertDialog.error(e.getMessage());
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                if (e != null) {
                    ICAlertDialog.error(e.getMessage());
                }
            }
        });
    }

    /**
     * Order is salesperson, then the changed item, then close. The salesperson is sent even when
     * the apply-to-all flag is false, with that flag passed along.
     */
    private void notifyAboutOrderItemSaved(DBOrderItem orderItem) {
        notifyListenerOnSalesperson(mAttributesFragment.getSalesPerson(), mAttributesFragment.shouldApplySalespersonToAllItems());
        notifyListenerOnAttributesDidChange(orderItem);
        this.notifyListenerOnCloseEvent();
    }

    private void notifyListenerOnAttributesDidChange(DBOrderItem orderItem) {
        if (getListener() != null) {
            getListener().onOrderItemAttributesChanged(orderItem);
        }
    }

    private void notifyListenerOnSalesperson(DBEmployee salesPerson, boolean applyToAllItems) {
        if (getListener() != null) {
            getListener().onOrderItemApplySalesPersonToAllItems(salesPerson, applyToAllItems);
        }
    }

    @Override
    public void onOrderItemSaveRequest(DBOrderItem orderItem) {
        this.validateOrderItemAndSave();
    }

    /**
     * The item passed by the child is ignored; the container's own getOrderItem() is forwarded
     * instead.
     */
    @Override
    public void onOrderItemDeleteRequest(DBOrderItem orderItem) {
        if (getListener() != null) {
            getListener().onOrderItemDeleteRequest(this.getOrderItem());
        }
    }

    @Override
    public void onSearchProductInOtherLocations(String sku) {
        if (getListener() != null) {
            getListener().onSearchProductInOtherLocations(sku);
        }
    }

    /**
     * The menu-item style save button goes through the same validation path as Done.
     */
    @Override
    public void onSaveButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer) {
        this.validateOrderItemAndSave();
    }

    @Override public void onDeleteButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer) { }
    @Override public void onDuplicateButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer) { }
    @Override public void onVoidButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer) { }
    @Override public void onViewRecipeButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer, String recipeId) { }
    @Override public void onDuplicateAndVoidOriginal(MenuItemAttributesContainer menuItemAttributesContainer, DBOrderItem originalItem, DBOrderItem duplicatedItem) { }
}
