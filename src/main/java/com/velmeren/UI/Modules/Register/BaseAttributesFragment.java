/*
 * Base form for editing one order item's attributes, where subclasses map the item to and from
 * form fields through modelToForm and formToModel. It keeps the salesperson option in step with
 * company and employee data through broadcasts and forces return items to negative quantities.
 * Disabling tax, refunds and salesperson changes are held behind manager pincode checks. While
 * resumed, it can save automatically when a scale reports a stable weight. It also reconciles a
 * meal's side items in the order with the related-products field, reusing, removing or adding side
 * order items and pricing them against the meal's included count.
 */
package com.velmeren.UI.Modules.Register;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.MenuItemAttributesContainer;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.DiscountFormItem;
import com.velmeren.UI.Shared.Forms.Specific.PriceFormItem;
import com.velmeren.UI.Shared.Forms.Specific.QuantityFormItem;
import com.velmeren.UI.Shared.Forms.Specific.RelatedProductsItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseAttributesFragment extends FormFragment {
    protected static final double MAX_PRODUCT_QUANTITY_TO_SELL = 9999;

    protected DBOrderItem mOrderItem;

    /**
     * Set by callers through setOriginalSalesPerson; isSalesPersonValueDidChange compares the
     * field's current value against it.
     */
    private DBEmployee mOriginalSalesPerson;

    protected ScrollView mFormContainer;

    protected QuantityFormItem mQuantityFormItem;
    protected QuantityFormItem mTareFormItem;
    protected PriceFormItem mPriceFormItem;

    protected QuantityFormItem getQuantityItem() { return mQuantityFormItem; }
    protected PriceFormItem getPriceItem() { return mPriceFormItem; }

    /**
     * Registered and unregistered in observeBroadcasts for company data changes, company switches
     * and employee data changes.
     */
    protected BroadcastReceiver mEmployeeRelatedDataDidChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadEmployeeRelatedData();
        }
    };

    /**
     * Null when no item is set; otherwise the order that owns the item.
     */
    public DBOrder getOrder() {
        return getOrderItem() != null
                ? getOrderItem().getOrder()
                : null;
    }

    public DBOrderItem getOrderItem() {
        return this.mOrderItem;
    }

    public void setOrderItem(DBOrderItem item) {
        this.mOrderItem = item;

        // Form fields exist only once there is a view, so before that only the field is stored.
        if (getView() != null) {
            modelToForm();
        }
    }

    public abstract DBOrderItem formToModel() throws Exception;

    protected abstract void modelToForm();

    protected void reloadEmployeeRelatedData() {
        OptionFormItem salespersonItem = getSalespersonItem();
        // Subclasses without a salesperson field return null, and then nothing is reloaded.
        if (salespersonItem == null) {
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        // Validators are cleared first so the non-empty rule is present only while the current
        // company requires a salesperson, and it does not pile up over repeated reloads.
        salespersonItem.resetValidators();
        if (company != null && company.isSalesPersonRequired) {
            salespersonItem.addValidator(new NonEmptyObjectValidator());
        }

        // The option list is rebuilt from DBEmployee.getSalesPersons on every reload, for example
        // after an employee sync.
        salespersonItem.setOptionsModels(DBEmployee.getSalesPersons());
    }

    @Override
    protected void observeBroadcasts(boolean enable) {
        super.observeBroadcasts(enable);

        BroadcastManager.observeBroadcasts(enable,
                mEmployeeRelatedDataDidChangeListener,
                SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                "COMPANY_DID_SWITCH_EVENT",
                SyncableEntity.getDataDidChangeEventName(DBEmployee.class));
    }

    public DBEmployee getOriginalSalesPerson() {
        return mOriginalSalesPerson;
    }

    public void setOriginalSalesPerson(DBEmployee salesPerson) {
        mOriginalSalesPerson = salesPerson;
    }

    public boolean isSalesPersonValueDidChange() {
        // Without a view there is no form value to compare, so no change is reported.
        if (getView() == null) {
            return false;
        }

        return getSalespersonItem().getValue() != getOriginalSalesPerson();
    }

    public void applySalespersonToItem(DBOrderItem item) {
        // Leaves the item's salesperson untouched until the view exists.
        if (getView() == null) {
            return;
        }

        DBEmployee salesPerson = getSalesPerson();
        item.setSalesPerson(salesPerson);
    }

    public DBEmployee getSalesPerson() {
        OptionFormItem salespersonItem = getSalespersonItem();
        return salespersonItem == null ? null : (DBEmployee) salespersonItem.getValue();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scale listening follows the resume and pause cycle, so weights are handled only while
        // the fragment is in the foreground.
        monitorScaleEvents(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        monitorScaleEvents(false);
    }

    public void resetToInitialState() {
        if (getQuantityItem() != null) {
            getQuantityItem().invalidateSettings();
        }
        // Scale monitoring is stopped here; the next onResume starts it again.
        monitorScaleEvents(false);

        reloadEmployeeRelatedData();

        if (mFormContainer != null) {
            // The scroll is queued on the view's message queue instead of running at once, so the
            // form ends up at its top.
            mFormContainer.post(new Runnable() {
                @Override
                public void run() {
                    mFormContainer.scrollTo(0, 0);
                }
            });
        }
    }

    private void monitorScaleEvents(boolean enable) {
        if (getQuantityItem() != null) {
            getQuantityItem().monitorScaleEvents(enable, mWeightUpdatesListener);
        }
    }

    /**
     * Auto-save path. A stable weight saves through the listener only if the skip-confirmation
     * setting is on, the event comes from the main quantity field, the price is non-zero, a
     * listener is set and validation passes.
     */
    private QuantityFormItem.WeightUpdatesEventListener mWeightUpdatesListener = new QuantityFormItem.WeightUpdatesEventListener() {
        @Override
        public void onStableWeightReceived(QuantityFormItem sender, double receivedWeight) {
            // When the setting is off, the user confirms the weight by hand, so nothing happens
            // here.
            if (!Settings.getBool("SKIP_WEIGHT_CONFIRMATION")) {
                return;
            }

            // Ignores events from any quantity item other than the main quantity field.
            if (sender != getQuantityItem()) {
                return;
            }

            // Don't confirm items with a zero price.
            if (getPriceItem().getValue() == 0) {
                return;
            }

            if (getListener() == null) {
                return;
            }

            // Validates without showing errors; on failure the form stays open for the user to
            // fix. Null is passed in place of a clicked view.
            if (validateItemValues(false)) {
                getListener().onSaveButtonClicked(null);
            }
        }
    };

    protected abstract OptionFormItem getSalespersonItem();

    @Override
    public boolean validateItemValues(boolean showErrors) {
        // Quantity is checked before the base validation and ends it on failure, so in that case
        // only the quantity error is shown.
        if (getQuantityItem() != null && !getQuantityItem().validateValue()) {
            if (showErrors) {
                getQuantityItem().showFailedValidationState();
            }

            return false;
        }

        return super.validateItemValues(showErrors);
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
        if (item == getQuantityItem()) {
            QuantityFormItem quantityItem = getQuantityItem();

            Double value = quantityItem.getValue();
            // For a return item a positive entry is flipped negative and written back, so typing 3
            // gives -3. Zero and negative values pass unchanged.
            if (getOrderItem() != null && getOrderItem().isReturn() && value > 0) {
                value = -Math.abs(value);
                quantityItem.setValue(value);
            }
        }

        SwitchFormItem taxableItem = getTaxableStateItem();
        if (item == taxableItem) {
            // Turning tax on needs no check. Turning it off asks for a manager pincode, and if the
            // permission step reports an error the switch is set back to on.
            if ((boolean) newValue) {
                return;
            }

            PincodeDialog.runActionWithPermission(
                    DBEmployee.getCurrentUser(), 4,
                    R.string.enter_managers_pincode_to_disable_tax,
                    R.string.user_has_no_permissions_for_disabling_tax,
                    new Callback<DBEmployee>() {
                        @Override
                        public void onError(Exception error) {
                            taxableItem.setValue(true);
                        }
                    },
                    getFragmentManager());
        }
    }

    @Override
    public MenuItemAttributesContainer.ItemControlsListener getListener() {
        // Narrows the base listener so onSaveButtonClicked is reachable; a listener not
        // implementing this interface makes the cast throw.
        return (MenuItemAttributesContainer.ItemControlsListener)super.getListener();
    }

    /**
     * Fills the related-products field from the order. Side items that share this item's
     * mealGroupNumber are grouped by productId. Each group whose product appears among the field's
     * related products sets that entry's quantity to the group size, and only those matched
     * entries become the field value.
     */
    protected void mealProductsToForm(TextView titleView, RelatedProductsItem formItem) {
        DBOrder order = getOrder();
        DBOrderItem item = getOrderItem();
        DBProductService productService = item.getProductService();

        // Without a product service the field and the title are left as they are.
        if (productService != null) {
            formItem.setProductService(productService);
            List<DBOrderItem> mealItems = order.getMealSidesItems(item.mealGroupNumber);
            List<DBMenuProduct.RelatedProductItem> productValue = formItem.getRelatedProducts();

            Map<Integer, List<DBOrderItem>> relatedProductItemsByProductId = ListHelper.groupBy(
                mealItems,
                new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
                    @Override
                    public Integer getItem(DBOrderItem element) {
                        return element.productId;
                    }
                }
            );
            // Mark related products already in the meal with their current quantity
            List<DBMenuProduct.RelatedProductItem> menuProductItems = new ArrayList<>();
            for (final Map.Entry<Integer, List<DBOrderItem>> entry : relatedProductItemsByProductId.entrySet()) {
                final Integer productId = entry.getKey();
                List<DBOrderItem> items = entry.getValue();

                DBMenuProduct.RelatedProductItem item1 = ListHelper.firstOrDefault(
                    productValue,
                    new ListHelper.ItemDelegate<DBMenuProduct.RelatedProductItem, Boolean>() {
                        @Override
                        public Boolean getItem(DBMenuProduct.RelatedProductItem element) {
                            return element.productId.equals(productId);
                        }
                    }
                );

                if (item1 != null) {
                    // Two fries side items in the meal, for example, give the fries entry a
                    // quantity of 2.
                    item1.quantity = items.size();
                    menuProductItems.add(item1);
                }
            }

            formItem.setValue(menuProductItems);

            // maximumSelection is shown as the included count and maximumItemAllowed as the
            // allowed count; a null or zero value omits that part. With allowed 3 and included 2,
            // the title is the meal-items text followed by a bracket holding the allowed label
            // with 3, a comma, and the included label with 2.
            int required = productService.maximumSelection == null ? 0 : productService.maximumSelection;
            int allowed = productService.maximumItemAllowed == null ? 0 : productService.maximumItemAllowed;
            String headingTitle = LocalizationManager.getString(R.string.meal_items);
            List<String> headingSuffixes = new ArrayList<>();
            if (allowed > 0) {
                headingSuffixes.add(LocalizationManager.getString(R.string.meal_items_allowed) + allowed);
            }
            if (required > 0) {
                headingSuffixes.add(LocalizationManager.getString(R.string.meal_items_included) + required);
            }
            if (headingSuffixes.size() > 0) {
                headingTitle += " (" + ListHelper.join(headingSuffixes, ", ") + ")";
            }
            titleView.setText(headingTitle);

            // The title is hidden when the product offers no related products.
            titleView.setVisibility(productValue.size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reconciles the order's side items for this meal with the field value. Existing side items
     * are trimmed or updated in place, and only newly created side order items are returned.
     */
    protected List<DBOrderItem> formToMealProducts(RelatedProductsItem formItem) throws Exception {
        List<DBOrderItem> result = new ArrayList<>();

        DBOrder order = getOrder();
        DBOrderItem item = getOrderItem();
        DBProductService productService = item.getProductService();

        if (productService != null) {
            List<DBMenuProduct.RelatedProductItem> productValue = formItem.getValue();
            List<DBOrderItem> mealSideItems = order.getMealSidesItems(item.mealGroupNumber);

            Map<Integer, List<DBOrderItem>> relatedProductItemsByProductId = ListHelper.groupBy(
                    mealSideItems,
                    new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
                        @Override
                        public Integer getItem(DBOrderItem element) {
                            return element.productId;
                        }
                    }
            );

            List<DBOrderItem> itemsToRemove = new ArrayList<>();
            // Collects the product ids present in the field value.
            List<Object> uncheckedRelatedProductIds = ListHelper.select(
                    productValue,
                    new ListHelper.ItemDelegate<DBMenuProduct.RelatedProductItem, Object>() {
                        @Override
                        public Object getItem(DBMenuProduct.RelatedProductItem element) {
                            return element.productId;
                        }
                    }
            );

            for (final Map.Entry<Integer, List<DBOrderItem>> entry : relatedProductItemsByProductId.entrySet()) {
                final Integer productId = entry.getKey();
                List<DBOrderItem> orderItems = entry.getValue();
                // Products no longer in the field lose all their side items. Kept products lose
                // only the items beyond the chosen quantity, so 3 existing items with quantity 1
                // remove the items at indices 1 and 2.
                if (!uncheckedRelatedProductIds.contains(productId)) {
                    itemsToRemove.addAll(orderItems);
                } else {
                    DBMenuProduct.RelatedProductItem productItem = ListHelper.firstOrDefault(
                            productValue,
                            new ListHelper.ItemDelegate<DBMenuProduct.RelatedProductItem, Boolean>() {
                                @Override
                                public Boolean getItem(DBMenuProduct.RelatedProductItem element) {
                                    return element.productId.equals(productId);
                                }
                            }
                    );

                    if (orderItems.size() > productItem.quantity) {
                        for (int i = productItem.quantity; i < orderItems.size(); i++) {
                            itemsToRemove.add(orderItems.get(i));
                        }
                    }
                }
            }

            for (DBOrderItem orderItem : itemsToRemove) {
                order.removeItem(orderItem, false);
            }

            int productAddedCount = 0;
            int maximumSelection = productService.maximumSelection == null ? 0 : item.getProductService().maximumSelection;
            for (DBMenuProduct.RelatedProductItem productItem : productValue) {
                List<DBOrderItem> orderItems = new ArrayList<>();
                final DBProductService product = DBProductService.createFromRelatedProductItem(productItem);

                // reuse the side items already in the order for this product
                if (relatedProductItemsByProductId.containsKey(productItem.productId)) {
                    // The grouped list still holds the trimmed surplus items, but only indices
                    // below the quantity are reused, and those were kept.
                    orderItems = relatedProductItemsByProductId.get(productItem.productId);
                }

                for (int i = 0; i < productItem.quantity; i++) {
                    DBOrderItem orderItem;
                    // Positions beyond the existing items create new side order items tied to this
                    // meal group. actionsRequired is set when the product has any required
                    // modifier set.
                    if (i >= orderItems.size()) {
                        orderItem = order.addProductService(product, false, false);
                        orderItem.isMeal = false;
                        orderItem.mealGroupNumber = item.mealGroupNumber;
                        List<DBMenuModifierSet.ModifierSetItem> modifierSetItems = DBMenuModifierSet.getModifierSetItems(product);
                        int requiredActionsCount = ListHelper.filter(
                                modifierSetItems,
                                new ListHelper.ItemDelegate<DBMenuModifierSet.ModifierSetItem, Boolean>() {
                                    @Override
                                    public Boolean getItem(DBMenuModifierSet.ModifierSetItem element) {
                                        return element.isRequired();
                                    }
                                }
                        ).size();
                        orderItem.actionsRequired = requiredActionsCount > 0;
                        result.add(orderItem);
                    } else {
                        orderItem = orderItems.get(i);
                    }

                    // Each side item, reused or new, takes the meal item's customer fields.
                    orderItem.customerGroupNumber = item.customerGroupNumber;
                    orderItem.customerId = item.customerId;
                    orderItem.customerMobileId = item.customerMobileId;
                    // productAddedCount runs across all products, so the first maximumSelection
                    // sides are free and the rest cost the product price. With maximumSelection 2,
                    // fries x2 and salad x1, both fries are priced 0 and the salad at full price.
                    // With maximumSelection 0, every side is charged.
                    orderItem.price = ++productAddedCount > maximumSelection ? product.price : 0;
                    orderItem.onItemChanged();
                }
            }
        }

        return result;
    }

    protected abstract DiscountFormItem getDiscountItem();

    /**
     * False when the subclass has no discount field.
     */
    public boolean isDiscountValueDidChange() {
        return
            getDiscountItem() != null
            && getDiscountItem().isDiscountsChanged();
    }

    public void applyDiscountToItem(DBOrderItem item) {
        if (isDiscountValueDidChange()) {
            // Discounts are written only when the field reports a change, so this method leaves
            // other items' discounts as they are.
            item.setItemLevelDiscountsToApply((List) getDiscountItem().getValue());
        }
    }

    protected abstract SwitchFormItem getTaxableStateItem();

    public void checkEmployeePermissionsForRefund(DBOrderItem item, DBEmployee employee, final Callback<DBEmployee> callback) {
        // Positive quantities need no check and succeed with the given employee. Zero or negative
        // quantities go through a manager pincode dialog, and the callback receives the employee
        // who entered the pincode.
        if (item.quantity > 0) {
            callback.onSuccess(employee);
            return;
        }

        PincodeDialog.runActionWithPermission(
                employee, 5,
                R.string.enter_managers_pincode_to_make_refund,
                R.string.user_has_no_permissions_for_refund,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee enteredEmployee) {
                        callback.onSuccess(enteredEmployee);
                    }
                },
                getFragmentManager());
    }

    public void checkEmployeePermissionsForSalesPersonChange(DBEmployee employee, final Callback<DBEmployee> callback) {
        // Fails with an error before the view exists, since the field value is not available yet.
        if (getView() == null) {
            callback.onError(new Exception("Salesperson form item has not been initialised"));
            return;
        }

        // An unchanged salesperson succeeds at once with the given employee.
        if (!isSalesPersonValueDidChange()) {
            callback.onSuccess(employee);
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            PincodeDialog.runActionWithPermission(
                    employee, 294,
                    R.string.enter_managers_pincode_to_change_salesperson,
                    R.string.user_has_no_permissions_for_salesperson_change,
                    new Callback<DBEmployee>() {
                        @Override
                        public void onSuccess(DBEmployee enteredEmployee) {
                            callback.onSuccess(enteredEmployee);
                        }
                    },
                    fragmentManager);
        }
    }
}
