/*
 * Runs the register screen: it builds the current order and hosts two child fragments, a master
 * one that acts as the shopping cart and a detail one that shows sub-pages, and it applies their
 * events to the order held by the base class. Many order changes are wrapped in
 * performActionOnOrder and end with invalidateShoppingCart to redraw the cart. Before checkout,
 * validateOrderAndRunIfValid runs local checks and then a chain of server steps (tax, delivery,
 * promotions, rewards, cash register), where each step calls the next on success. Broadcast
 * receivers keep walk-in check-ins, customer data and deleted orders in step with saved orders.
 * Fields that hold in-flight server tasks stop a second request from starting while one is
 * running.
 */
package com.velmeren.UI.Modules.Register;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBDiscountAppliedToProductService;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderPackageItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.ActionCallback;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Managers.AstroRewardsSyncManager;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask;
import com.velmeren.Syncronization.Specific.Astro.ValidateAstroRewardsTask;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.Syncronization.Specific.GetAvalaraTaxTask;
import com.velmeren.Syncronization.Specific.Shipping.ValidateDeliveryTask;
import com.velmeren.Syncronization.Specific.TeeSheet.GetCheckInDetailsTask;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCheckIn;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCustomer;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetGroupItem;
import com.velmeren.Syncronization.Specific.TeeSheet.UpdateCheckInTask;
import com.velmeren.Syncronization.Specific.TeeSheet.VoidCheckInTask;
import com.velmeren.Syncronization.Specific.WalkInCustomersPutTask;
import com.velmeren.UI.Modules.Register.Subpages.Astro.AstroRewardsPopup;
import com.velmeren.UI.Modules.Register.Subpages.Customer.CustomerPrepaidPackagesPopupFragment;
import com.velmeren.UI.Modules.Register.Subpages.Customer.RegisterCustomersListContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.MatrixCombinationsPopupFragment;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes.ProductAttributesContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.Register.Subpages.Shipping.ShippingContainerFragment;
import com.velmeren.UI.RootPage.Info.InfoWebView.InfoWebViewDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Implements the listener interfaces of the master container, detail container, matrix
 * combinations popup and prepaid packages popup, so those child fragments and popups report user
 * actions back here, where they are applied to the order.
 */
public class RegisterFragment extends BaseRegisterFragment implements RegisterMasterContainerFragment.EventListener, RegisterDetailContainerFragment.EventListener, MatrixCombinationsPopupFragment.EventListener, CustomerPrepaidPackagesPopupFragment.EventListener {
    /**
     * Cart side of the screen, also returned by getShoppingCartFragment so the base class drives
     * the cart through it. Created in onCreateView; the small forwarding helpers below check it
     * for null before using it.
     */
    private RegisterMasterContainerFragment mMasterFragment;
    /**
     * Detail side that hosts sub-pages such as the customer list, item attributes and shipping
     * form. validateOrder inspects its current sub-page, and addRegisterSubPage delegates to it.
     */
    private RegisterDetailContainerFragment mDetailFragment;
    /**
     * A new instance is created each time a product needs a combination choice; the chosen
     * combinations come back through onMatrixCombinationsSelected.
     */
    private MatrixCombinationsPopupFragment mMatrixCombinationsPopupFragment;
    /**
     * Created only when the packages button is pressed for a valid customer; the chosen package
     * item comes back through onPrepaidPackageItemSelected.
     */
    private CustomerPrepaidPackagesPopupFragment mCustomerPrepaidPackagesPopupFragment;
    /**
     * Non-null while a tax request is in flight. requestAvalaraTaxIfNeeded then returns true
     * without starting another request, and the completion listener sets it back to null before
     * handling the result.
     */
    private GetAvalaraTaxTask mGetAvalaraTaxTask = null;
    /**
     * Non-null while a delivery validation runs; validateOrderTypeOnServerIfNeeded treats it as
     * busy, and both the success and error handlers clear it.
     */
    private ValidateDeliveryTask mValidateDeliveryTask = null;
    /**
     * Non-null while reward validation runs; together with mIsAstroRewardsSyncInProgress it makes
     * performAstroProcessingIfNeeded report busy instead of starting a second round.
     */
    private ValidateAstroRewardsTask mValidateAstroRewardsTask;

    /**
     * Set when checkAstroRewardsOnServer starts its lookup and cleared first thing in that
     * lookup's completion listener.
     */
    private boolean mIsAstroRewardsSyncInProgress = false;

    /**
     * Keeps the order's customer data current when customer records change in the local database.
     */
    private BroadcastReceiver mCustomerDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBOrder order = getOrder();
            if (order == null) {
                return;
            }

            DBCustomer orderCustomer = order.getCustomer();
            // Guest and unsynced customers are skipped entirely, so their in-memory data is never
            // replaced by a reload.
            if (orderCustomer != null && (orderCustomer.isGuest || !orderCustomer.isSynced())) {
                return;
            }

            ArrayList<Integer> entitiesIDs = intent.getIntegerArrayListExtra("ENTITIES_IDS");
            // With no customer on the order, any change triggers a reload. With a customer, only a
            // broadcast whose ENTITIES_IDS list holds that customer's id does, so a broadcast
            // without the list is ignored.
            if (orderCustomer == null || (entitiesIDs != null && entitiesIDs.contains(orderCustomer.id))) {
                order.reloadCustomerData();
            }
        }
    };

    /**
     * After any order save, brings the walk-in check-ins still open on that order in line with it:
     * a complete order stamps a checkout time, an on-hold order sets OnHold status, and every
     * other save sets Done.
     */
    private BroadcastReceiver mOrderDidSaveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<DBWalkInCustomer> walkInCustomers = new ArrayList<>();

            DBOrder order = (DBOrder)intent.getSerializableExtra("ORDER_KEY");
            // Finds check-ins linked by the order's mobile id that are neither deleted nor checked
            // out, so check-ins closed by an earlier save are not touched again.
            List<DBWalkInCustomer> checkInCustomers = new Select().from(DBWalkInCustomer.class)
                    .where("orderMId = ?", order.mobileId).where("isDeleted = 0")
                    .and("checkedOutDateTime is null").execute();

            boolean isOrderComplete = order.isComplete();
            boolean isOnHold = order.isOnHold();

            for (DBWalkInCustomer checkInCustomer : checkInCustomers) {
                // A save of an unfinished order writes null here, which keeps the check-in open so
                // the next save of the same order still finds it.
                checkInCustomer.checkedOutDateTime = isOrderComplete ? DateUtil.sqlNow() : null;
                checkInCustomer.status = isOnHold ? DBWalkInCustomer.CheckInStatus.OnHold.getStatusId() : DBWalkInCustomer.CheckInStatus.Done.getStatusId();
                checkInCustomer.markAsUpdated();
                checkInCustomer.saveAndNotifyChanges();

                // Only check-ins that already have a server id are pushed when the order
                // completes; those without an id keep just the local save above.
                if (isOrderComplete && checkInCustomer.id != null) {
                    walkInCustomers.add(checkInCustomer);
                }
            }

            // One background put task carries the whole batch, and nothing is sent when no
            // check-in qualified.
            if (walkInCustomers.size() > 0) {
                WalkInCustomersPutTask.runInBackground(walkInCustomers);
            }
        }
    };

    /**
     * When any order is deleted, its related data is cleaned up, and if it was the order on screen
     * a fresh order replaces it.
     */
    private BroadcastReceiver mOrderDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBOrder deletedOrder = (DBOrder)intent.getSerializableExtra("ORDER_KEY");

            DBOrder currentOrder = getOrder();
            // Compared by database id, so an unsaved current order (null id) never counts as the
            // deleted one.
            boolean deletedOrderIsCurrent = currentOrder != null && currentOrder.getId() != null &&
                    currentOrder.getId().equals(deletedOrder.getId());

            // Runs for every deleted order, current or not; cleanUpRelatedOrderData itself returns
            // early for completed orders.
            cleanUpRelatedOrderData(deletedOrder);

            if (deletedOrderIsCurrent) {
                initWithNewOrder();
            }
        }
    };

    /**
     * Adds a product straight to the cart only when it needs neither attribute entry nor a matrix
     * choice; otherwise nothing happens here. A kit is expanded into its components, but only when
     * none of them needs attributes, so a kit with any such component adds nothing. Exceptions are
     * only printed.
     */
    @Override
    protected void productToBuyReceived(final DBProductService product) {
        if (!product.hasRequiredAttributes() && !product.needsMatrixCombinationSelection()) {
            try {
                List<DBProductService> productsToAdd = new ArrayList<>();

                if (product.isKit) {
                    List<DBProductService> kitProducts = product.getKitProducts();
                    // Collects the kit components that need attributes; an empty result means
                    // every component can be added without further input.
                    List<DBProductService> filteredKitProducts = ListHelper.filter(kitProducts, new ListHelper.ItemDelegate<DBProductService, Boolean>() {
                        @Override
                        public Boolean getItem(DBProductService kitProduct) {
                            return kitProduct.hasRequiredAttributes();
                        }
                    });
                    if (filteredKitProducts.isEmpty()) {
                        productsToAdd.addAll(kitProducts);
                    }
                } else {
                    productsToAdd.add(product);
                }

                for (DBProductService productService : productsToAdd) {
                    addProductService(productService);
                    // clearKitValues runs after each add, so the line is created while the kit
                    // values are still set on the product.
                    productService.clearKitValues();
                }

                // A single cart redraw after all components, rather than one per line.
                invalidateShoppingCart();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public BaseShoppingCartFragment getShoppingCartFragment() {
        return mMasterFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view kept from an earlier call, so the child fragments and the first order
        // are created only once per fragment instance.
        if (view != null) return view;

        view = inflater.inflate(R.layout.fragment_register, container, false);
        mDetailContainer = view.findViewById(R.id.register_detail_container);
        // Instantiate fragments.
        mDetailFragment = new RegisterDetailContainerFragment();
        mDetailFragment.setListener(this);
        mMasterFragment = new RegisterMasterContainerFragment();
        mMasterFragment.setListener(this);
        // Replace fragments in containers.
        getFragmentManager().beginTransaction().replace(R.id.register_detail_container, mDetailFragment).commit();
        // commit() only schedules these replace transactions, so the two children are attached
        // after this method returns, not at this point.
        getFragmentManager().beginTransaction().replace(R.id.register_master_container, mMasterFragment).commit();
        // Perform on create actions.
        initWithOrder(createEmptyOrder());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-assigns the order to whoever is logged in when the screen resumes. The comparison is
        // by reference, so any other DBEmployee instance than the one stored on the order is
        // passed as a new ticket (isForNewTicket true).
        DBEmployee loggedInEmployee = DBEmployee.getCurrentUser();
        if (getOrder() != null) {
            boolean isForNewTicket = getOrder().getSalesperson() != loggedInEmployee;
            getOrder().assignSalesPerson(loggedInEmployee, isForNewTicket);
        }
    }

    @Override
    protected com.velmeren.Configuration.Module.Type getModuleType() {
        return com.velmeren.Configuration.Module.Type.REGISTER;
    }

    @Override
    protected void observeBroadcasts(boolean isObserving) {
        // Called with true to subscribe and false to unsubscribe; the same three receiver objects
        // are used both times, so unregistering matches registration.
        super.observeBroadcasts(isObserving);

        Log.i("cash register", "Register fragment: observing broadcasts " + String.valueOf(isObserving));

        // The event name is built from the DBCustomer class, so this receiver hears changes to
        // customer records.
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBCustomer.class), mCustomerDataDidChangeReceiver);

        BroadcastManager.observeBroadcast(isObserving, "ORDER_DID_SAVE", mOrderDidSaveReceiver);

        BroadcastManager.observeBroadcast(isObserving, "ORDER_DELETED", mOrderDeletedReceiver);
    }

    // region Order customer management
    @Override
    protected void setOrderCustomer(final DBCustomer customer, final boolean shouldNavigateToDetails) {
        // A null customer is ignored, and the current customer stays on the order.
        if (customer == null) return;

        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                DBOrder currentOrder = getOrder();
                // The parent account, or the customer itself when it has none, becomes the order
                // customer, so the package, reward, sales and membership steps below all use that
                // account.
                DBCustomer customerParent = customer.getParentOrSelf();

                // Pending loads for the previous customer are cancelled first so their results
                // cannot be applied after the switch.
                mMasterFragment.cancelAllPendingDataLoadingRequests(currentOrder);
                // Membership discounts of the outgoing customer are removed before the customer
                // changes, because removeCustomerMembershipBenefits reads that customer's
                // memberships.
                removeCustomerMembershipBenefits(currentOrder, currentOrder.getCustomer());
                currentOrder.setCustomer(customerParent);
                // Only lines with no salesperson get the new customer's preferred provider; then
                // packages are checked (assigning a single eligible one), rewards checked, and
                // sales and memberships loads are started through the cart.
                assignPreferredServiceProvider(customerParent);
                checkPrepaidPackages(customerParent, true);
                checkRewardsAmount(customerParent);
                loadCustomerSalesIfNeeded(customerParent);
                loadCustomerMembershipsIfNeeded(customerParent);

                invalidateShoppingCart();

                // On tablets the detail pane either opens the customer's details or resets the
                // customer sub-page; on phones the detail pane is hidden instead.
                if (ICDevice.isTablet()) {
                    if (shouldNavigateToDetails) {
                        onCustomerButtonPressed();
                    } else {
                        mDetailFragment.resetCustomersSubpage();
                    }
                }

                if (!ICDevice.isTablet()) {
                    hideDetailFragment();
                }
            }
        });
    }

    @Override
    public void setOrder(DBOrder order) {
        // The base class stores the order in mOrder; both children then get that same instance, so
        // the cart and the detail pane work on one object.
        super.setOrder(order);
        mMasterFragment.setOrder(mOrder);
        mDetailFragment.setOrder(mOrder);
    }
    // endregion

    @Override
    protected DBOrder createEmptyOrder() {
        DBOrder order = DBOrder.createEmptyOrder();

        DBEmployee salesPerson = DBEmployee.getCurrentUser();
        // The new-ticket flag is true here because the order has just been created.
        order.assignSalesPerson(salesPerson, true);

        return order;
    }

    /**
     * Builds a follow-up order that collects the unpaid balance of fromOrder as a single line. The
     * new order is flagged as an additional payment, disabled (so clearOrderCustomer and putting
     * on hold refuse it), linked to the original by id and mobile id, made tax-exempt, and given
     * the original customer when there is one.
     */
    @Override
    protected void resumeTicketWithBalance(DBOrder fromOrder) {
        DBOrder newOrder = DBOrder.createEmptyOrder();

        newOrder.isAdditionalPayment = true;
        newOrder.isDisabled = true;
        newOrder.previousOrderId = fromOrder.id;
        newOrder.previousOrderMobileId = fromOrder.mobileId;
        newOrder.setTaxExempt(true);

        DBCustomer fromCustomer = fromOrder.getCustomer();
        if (fromCustomer != null) {
            newOrder.setCustomer(fromCustomer);
        }

        double balanceAmount = fromOrder.balance;

        // The carrier product for the balance line is the one with sku "000", else the first
        // product whose sku is not "001". If neither exists, a warning is shown and the current
        // order stays on screen.
        DBProductService productService = DBProductService.findBySku("000", "");
        if (productService == null) {
            List<DBProductService> products = DBProductService.find(String.format("sku <> '%s'", "001"));
            if (products.size() > 0) {
                productService = products.get(0);
            }
        }

        if (productService != null) {
            try {
                // The carrier's price and name are overwritten. For example, a balance of 25.50 on
                // order 1234 gives a line priced 25.50 whose name is the unpaid-balance format
                // filled with 1234; the mobile id is used when the original has no server id.
                DBOrderItem orderItem = newOrder.addProductService(productService, false, false);
                orderItem.itemSource = DBOrderItem.ItemSource.UnpaidBalance.getValue();
                orderItem.price = balanceAmount;
                orderItem.name = String.format(LocalizationManager.getString(R.string.unpaid_balance_for_order_format),
                        fromOrder.id == null ? fromOrder.mobileId : fromOrder.id);

                newOrder.addItem(orderItem);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while building the balance line stops here with a warning, leaving
                // the current order untouched.
                ICAlertDialog.warning("Not enough information to resume ticket");
                return;
            }
        } else {
            ICAlertDialog.warning("Not enough information to resume ticket");
            return;
        }

        // Reached only once the balance line was added; initWithOrder also cleans up the order it
        // replaces.
        initWithOrder(newOrder);
    }

    @Override
    public void onRainCheckButtonPressed() {
        LogManager.log("Raincheck button pressed.");
        // The flag stays set for the payment flow that validateOrderAndShowPaymentDialog starts,
        // which then goes through the normal validation.
        mRainCheckRefundRequested = true;
        validateOrderAndShowPaymentDialog();
    }

    // region Order validation
    @Override
    protected void validateOrderAndRunIfValid(final Runnable successAction) {
        // Runs successAction only after a chain of checks: local validation, then tax, delivery,
        // promotions, rewards and finally the cash register dialog. Each step is given a callback
        // for the next one. When a step returns true it is waiting on the server, so the cart
        // shows loading until that step calls back. Prompts that stop the chain can restart it
        // through callbackAction, and steps already satisfied (for example tax already calculated)
        // then pass straight through.
        final Runnable callbackAction = new Runnable() {
            @Override
            public void run() {
                validateOrderAndRunIfValid(successAction);
            }
        };

        // When local checks fail, the reason or a prompt has already been shown, and some prompts
        // rerun the whole chain through callbackAction.
        if (!validateOrder(callbackAction)) return;

        final Callback<Void> showCashRegisterDialogCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Last link: when the cash register dialog is needed it is shown with
                // callbackAction, and successAction waits for a later pass through the chain.
                if (showCashRegisterDialogIfNeeded(callbackAction)) return;

                successAction.run();
            }
        };

        final Callback<Void> astroProcessingCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // True means a rewards request is running, so the cart shows loading until its
                // listener calls back. False means the callback already ran, or the chain stopped
                // because invalid rewards were removed.
                if (performAstroProcessingIfNeeded(showCashRegisterDialogCallback)) {
                    setShoppingCartState(BaseShoppingCartFragment.State.Loading);
                }
            }
        };

        final Callback<Void> validatePromotionsCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Follows the same convention as the other steps: a true result is taken as
                // waiting on the server and sets the loading state.
                if (validatePromotionsOnServerIfNeeded(astroProcessingCallback)) {
                    setShoppingCartState(BaseShoppingCartFragment.State.Loading);
                }
            }
        };

        Callback<Void> validateOrderTypeCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Checks delivery only for preparable orders; false means the next step already
                // ran or the shipping form was reopened.
                if (validateOrderTypeOnServerIfNeeded(validatePromotionsCallback)) {
                    setShoppingCartState(BaseShoppingCartFragment.State.Loading);
                }
            }
        };

        // Entry to the server chain. skipValidation is true because validateOrder has just passed.
        // False means tax was not needed and the callback already ran, so no loading state is set.
        if (requestAvalaraTaxIfNeeded(false, true, validateOrderTypeCallback)) {
            setShoppingCartState(BaseShoppingCartFragment.State.Loading);
        }
    }

    /**
     * Runs the local checks and turns each failure into UI; it returns true only when the order
     * passes. callbackAction may be null, as requestAvalaraTaxIfNeeded passes, and then the
     * prompts below get no action to resume with.
     */
    private boolean validateOrder(final Runnable callbackAction) {
        hideKeyboard();

        if (!validatePendingDataLoading(callbackAction)) return false;

        if (!validateClockInForSaleRequirement()) return false;

        // Checkout is refused while the detail pane shows the item attributes page, reported as
        // ItemDetailsOpened. The class is compared exactly, so a subclass of that page would not
        // trigger this.
        if (mDetailFragment.getCurrentSubPage().getClass() == ProductAttributesContainerFragment.class) {
            showValidationError(new DBOrder.OrderInvalidException(DBOrder.OrderInvalidException.Type.ItemDetailsOpened));
            return false;
        }

        final DBOrder order = getOrder();

        // When the order needs a reference, the prompt is shown and validation stops here. The
        // wrapped Runnable reruns the chain after the prompt; with a null callbackAction, null is
        // passed instead.
        if (order.needsReferencePrompt()) {
            showOrderReferencePrompt(callbackAction == null ? null : new Runnable() {
                @Override
                public void run() {
                    callbackAction.run();
                }
            });
            return false;
        }

        // validate reports problems as OrderInvalidException. Its type decides the extra UI below,
        // and most types then fall through to the common error display at the end.
        try {
            order.validate();

            return true;
        } catch (DBOrder.OrderInvalidException e) {
            DBOrder.OrderInvalidException.Type invalidType = e.getType();
            final Object invalidTypeData = e.getUserData();
            // EBT restriction failures get their own confirm dialog instead of the generic error.
            // Its first listener is null, so that button only closes the dialog. The second
            // excludes validation param 2 on the order and, when there is one, reruns the chain.
            if (invalidType == DBOrder.OrderInvalidException.Type.EbtRestrictions) {
                ICAlertDialog.confirm(
                        LocalizationManager.getString(R.string.ebt_restrictions),
                        e.getMessage(),
                        R.string.app_general_ok,
                        R.string.app_general_skip,
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                order.excludeFromValidationParam(2);
                                if (callbackAction != null) {
                                    callbackAction.run();
                                }
                            }
                        });
                return false;
            }

            // A missing customer also opens the customer picker, and then the error below is still
            // shown.
            if (invalidType == DBOrder.OrderInvalidException.Type.CustomerMissing) {
                onCustomerButtonPressed();
            }

            // For shipping failures the form opens on the shipping type carried by the exception
            // when it has one, otherwise on the order's current option.
            if (invalidType == DBOrder.OrderInvalidException.Type.ShippingInfoMissing ||
                    invalidType == DBOrder.OrderInvalidException.Type.NoItemsForShippingMethod) {
                Shipping.Type selectedShippingOption = order.getShippingOption();
                selectedShippingOption = invalidTypeData instanceof Shipping.Type ? (Shipping.Type)invalidTypeData : selectedShippingOption;
                showShippingForm(selectedShippingOption);
            }

            // Age verification shows its own dialog and skips the generic error.
            if (invalidType == DBOrder.OrderInvalidException.Type.AgeVerificationRequired) {
                showAgeVerificationDialog();
                return false;
            }

            // For conflicting shipping methods the exception carries the offending line, and its
            // details are opened next to the error.
            if (invalidType == DBOrder.OrderInvalidException.Type.ConflictedShippingMethods) {
                mDetailFragment.showDetailsForOrderItem((DBOrderItem)invalidTypeData);
            }

            if (invalidType == DBOrder.OrderInvalidException.Type.RestrictionsApplied) {
                invalidateShoppingCart();
            }

            showValidationError(e);
            return false;
        }
    }
    // endregion

    // region Order mutation
    @Override
    protected DBOrderItem addProductService(DBProductService productService) throws Exception {
        // Single-line add used by kits, reward lines and the plain product path. The cart creates
        // the line, then customer sales are loaded if needed and membership discounts are
        // reapplied so the new line gets them.
        DBOrderItem item = mMasterFragment.addProductService(productService);
        loadCustomerSalesIfNeeded(getOrder().getCustomer());
        applyMembershipBenefitsIfNeeded();
        return item;
    }

    /**
     * Entry for product picks from the detail pane. It is also re-entered for kit components,
     * companion products, booking companions, and after an age check succeeds.
     */
    @Override
    public void onProductServiceSelected(final DBProductService productService, final DBEmployee salesPerson, final DBCustomer customer, final boolean isForPackage) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                addProductService(productService, salesPerson, customer, isForPackage);
            }
        });
    }

    private void addProductService(DBProductService productService, DBEmployee salesPerson, DBCustomer customer, boolean isForPackage) {
        addProductService(productService, 1, salesPerson, customer, isForPackage);
    }

    /**
     * Chooses how a product enters the order. The age restriction check comes first; kits expand
     * into components; products with required attributes open the attributes page; matrix products
     * open the combination popup; all others are added directly. Only the direct path uses
     * quantity.
     */
    private void addProductService(final DBProductService productService, Integer quantity,  final DBEmployee salesPerson, final DBCustomer customer, final boolean isForPackage) {
        // When the check returns true the product is held back; the callback selects the same
        // product again on success, which runs this path once more.
        if (checkAgeRestrictionForProduct(productService, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                onProductServiceSelected(productService, salesPerson, customer, isForPackage);
            }
        })) {
            return;
        }

        // Kit components are passed one by one to onProductServiceSelected and use the kit's
        // prepaid-package flag rather than isForPackage; clearKitValues is called right after each
        // component is passed on.
        if (productService.isKit) {
            List<DBProductService> kitProducts = productService.getKitProducts();
            for (DBProductService product : kitProducts) {
                onProductServiceSelected(product, salesPerson, customer, productService.isPrepaidPackage);
                product.clearKitValues();
            }
            return;
        }

        DBOrder order = getOrder();
        DBEmployee defaultSalesPerson = order.getDefaultSalesperson();
        DBProductService companionProduct = productService.getCompanionProduct();
        // Attribute products become a line that is then opened in the detail pane for its
        // attributes; a companion product follows through the normal selection path.
        if (productService.hasRequiredAttributes()) {
            try {
                DBOrderItem orderItem = order.addProductService(productService, false);
                orderItem.setPrepaidPackage(isForPackage);
                // A null salesperson falls back to the order's default salesperson.
                orderItem.setSalesPerson(salesPerson == null ? defaultSalesPerson : salesPerson);
                orderItem.setCustomer(customer);

                onOrderItemSelected(orderItem);

                if (companionProduct != null) {
                    onProductServiceSelected(companionProduct, salesPerson, customer, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // The popup returns the chosen combinations through onMatrixCombinationsSelected with the
        // same salesperson and customer; isForPackage is not passed to it, and that handler uses
        // false.
        if (productService.needsMatrixCombinationSelection()) {
            mMatrixCombinationsPopupFragment = new MatrixCombinationsPopupFragment();
            mMatrixCombinationsPopupFragment.setProductService(productService);
            mMatrixCombinationsPopupFragment.setEmployee(salesPerson);
            mMatrixCombinationsPopupFragment.setCustomer(customer);
            mMatrixCombinationsPopupFragment.setListener(this);
            PopupFragment.show(getFragmentManager(), mMatrixCombinationsPopupFragment);
        } else {
            try {
                DBOrderItem item = addProductService(productService);
                // The add already counts one unit, so only quantity - 1 is added. For example,
                // quantity 3 yields a line of 1 that is raised by 2 to 3, and then the line and
                // the order recalculate.
                if (quantity > 1) {
                    item.quantity += (quantity - 1);
                    item.onItemChanged();
                    order.onOrderChanged();
                }
                item.setPrepaidPackage(isForPackage);
                item.setSalesPerson(salesPerson == null ? defaultSalesPerson : salesPerson);
                item.setCustomer(customer);

                invalidateShoppingCart();

                DBCompany company = DBCompany.currentCompany();
                // The line is opened for a shipping choice only when it can be processed and both
                // the company default and the line's own option are RequireAtCheckout; products
                // with options always open.
                boolean needsCheckoutShippingOption =
                        item.canBeProcessed() &&
                        company != null &&
                        company.getDefaultShippingMethod() == Shipping.Type.RequireAtCheckout &&
                        item.getShippingOption() == Shipping.Type.RequireAtCheckout;

                if (productService.hasOptions() || needsCheckoutShippingOption) {
                    onOrderItemSelected(item);
                }

                // On phones a toast at the top names the added line.
                if (!ICDevice.isTablet()) {
                    String message = LocalizationManager.getString(R.string.item_was_added_to_cart, item.name);
                    ICAlertDialog.toastMessage(message, Gravity.TOP);
                }

                // The companion product is added after the main line, with the same salesperson
                // and customer and never as a package line.
                if (companionProduct != null) {
                    onProductServiceSelected(companionProduct, salesPerson, customer, false);
                }
            } catch (Exception e) {
                ICAlertDialog.reportException(e);
            }
        }
    }

    @Override
    public void onMatrixCombinationsSelected(final List<DBProductService.SearchItem> selectedCombinations, final DBEmployee salesPerson, final DBCustomer customer) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                // Each chosen combination becomes a product added with its own selected quantity;
                // the order recalculates and the cart redraws once after the loop.
                for (DBProductService.SearchItem searchItem : selectedCombinations) {
                    DBProductService productService = DBProductService.createFromSearchItem(searchItem);
                    addProductService(productService, searchItem.selectedQuantity, salesPerson, customer, false);
                }

                DBOrder order = getOrder();
                order.onOrderChanged();

                invalidateShoppingCart();
            }
        });
    }

    @Override
    public void onPrepaidPackageItemSelected(DBOrderPackageItem packageItem) {
        // Redeems the chosen package item for the order's current customer; nothing happens
        // without a valid customer.
        DBCustomer customer = getOrder().getCustomer();
        if (packageItem != null && DBCustomer.isValidCustomer(customer)) {
            processOrderPackageItem(packageItem, customer);
        }
    }

    @Override
    public void onCustomerDeselected() {
        onCustomerClearButtonPressed();
    }

    /**
     * Only lines with no salesperson get the customer's preferred provider, so explicit
     * assignments stay as they are.
     */
    private void assignPreferredServiceProvider(DBCustomer customer) {
        if (customer == null) return;

        DBEmployee preferredServiceProvider = customer.getPreferredServiceProvider();
        if (preferredServiceProvider == null) return;

        DBOrder order = getOrder();
        for (DBOrderItem item : order.getItems()) {
            if (item.getSalesPerson() == null) {
                item.setSalesPerson(preferredServiceProvider);
            }
        }
    }

    /**
     * Forwarded to the cart; the null check covers calls made before onCreateView has created it.
     */
    private void checkPrepaidPackages(DBCustomer customer, boolean assignSingleEligiblePackage) {
        if (mMasterFragment != null) {
            mMasterFragment.checkPrepaidPackages(customer, assignSingleEligiblePackage);
        }
    }

    private void loadCustomerSalesIfNeeded(DBCustomer customer) {
        if (mMasterFragment != null) {
            mMasterFragment.loadCustomerSalesIfNeeded(customer);
        }
    }

    private void loadCustomerMembershipsIfNeeded(DBCustomer customer) {
        if (mMasterFragment != null) {
            mMasterFragment.loadCustomerMembershipsIfNeeded(customer);
        }
    }
    // endregion

    @Override
    public void onOrderComplete(final DBOrder order) {
        // When golf is enabled, tee sheet fees are pushed to the server, and after that a refunded
        // order's original check-in is voided. The screen moves to a new order without waiting for
        // those requests, and the screen locks when the company requires it after every sale.
        super.onOrderComplete(order);

        updateTeeSheetOrderIfNeeded(order, new ActionCallback() {
            @Override
            public void execute() {
                cancelRefundedTeeSheetOrderIfNeeded(order);
            }
        });

        initWithNewOrder();

        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.shouldLockOutAfterEverySale()) {
            lockOut();
        }
    }

    private void cancelRefundedTeeSheetOrderIfNeeded(DBOrder order) {
        // Only a return whose original order carried a tee sheet check-in is voided, with the
        // message for returned orders.
        if (order == null || !order.isReturn || order.getReturnedOrder() == null) return;

        DBOrder returnedOrder = order.getReturnedOrder();
        TeeSheetCheckIn returnedOrderCheckIn = returnedOrder.getCustomAttributes().teeSheetCheckinInfo;
        if (returnedOrderCheckIn != null) {
            cancelTeeSheetOrder(returnedOrder, R.string.tee_sheet_voiding_returned_order);
        }
    }

    /**
     * Compares what each tee sheet customer was charged in the completed order with the fees
     * stored on the check-in, and sends updates where they differ. Without golf enabled it returns
     * without calling callback. Otherwise callback runs either at once or from the update task's
     * completion listener.
     */
    private void updateTeeSheetOrderIfNeeded(DBOrder order, final ActionCallback callback) {
        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.isGolfEnabled()) return;

        if (order == null || !order.isComplete() || order.getCustomAttributes().teeSheetCheckinInfo == null) {
            if (callback != null) {
                callback.execute();
            }
            return;
        }

        final List<DBOrderItem> orderItems = order.getItems();
        TeeSheetCheckIn checkIn = order.getCustomAttributes().teeSheetCheckinInfo;

        ArrayList<UpdateCheckInTask.UpdateCheckInEntry> checkInUpdates = new ArrayList<>();
        for (final TeeSheetCustomer customer : checkIn.customers) {
            UpdateCheckInTask.UpdateCheckInEntry checkInEntry = new UpdateCheckInTask.UpdateCheckInEntry();
            // Green fee lines have an sku starting with "green_" and list this customer's tee time
            // among their tee sheet customers; cart fee lines below use "cart_" in the same way.
            List<DBOrderItem> greenFeeItems = ListHelper.filter(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem orderItem) {
                    List<TeeSheetCustomer> customers = orderItem.getCustomAttributes().teeSheetCustomersInfo;
                    return customers != null && orderItem.sku.startsWith("green_") && ListHelper.firstOrDefault(orderItem.getCustomAttributes().teeSheetCustomersInfo, new ListHelper.ItemDelegate<TeeSheetCustomer, Boolean>() {
                        @Override
                        public Boolean getItem(TeeSheetCustomer customerToCompare) {
                            return customerToCompare.teeTimeId == customer.teeTimeId;
                        }
                    }) != null;
                }
            });

            List<DBOrderItem> cartFeeItems = ListHelper.filter(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem orderItem) {
                    List<TeeSheetCustomer> customers = orderItem.getCustomAttributes().teeSheetCustomersInfo;
                    return customers != null && orderItem.sku.startsWith("cart_") && ListHelper.firstOrDefault(orderItem.getCustomAttributes().teeSheetCustomersInfo, new ListHelper.ItemDelegate<TeeSheetCustomer, Boolean>() {
                        @Override
                        public Boolean getItem(TeeSheetCustomer customerToCompare) {
                            return customerToCompare.teeTimeId == customer.teeTimeId;
                        }
                    }) != null;
                }
            });

            if (greenFeeItems.size() > 0) {
                // Each matching line adds its total split evenly over the customers it covers. For
                // example, a green fee line of 120 shared by 4 customers adds 30 to each of them.
                Double greenFeePrice = ListHelper.sumDouble(greenFeeItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                    @Override
                    public Double getItem(DBOrderItem orderItem) {
                        double total = orderItem.total;
                        return Money.divide(total, orderItem.getCustomAttributes().teeSheetCustomersInfo.size());
                    }
                });
                checkInEntry.greenFee = greenFeePrice;
                // The tee time id is set only when a fee differs from the stored one, and that id
                // is what marks the entry for sending.
                if (!greenFeePrice.equals(customer.greenFee)) {
                    checkInEntry.teeTimeId = customer.teeTimeId;
                }
            }

            if (cartFeeItems.size() > 0) {
                Double cartFeePrice = ListHelper.sumDouble(cartFeeItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                    @Override
                    public Double getItem(DBOrderItem orderItem) {
                        double total = orderItem.total;
                        return Money.divide(total, orderItem.getCustomAttributes().teeSheetCustomersInfo.size());
                    }
                });
                checkInEntry.cartFee = cartFeePrice;
                if (!cartFeePrice.equals(customer.cartFee)) {
                    checkInEntry.teeTimeId = customer.teeTimeId;
                }
            }

            // An entry is sent when either fee changed, and it then carries both computed fees.
            // For example, an unchanged green fee of 30 with the cart fee changed from 15 to 20
            // sends 30 and 20.
            if (checkInEntry.teeTimeId > 0) {
                checkInUpdates.add(checkInEntry);
            }
        }

        if (checkInUpdates.size() > 0) {
            ICProgressDialog.loading(R.string.tee_sheet_updating_order);

            UpdateCheckInTask.UpdateCheckInRequest request = new UpdateCheckInTask.UpdateCheckInRequest();
            request.customers = checkInUpdates;

            // Success broadcasts that the tee sheet order changed, failure only shows a toast, and
            // the callback runs either way.
            UpdateCheckInTask updateCheckInTask = new UpdateCheckInTask(request, new UpdateCheckInTask.UpdateCheckInCompletionListener() {
                @Override
                public void onUpdateCheckInCompleted(boolean success, String error) {
                    ICProgressDialog.dismiss();
                    if (!success) {
                        ICAlertDialog.toastError(error);
                    } else {
                        IntentBuilder.Specific.teeSheetOrderChanged().broadcast();
                    }

                    if (callback != null) {
                        callback.execute();
                    }
                }
            });
            updateCheckInTask.execute();
        } else if (callback != null) {
            callback.execute();
        }
    }

    // region Headless commands
    @Override
    public int addRegisterSubPage(Class<? extends ICFragment> fragmentClass) {
        // Returns the index of the page in the detail container; showShippingForm treats -1 as no
        // page added.
        return mDetailFragment.addRegisterSubPage((Class) fragmentClass);
    }
    // endregion

    // region Navigation
    @Override
    public void onOrderItemSelected(final DBOrderItem orderItem) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                mDetailFragment.showDetailsForOrderItem(orderItem);
            }
        });
    }

    // endregion

    // region Order Item management
    @Override
    public void onOrderItemAttributesChanged(DBOrderItem orderItem) {
        // A line edited on the attributes page may be new or already in the order. A new line is
        // added and gets customer sales and membership discounts; an existing one only triggers a
        // recalculation. A failed add is reported and the cart is not redrawn.
        DBOrder order = getOrder();
        DBCustomer customer = order.getCustomer();

        if (!order.getItems().contains(orderItem)) {
            try {
                order.addItem(orderItem);
                loadCustomerSalesIfNeeded(customer);
                applyMembershipBenefitsIfNeeded();
            } catch (Exception ex) {
                ICAlertDialog.reportException(ex);
                return;
            }
        } else {
            order.onOrderChanged();
        }

        LogManager.log("Item changed: %s", orderItem);

        invalidateShoppingCart();
    }

    @Override
    public void onOrderItemDeleteRequest(final DBOrderItem orderItem) {
        // Lines with EztPro check-ins are first marked Removed through EZLinksSyncManager. The
        // line is removed locally only after that succeeds; on failure it stays and an error is
        // shown.
        if (!orderItem.hasEztProCheckIns()) {
            removeItem(orderItem);
        } else {
            ICProgressDialog.loading(R.string.etn_removing_checkin);

            List<DBOrderItem> orderItems = Collections.singletonList(orderItem);
            EZLinksSyncManager.changeEztProCheckInStateForItems(EZLinksSyncManager.EZTeeProCheckIn.State.Removed, orderItems, new Callback() {
                @Override
                public void onSuccess(Object result) {
                    ICProgressDialog.dismiss();
                    removeItem(orderItem);
                }

                @Override
                public void onError(Exception error) {
                    ICProgressDialog.dismiss();
                    String errorMessage = error != null ? error.getMessage() : "Unknown error";
                    ICAlertDialog.error(
                            String.format("%s: %s",
                                    LocalizationManager.getString(R.string.etn_removing_checkin_failed),
                                    errorMessage)
                    );
                }
            });
        }
    }

    /**
     * The detail pane is reset because it may still show the removed line; on phones the pane is
     * hidden unless the order is now empty.
     */
    private void removeItem(final DBOrderItem orderItem) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                DBOrder order = getOrder();
                order.removeItem(orderItem);
                mDetailFragment.resetToInitialState();

                invalidateShoppingCart();

                if (!ICDevice.isTablet() && !order.getItems().isEmpty()) {
                    hideDetailFragment();
                }
            }
        });
    }
    // endregion

    // region Order data load events
    @Override
    public void onCustomerSalesDownloaded() {
        // Downloaded sales only trigger a recalculation when performActionOnOrder allows changes;
        // otherwise the response is dropped and a log line is written.
        if (!performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                DBOrder order = getOrder();
                order.onOrderChanged();

                invalidateShoppingCart();
            }
        })) {
            LogManager.log("Customer sales downloaded but no changes to order are allowed! Response is ignored!");
        }
    }

    @Override
    public void onCustomerMembershipsDownloaded() {
        applyMembershipBenefitsIfNeeded();
    }

    /**
     * Sets member pricing from whether the customer has an active membership, then applies the
     * discount codes of the active memberships. With no memberships the code list is empty and
     * member pricing is set to false.
     */
    private void applyMembershipBenefitsIfNeeded() {
        DBOrder currentOrder = getOrder();
        if (currentOrder == null) {
            return;
        }

        DBCustomer customer = currentOrder.getCustomer();
        if (customer == null) {
            return;
        }

        Set<String> discountCodes = getMembershipDiscountCodes(customer);

        currentOrder.setIsMemberPriceEligible(customer.hasActiveMembership());
        currentOrder.addAndApplyDiscounts(new ArrayList<>(discountCodes), false);

        invalidateShoppingCart();
    }

    /**
     * Reverses membership discounts for the given customer: every applied discount whose id
     * matches one of the customer's membership codes is dropped, and the rest are applied again.
     * Customers that fail isValidSyncedCustomer, or have no membership codes, leave the order
     * unchanged.
     */
    private void removeCustomerMembershipBenefits(DBOrder order, DBCustomer customer) {
        if (order == null || !DBCustomer.isValidSyncedCustomer(customer)) {
            return;
        }

        Set<String> discountCodes = getMembershipDiscountCodes(customer);
        if (discountCodes.isEmpty()) {
            return;
        }

        List<DBDiscount> appliedDiscounts = order.getAppliedDiscounts();

        // Codes are resolved to discounts by coupon code; codes with no local discount, or not
        // applied on this order, are skipped.
        for (String discountCode : discountCodes) {
            DBDiscount discount = DBDiscount.findByCouponCode(discountCode);
            if (discount == null) continue;

            List<DBDiscount> discountsToRemove = ListHelper.filter(appliedDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount orderDiscount) {
                    return Objects.equals(orderDiscount.id, discount.id);
                }
            });

            if (discountsToRemove.isEmpty()) continue;

            appliedDiscounts.removeAll(discountsToRemove);
        }

        order.applyDiscounts(appliedDiscounts);

        invalidateShoppingCart();
    }

    /**
     * Gathers both the service and product codes of each active membership. The set removes
     * duplicates, so two memberships that use the same code give one entry.
     */
    private Set<String> getMembershipDiscountCodes(DBCustomer customer) {
        Set<String> discountCodes = new HashSet<>();

        List<DBMembershipInfo> membershipInfoList = DBMembershipInfo.getActiveForCustomer(customer, DBMembershipInfo.ProductType.Membership);
        for (DBMembershipInfo membershipInfo : membershipInfoList) {
            if (!TextUtils.isEmpty(membershipInfo.serviceDiscountCode)) {
                discountCodes.add(membershipInfo.serviceDiscountCode);
            }

            if (!TextUtils.isEmpty(membershipInfo.productDiscountCode)) {
                discountCodes.add(membershipInfo.productDiscountCode);
            }
        }

        return discountCodes;
    }
    // endregion

    @Override
    public void onCustomerButtonPressed() {
        // A customer that passes isValidCustomer opens its details page; otherwise the customer
        // list opens so one can be picked.
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        DBCustomer customer = order.getCustomer();
        if (DBCustomer.isValidCustomer(customer)) {
            mDetailFragment.onCustomerDetailsRequested(customer);
        } else {
            mDetailFragment.selectSubPageType(RegisterCustomersListContainerFragment.class);
        }
    }

    @Override
    public void onCustomerPackagesButtonPressed() {
        // The packages popup opens only for a valid customer, and its choice returns through
        // onPrepaidPackageItemSelected.
        DBCustomer customer = getOrder().getCustomer();
        if (DBCustomer.isValidCustomer(customer)) {
            mCustomerPrepaidPackagesPopupFragment = new CustomerPrepaidPackagesPopupFragment();
            mCustomerPrepaidPackagesPopupFragment.setCustomer(customer);
            mCustomerPrepaidPackagesPopupFragment.setListener(this);

            PopupFragment.show(getFragmentManager(), mCustomerPrepaidPackagesPopupFragment);
        }
    }

    @Override
    public void onCustomerClearButtonPressed() {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                clearOrderCustomer();
            }
        });
    }

    @Override
    protected void clearOrderCustomer() {
        // Disabled orders, such as balance tickets from resumeTicketWithBalance, keep their
        // customer. Otherwise membership discounts are removed while the old customer is still
        // set, the customer info is cleared, pending loads are cancelled, and the guest customer
        // is set when one exists.
        DBOrder currentOrder = getOrder();
        if (currentOrder != null && !currentOrder.isDisabled) {
            removeCustomerMembershipBenefits(currentOrder, currentOrder.getCustomer());

            currentOrder.setCustomerInfo(null);

            mMasterFragment.cancelAllPendingDataLoadingRequests(currentOrder);

            DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
            if (guestCustomer != null) {
                currentOrder.setCustomer(guestCustomer);
            }

            invalidateShoppingCart();

            mDetailFragment.resetCustomersSubpage();
        }
    }

    private void showShippingForm(Shipping.Type shippingOption) {
        // Adds the shipping sub-page, then uses the returned index to find the page and set its
        // option; -1 leaves things unchanged.
        int subpageIndex = addRegisterSubPage(ShippingContainerFragment.class);
        if (subpageIndex == -1) {
            return;
        }

        ShippingContainerFragment subpage = (ShippingContainerFragment)mDetailFragment.getSubPages().get(subpageIndex);
        subpage.setShippingOption(shippingOption);
    }

    /**
     * Returns true while a rewards request is already running, without calling callback, so the
     * chain continues only through the request already running. A non-refund reward line on the
     * order leads to validation. An order that is not a full refund and has not yet been asked
     * leads to a lookup. Any other order, or integration turned off, runs the callback at once.
     */
    private boolean performAstroProcessingIfNeeded(Callback<Void> callback) {
        if (mIsAstroRewardsSyncInProgress || mValidateAstroRewardsTask != null) {
            return true;
        }

        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null || !currentCompany.enableAstroIntegration) {
            callback.onSuccess(null);
            return false;
        }

        DBOrder order = getOrder();
        // Refunded reward lines do not count, so an order whose reward lines are all refunds can
        // go to the lookup branch.
        DBOrderItem rewardItem = ListHelper.firstOrDefault(order.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.isAstroReward() && !item.isRefund();
            }
        });

        if (rewardItem != null) {
            return validateAstroRewardsOnServer(callback);
        } else if (!order.isFullRefund() && !order.isAstroRewardsRequested()) {
            return checkAstroRewardsOnServer(callback);
        } else {
            callback.onSuccess(null);
            return false;
        }
    }

    /**
     * Groups the order's non-refund reward lines by reward id, each reward listing its products
     * with the sku taken from the company's matching field and the line quantity, then asks the
     * server whether they are still valid. For example, two lines for reward R with quantities 1
     * and 2 become one reward R with two product entries.
     */
    private boolean validateAstroRewardsOnServer(final Callback<Void> callback) {
        DBOrder order = getOrder();
        DBCompany company = DBCompany.currentCompany();
        if (order == null || company == null) {
            return false;
        }

        List<DBOrderItem> astroRewardItems = ListHelper.filter(order.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.isAstroReward();
            }
        });

        final GetAstroRewardsTask.AstroRewards astroRewards = new GetAstroRewardsTask.AstroRewards();
        for (final DBOrderItem item : astroRewardItems) {
            if (item.isRefund()) continue;

            DBProductService productService = item.getProductService();
            if (productService == null) continue;

            // The first line for a reward id creates its entry; later lines with the same id add
            // products to that entry.
            GetAstroRewardsTask.AstroReward reward = ListHelper.firstOrDefault(astroRewards.rewards, new ListHelper.ItemDelegate<GetAstroRewardsTask.AstroReward, Boolean>() {
                @Override
                public Boolean getItem(GetAstroRewardsTask.AstroReward inst) {
                    return inst.rewardId.equals(item.getAstroRewardId());
                }
            });

            if (reward == null) {
                reward = new GetAstroRewardsTask.AstroReward();
                reward.rewardId = item.getAstroRewardId();
                astroRewards.rewards.add(reward);
            }

            GetAstroRewardsTask.AstroItem astroItem = new GetAstroRewardsTask.AstroItem();
            astroItem.sku = company.getAstroConfiguration().getMatchingFieldValue(productService);
            astroItem.quantity = item.quantity;

            reward.eligibleProducts.add(astroItem);
        }

        // Without a synced customer the rewards are not sent: every collected reward line is
        // removed, and false is returned without calling callback, which stops the chain.
        DBCustomer customer = order.getCustomer();
        if (customer == null || !DBCustomer.isValidSyncedCustomer(customer)) {
            removeInvalidAstroRewards(astroRewards.rewards);
            return false;
        }

        astroRewards.customerId = customer.id;

        mValidateAstroRewardsTask = new ValidateAstroRewardsTask(astroRewards, new TaskWithResultCompletionListener<List<GetAstroRewardsTask.AstroReward>>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String message, List<GetAstroRewardsTask.AstroReward> result) {
                // Cleared before the view check, so a completion that arrives after the view is
                // gone still frees the busy state.
                mValidateAstroRewardsTask = null;

                if (getView() == null) return;

                setShoppingCartState(BaseShoppingCartFragment.State.Default);

                // A failed call or an empty answer removes all the submitted reward lines and
                // stops the chain; only a response in which every reward is valid continues to
                // callback.
                if (!success || result == null || result.isEmpty()) {
                    removeInvalidAstroRewards(astroRewards.rewards);
                    return;
                }

                List<GetAstroRewardsTask.AstroReward> invalidRewards = ListHelper.filter(result, new ListHelper.ItemDelegate<GetAstroRewardsTask.AstroReward, Boolean>() {
                    @Override
                    public Boolean getItem(GetAstroRewardsTask.AstroReward reward) {
                        return !reward.isValid;
                    }
                });

                if (invalidRewards.isEmpty()) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    removeInvalidAstroRewards(invalidRewards);
                }
            }
        });

        setShoppingCartState(BaseShoppingCartFragment.State.Loading);

        mValidateAstroRewardsTask.execute();

        return true;
    }

    /**
     * Shows one validation error, then removes every line that carries one of the given reward
     * ids, each removal with the flag false, and recalculates the order once at the end.
     */
    private void removeInvalidAstroRewards(final List<GetAstroRewardsTask.AstroReward> invalidRewards) {
        final DBOrder currentOrder = getOrder();
        List<DBOrderItem> currentItems = currentOrder.getItems();

        ICAlertDialog.error(R.string.astro_validation_error);

        for (final GetAstroRewardsTask.AstroReward reward : invalidRewards) {
            for (DBOrderItem item : ListHelper.filter(currentItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem orderItem) {
                    return Objects.equals(reward.rewardId, orderItem.getAstroRewardId());
                }
            })) {
                currentOrder.removeItem(item, false);
            }
        }

        currentOrder.onOrderChanged();

        invalidateShoppingCart();
    }

    /**
     * Looks up rewards for the parent account. Once the response arrives and the view exists, the
     * order is marked as asked, so performAstroProcessingIfNeeded does not ask again. If any
     * returned reward is valid, the user can open the rewards popup, which leaves the chain
     * stopped, or decline and continue; in every other case the chain continues.
     */
    private boolean checkAstroRewardsOnServer(final Callback<Void> callback) {
        final DBOrder currentOrder = getOrder();
        final DBCustomer currentCustomer = currentOrder.getCustomer();

         // Customers that fail isValidCustomer skip the lookup, and the chain continues at once.
         if (!DBCustomer.isValidCustomer(currentCustomer)) {
            callback.onSuccess(null);
            return false;
        }

        mIsAstroRewardsSyncInProgress = true;

        setShoppingCartState(BaseShoppingCartFragment.State.Loading);

        AstroRewardsSyncManager.requestAstroRewards(currentCustomer.getParentOrSelf(), new TaskWithResultCompletionListener<List<GetAstroRewardsTask.AstroReward>>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String message, final List<GetAstroRewardsTask.AstroReward> result) {
                mIsAstroRewardsSyncInProgress = false;

                if (getView() == null) return;

                setShoppingCartState(BaseShoppingCartFragment.State.Default);

                currentOrder.setAstroRewardsRequested(true);

                if (success && result != null && !result.isEmpty()) {
                    GetAstroRewardsTask.AstroReward validReward = ListHelper.firstOrDefault(result, new ListHelper.ItemDelegate<GetAstroRewardsTask.AstroReward, Boolean>() {
                        @Override
                        public Boolean getItem(GetAstroRewardsTask.AstroReward reward) {
                            return reward.isValid;
                        }
                    });

                    if (validReward != null) {
                        ICAlertDialog.confirm(
                                R.string.astro_rewards_available,
                                R.string.astro_rewards_available_confirmation,
                                R.string.app_general_yes,
                                R.string.app_general_no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dlg, int which) {
                                        AstroRewardsPopup.show(getFragmentManager(), currentCustomer, result);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dlg, int which) {
                                        if (callback != null) {
                                            callback.onSuccess(null);
                                        }
                                    }
                                }
                        );
                        return;
                    }
                }

                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });

        return true;
    }

    /**
     * Returns true when a tax request is running or was just started, and false when none is
     * needed or validation failed. Tax is skipped when the company does not use it or the order
     * already has tax, unless forceRefresh is set. With skipValidation false the order is checked
     * first with no resume action. A request already running returns true and this callback is
     * never called.
     */
    private boolean requestAvalaraTaxIfNeeded(boolean forceRefresh, boolean skipValidation, Callback<Void> callback) {
        if (mGetAvalaraTaxTask != null) {
            return true;
        }

        DBCompany company = DBCompany.currentCompany();
        DBOrder order = getOrder();
        if (company == null || !company.useAvalaraTax || (order.isTaxCalculated() && !forceRefresh)) {
            if (callback != null)
                callback.onSuccess(null);
            return false;
        }

        if (skipValidation || validateOrder(null)) {
            requestAvalaraTax(callback);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends order info built from the current order. On success the per-line taxes are stored and
     * the callback runs. On failure a dialog offers retry, which rebuilds the info from the order
     * as it is then and reuses the same callback.
     */
    private void requestAvalaraTax(final Callback<Void> callback) {

        GetAvalaraTaxTask.AvalaraOrderInfo avalaraOrderInfo = GetAvalaraTaxTask.AvalaraOrderInfo.fromOrder(getOrder());

        mGetAvalaraTaxTask = new GetAvalaraTaxTask(avalaraOrderInfo, new GetAvalaraTaxTask.GetAvalaraTaxCompletionListener() {
            @Override
            public void onGetAvalaraTaxCompleted(boolean success, String error, GetAvalaraTaxTask.AvalaraOrderInfo result) {
                mGetAvalaraTaxTask = null;

                setShoppingCartState(BaseShoppingCartFragment.State.Default);

                if (success) {
                    getOrder().setTax(result.items);

                    invalidateShoppingCart();

                    if (callback != null)
                        callback.onSuccess(null);

                } else {
                    ICAlertDialog.confirm(
                            LocalizationManager.getString(R.string.avalara_error_title),
                            error,
                            R.string.app_general_retry, null,
                            R.string.app_general_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestAvalaraTax(callback);
                                }
                            },
                            null, null);
                }
            }
        });

        setShoppingCartState(BaseShoppingCartFragment.State.Loading);

        mGetAvalaraTaxTask.execute();
    }

    /**
     * Only preparable orders are checked. validateOrderTypeOnServer may not start a task when
     * there is no shipping date, so the result is read from the field: true only when a task is
     * now running, false when the shipping form was reopened and the chain stopped.
     */
    private boolean validateOrderTypeOnServerIfNeeded(Callback<Void> callback) {
        if (mValidateDeliveryTask != null) {
            return true;
        }

        if (!getOrder().isPreparable()) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return false;
        }

        validateOrderTypeOnServer(callback);

        return mValidateDeliveryTask != null;
    }

    private void validateOrderTypeOnServer(final Callback<Void> callback) {
        final DBOrder currentOrder = getOrder();

        if (currentOrder.shippingDate == null) {
            // No shipping date to validate, so ask for shipping info again
            resetShippingDateAndShowShippingForm();
            return;
        }

        // For a result with a time the delivery fee is applied and compared with the old one, with
        // a missing fee counted as 0.0. For example, an old fee of 5.00 and a new one of 7.50 show
        // the changed-fee toast. A result without a time, a failure applying the fee, or a task
        // error all clear the shipping dates and reopen the form.
        mValidateDeliveryTask = new ValidateDeliveryTask(currentOrder, new Callback<ValidateDeliveryTask.ValidateDeliveryResult>() {
            @Override
            public void onSuccess(ValidateDeliveryTask.ValidateDeliveryResult result) {
                mValidateDeliveryTask = null;
                if (getView() == null) {
                    return;
                }

                setShoppingCartState(BaseShoppingCartFragment.State.Default);

                if (result != null && result.time != null) {
                    DBOrderItem feeItem = currentOrder.getDeliveryFeeItem();
                    double previousFee = feeItem != null ? feeItem.price : 0.0;

                    try {
                        currentOrder.applyDeliveryFee(result.fee);
                    } catch (Exception e) {
                        LogManager.log(e);
                        resetShippingDateAndShowShippingForm();
                        return;
                    }

                    if (previousFee != (result.fee != null ? result.fee.amount : 0.0)) {
                        ICAlertDialog.toastMessage(R.string.delivery_fee_amount_changed);
                    }

                    // Both the cart redraw here and the form in
                    // resetShippingDateAndShowShippingForm are posted with runOnUiThread, so they
                    // run on the UI thread whichever thread the listener uses.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            invalidateShoppingCart();
                        }
                    });

                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    resetShippingDateAndShowShippingForm();
                }
            }

            @Override
            public void onError(Exception e) {
                mValidateDeliveryTask = null;
                if (getView() == null) {
                    return;
                }

                setShoppingCartState(BaseShoppingCartFragment.State.Default);

                resetShippingDateAndShowShippingForm();
            }
        });

        setShoppingCartState(BaseShoppingCartFragment.State.Loading);

        mValidateDeliveryTask.execute();
    }

    /**
     * Keeps the current shipping type, clears the three shipping date values, then opens the
     * shipping form on that type.
     */
    private void resetShippingDateAndShowShippingForm() {
        DBOrder currentOrder = getOrder();
        final Shipping.Type shippingType = currentOrder.getShippingOption();

        currentOrder.setShippingDates(null, null, null);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showShippingForm(shippingType);
            }
        });
    }

    /**
     * Sets validation param 1 before validating, then saves the order as on hold with notification
     * and starts a new one. Returns false with the error shown when validation fails, and the
     * order stays on screen.
     */
    private boolean putOnHoldAndClearCurrentOrder() {
        DBOrder currentOrder = getOrder();
        if (currentOrder == null) return false;

        currentOrder.setValidationParam(1);

        try {
            currentOrder.validate();

            currentOrder.saveAsOnHoldAndNotify();
            initWithNewOrder();
            return true;
        } catch (DBOrder.OrderInvalidException e) {
            showValidationError(e);
            return false;
        }
    }

    @Override
    public void processInfoForPage(Map<String, Object> dict) {
        // Handles data passed to the register by other screens. Keys are handled in this fixed
        // order, so later handlers work on the order left by earlier ones; for example, a
        // "customer" entry replaces a customer set from bookings. The tee sheet order loads
        // asynchronously and replaces the order later. All handlers except the customer one check
        // the value type and ignore mismatches.
        super.processInfoForPage(dict);

        if (dict.containsKey("bookingMobileIds")) {
            Object importedObject = dict.get("bookingMobileIds");
            processBookingData(importedObject);
        }

        if (dict.containsKey("houseAccountOrderItem") && dict.containsKey("houseAccountCustomer")) {
            Object importedOrderItem = dict.get("houseAccountOrderItem");
            Object importedCustomer = dict.get("houseAccountCustomer");
            processHouseAccountData(importedOrderItem, importedCustomer);
        }

        if (dict.containsKey("teeSheetOrderId")) {
            Object teeSheetOrderId = dict.get("teeSheetOrderId");
            processTeeSheetOrder(teeSheetOrderId);
        }

        if (dict.containsKey("orderPackageItem") && dict.containsKey("orderPackageItemCustomer")) {
            Object packageItem = dict.get("orderPackageItem");
            Object customer = dict.get("orderPackageItemCustomer");
            processOrderPackageItem(packageItem, customer);
        }

        if (dict.containsKey("customer")) {
            Object importedCustomer = dict.get("customer");
            setOrderCustomer((DBCustomer)importedCustomer, false);
        }

        // astroItem and product are read without a containsKey check; missing values come back
        // null and fail the type check in processAstroReward.
        if (dict.containsKey("astroReward")) {
            Object astroReward = dict.get("astroReward");
            Object astroItem = dict.get("astroItem");
            Object searchItem = dict.get("product");

            processAstroReward(astroReward, astroItem, searchItem);
        }
    }

    @Override
    protected void onBuyAgain(DBProductService productService) {
        // Goes through the normal selection rules with quantity 1, the order's default salesperson
        // and no line customer.
        addProductService(productService, null, null, false);
    }

    // region TeeSheet Order

    private void processTeeSheetOrder(Object teeSheetOrderIdObject) {
        // Only a non-zero Integer check-in id is loaded, and the progress dialog stays up until
        // the details request answers.
        if (!(teeSheetOrderIdObject instanceof Integer)) return;

        final Integer orderId = (Integer)teeSheetOrderIdObject;
        if (orderId == 0) return;

        ICProgressDialog.loading(R.string.tee_sheet_loading_order);

        GetCheckInDetailsTask.CheckInDetailsRequest request = new GetCheckInDetailsTask.CheckInDetailsRequest();
        request.checkinId = orderId;

        GetCheckInDetailsTask checkInDetailsTask = new GetCheckInDetailsTask(request, new GetCheckInDetailsTask.GetCheckInDetailsCompletionListener() {
            @Override
            public void onGetCheckInDetailsCompleted(boolean success, String error, TeeSheetCheckIn result) {
                ICProgressDialog.dismiss();
                if (success) {
                    // The requested id is stored on the check-in, because cancelTeeSheetOrder
                    // later voids by that id.
                    result.id = orderId;
                    createOrderFromTeeSheetCheckIn(result);
                } else {
                    ICAlertDialog.toastError(error);
                }
            }
        });
        checkInDetailsTask.execute();
    }

    private void processOrderPackageItem(Object packageItemObject, Object customerObject) {
        // Values of the wrong type are ignored before the typed overload runs.
        if (!(packageItemObject instanceof DBOrderPackageItem && customerObject instanceof DBCustomer)) return;

        DBOrderPackageItem packageItem = (DBOrderPackageItem) packageItemObject;
        DBCustomer customerToGivePackageAccessTo = (DBCustomer) customerObject;

        processOrderPackageItem(packageItem, customerToGivePackageAccessTo);
    }

    /**
     * Redeems units of a prepaid package item against the current order. Nothing happens when the
     * package item is deleted or empty, the product is unknown or deleted, or the order already
     * belongs to a synced customer who is neither the package owner nor a relative of the owner.
     */
    private void processOrderPackageItem(final DBOrderPackageItem packageItem, final DBCustomer customerToGivePackageAccessTo) {
        DBOrder currentOrder = getOrder();
        if (currentOrder == null || packageItem.isDeleted || packageItem.quantity <= 0) return;

        DBProductService productService = DBProductService.findBySku(packageItem.sku, null);
        if (productService == null || productService.isDeleted) return;

        DBCustomer orderCustomer = currentOrder.getCustomer();
        if (DBCustomer.isValidSyncedCustomer(orderCustomer) &&
                !orderCustomer.id.equals(customerToGivePackageAccessTo.id) &&
                !orderCustomer.isRelativeOf(customerToGivePackageAccessTo)) {
            return;
        }

        List<DBOrderItem> orderItems = currentOrder.getItems();
        // The units left are the package quantity minus what this order already redeems from it;
        // for example, a package of 5 with 2 already redeemed here leaves 3.
        double remainingQuantity = Money.subtract(packageItem.quantity, currentOrder.getOrderPackageItemsQuantity(packageItem.id, null));

        if (remainingQuantity > 0) {
            final Integer productId = packageItem.productId;
            List<String> discountProductSkus = new ArrayList<>();
            if (!TextUtils.isEmpty(packageItem.discountCode)) {
                DBDiscount discount = DBDiscount.findByCouponCode(packageItem.discountCode, DBDiscount.Role.AutomatedDiscount);
                if (discount != null) {
                    discountProductSkus = ListHelper.select(discount.getAppliedProducts(), new ListHelper.ItemDelegate<DBDiscountAppliedToProductService, String>() {
                        @Override
                        public String getItem(DBDiscountAppliedToProductService inst) {
                            return inst.productSku;
                        }
                    });
                }
            }
            final List<String> finalDiscountSkuList = discountProductSkus;

            // Matching lines are non-package lines with a positive quantity whose product is the
            // package product or whose sku is covered by the package's automated discount.
            List<DBOrderItem> matchingItems = ListHelper.filter(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem inst) {
                    return (inst.productId.equals(productId) || finalDiscountSkuList.contains(inst.sku)) && !inst.isPrepaidPackage() && inst.quantity > 0;
                }
            });

            if (matchingItems.size() > 0) {
                // Lines are used in order. A line no larger than what remains is redeemed whole. A
                // larger line is split: the excess stays a paid line and a clone added at index 0
                // is redeemed. For example, with 3 left and lines of 2 and 4, the 2-line is
                // redeemed, leaving 1; the 4-line drops to 3 and a redeemed clone of 1 is added.
                for (DBOrderItem matchingItem : matchingItems) {
                    if (matchingItem.quantity <= remainingQuantity) {
                        applyRedemptionQuantity(currentOrder, matchingItem, packageItem.id, matchingItem.quantity);
                        remainingQuantity = Money.subtract(remainingQuantity, matchingItem.quantity);
                    } else {
                        matchingItem.quantity = Money.subtract(matchingItem.quantity, remainingQuantity);
                        matchingItem.onItemChanged();

                        DBOrderItem clonedItem = matchingItem.clone(true);
                        if (clonedItem != null) {
                            applyRedemptionQuantity(currentOrder, clonedItem, packageItem.id, remainingQuantity);
                            try {
                                currentOrder.addItem(clonedItem, 0, false);
                                remainingQuantity = 0;
                            } catch (Exception e) {
                                ICAlertDialog.toastError(e.getMessage());
                                LogManager.log(e);
                                return;
                            }
                        }
                    }

                    if (remainingQuantity <= 0) break;
                }
            } else {
                onProductServiceSelected(productService, null, null, true);

                if (!orderItems.isEmpty()) {
                    DBOrderItem addedItem = orderItems.get(0);
                    applyRedemptionQuantity(currentOrder, addedItem, packageItem.id, 1.0);
                }
            }

            // The package owner becomes the order customer unless the current customer counts as a
            // relative of the owner.
            if (orderCustomer == null || !orderCustomer.isRelativeOf(customerToGivePackageAccessTo)) {
                setOrderCustomer(customerToGivePackageAccessTo, false);
            }

            currentOrder.onOrderChanged();

            invalidateShoppingCart();
        }
    }

    /**
     * Turns a line into a package redemption: links it to the package item, switches off automated
     * and line-level discounts, and sets both the redemption quantity and the quantity. The charge
     * becomes zero either by price 0 or, when the package has a known automated discount code,
     * through a saved 0-amount price-override discount on the line, which leaves the line's own
     * price unchanged.
     */
    private void applyRedemptionQuantity(DBOrder order, DBOrderItem item, Integer orderPackageItemId, Double quantity) {
        item.setPrepaidPackage(true);
        item.orderPackageItemId = orderPackageItemId;
        item.setDisableAutomatedDiscounts(true);
        item.setAutomatedOrderDiscount(null);
        item.setItemLevelDiscountsToApply(new ArrayList<>());
        item.reloadOrderDiscounts();
        item.redemptionQuantity = quantity;
        item.quantity = quantity;

        item.onItemChanged();

        DBOrderPackageItem packageItem = item.getOrderPackageItem();
        if (packageItem != null && !TextUtils.isEmpty(packageItem.discountCode)) {
            DBDiscount discount = DBDiscount.findByCouponCode(packageItem.discountCode, DBDiscount.Role.AutomatedDiscount);
            if (discount == null) {
                item.price = 0;
            } else {
                DBOrderDiscount orderDiscount = new DBOrderDiscount(discount, item, order);

                orderDiscount.amount = 0;
                orderDiscount.amountType = DBDiscount.AmountType.PriceOverride.getValue();
                orderDiscount.setAssignmentType(DBOrderDiscount.AssignmentType.AssignedToItem);

                orderDiscount.saveWithoutRelations();
            }
        } else {
            item.price = 0;
        }
    }

    /**
     * Spreads a reward's free quantity over lines that already hold the same sku (non-reward,
     * positive quantity), turning whole lines free or splitting one, and adds a new free line for
     * any remainder. For example, 3 free units with lines of 2 and 5: the 2-line becomes a reward
     * line, leaving 1; the 5-line drops to 4, and a new reward line of 1 is created.
     */
    private void processAstroReward(Object rewardObject, Object astroItemObject, Object searchItemObject) {
        if (!(rewardObject instanceof GetAstroRewardsTask.AstroReward &&
              astroItemObject instanceof GetAstroRewardsTask.AstroItem &&
              searchItemObject instanceof DBProductService.SearchItem)) {
            return;
        }

        DBOrder order = getOrder();
        if (order == null) return;

        final GetAstroRewardsTask.AstroReward astroReward = (GetAstroRewardsTask.AstroReward)rewardObject;
        GetAstroRewardsTask.AstroItem astroItem = (GetAstroRewardsTask.AstroItem)astroItemObject;
        final DBProductService matchedProductService = DBProductService.createFromSearchItem((DBProductService.SearchItem)searchItemObject);

        List<DBOrderItem> alreadyPresentItems = ListHelper.filter(order.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return matchedProductService.sku.equals(item.sku) && !item.isAstroReward() && item.quantity > 0;
            }
        });

        try {
            int remainingRewards = astroReward.freeQuantity;
            for (DBOrderItem item : alreadyPresentItems) {
                if (item.quantity > remainingRewards) {
                    double originalQuantity = item.quantity;
                    item.quantity = originalQuantity - remainingRewards;
                    item.onItemChanged();

                    createAstroRewardOrderItem(matchedProductService, astroReward.rewardId, astroItem.id, remainingRewards);
                    remainingRewards = 0;
                } else {
                    makeItemAstroReward(item, astroReward.rewardId, astroItem.id, item.quantity);
                    remainingRewards -= item.quantity;
                }

                if (remainingRewards <= 0) break;
            }

            if (remainingRewards > 0) {
                createAstroRewardOrderItem(matchedProductService, astroReward.rewardId, astroItem.id, remainingRewards);
            }

            order.onOrderChanged();

            invalidateShoppingCart();
        } catch (Exception e) {
            ICAlertDialog.reportException(e);
        }
    }

    /**
     * Adds the matched product through the cart with grouping disabled, then turns the resulting
     * line into a free reward line of the given quantity.
     */
    private void createAstroRewardOrderItem(DBProductService productService, String rewardId, String rewardItemId, double quantity) throws Exception {
        productService.enableGrouping(false);
        DBOrderItem item = addProductService(productService);
        makeItemAstroReward(item, rewardId, rewardItemId, quantity);
    }

    /**
     * Reward lines have price 0 and carry the reward id and item id, which
     * removeInvalidAstroRewards and the validation request later use to find them.
     */
    private void makeItemAstroReward(DBOrderItem item, String rewardId, String rewardItemId, double quantity) {
        item.price = 0;
        item.quantity = quantity;
        item.setAstroRewardId(rewardId);
        item.setAstroItemId(rewardItemId);

        item.onItemChanged();
    }

    /**
     * Builds a new order from a tee sheet check-in: each customer's green and cart fees become
     * lines, grouped so that customers in one group share a line whose quantity is their count. A
     * missing product or a failed add reports the error and keeps the current order.
     */
    private void createOrderFromTeeSheetCheckIn(TeeSheetCheckIn checkin) {
        try {
            DBOrder order = createEmptyOrder();
            order.getCustomAttributes().teeSheetCheckinInfo = checkin;

            // With more than 8 customers, lines are grouped by sku and fee instead of sku and tee
            // time. For example, 10 players paying 40 on the same green product give one line of
            // quantity 10.
            boolean needGroupByPrice = checkin.customers.size() > 8;
            Map<String, TeeSheetGroupItem> groupedItems = new HashMap<>();

            for (TeeSheetCustomer customer : checkin.customers) {
                if (customer.greenFee != null) {
                    // The product lookup tries the customer's own sku, then the bundle sku, then
                    // the fee sku, and uses the first that exists.
                    DBProductService product = getTeeSheetProduct(customer.greenSku, "green_bundle", "green_fee");
                    addTeeSheetProductToGroup(needGroupByPrice, groupedItems, product, customer, customer.greenFee);
                }

                if (customer.cartFee != null) {
                    DBProductService product = getTeeSheetProduct(customer.cartSku, "cart_bundle", "cart_fee");
                    addTeeSheetProductToGroup(needGroupByPrice, groupedItems, product, customer, customer.cartFee);
                }
            }

            for (TeeSheetGroupItem item : groupedItems.values()) {
                addTeeSheetOrderItemToOrder(order, item.service, item.customers, item.price);
            }

            order.onOrderChanged();

            initWithOrder(order);
        } catch (Exception e) {
            ICAlertDialog.reportException(e);
        }
    }

    private void addTeeSheetProductToGroup(boolean needGroupByPrice, Map<String, TeeSheetGroupItem> groupedItems, DBProductService product, TeeSheetCustomer customer, double fee) {
        // For example, sku green_fee with fee 40.0 gives the key green_fee40.0; the first customer
        // with a new key creates the group at that fee.
        String groupKey = needGroupByPrice ?
                String.format("%s%s", product.sku, fee) :
                String.format("%s%s", product.sku, customer.teeTimeId);

        TeeSheetGroupItem groupItem = groupedItems.get(groupKey);
        if (groupItem == null) {
            groupItem = new TeeSheetGroupItem(product, fee);
            groupedItems.put(groupKey, groupItem);
        }

        groupItem.add(customer);
    }

    /**
     * Empty skus are skipped; when none of them matches it throws, which aborts the whole check-in
     * import.
     */
    private DBProductService getTeeSheetProduct(String ... skus) throws Exception {
        DBProductService product = null;

        for (String sku : skus) {
            if (TextUtils.isEmpty(sku)) continue;

            product = DBProductService.findBySku(sku, "");
            if (product != null) break;
        }

        if (product != null) {
            return product;
        }

        throw new Exception("Tee Sheet product not found");
    }

    /**
     * A null price adds nothing. Kits are expanded with the price passed to getKitProducts, and
     * each component line gets the customers; a plain product's line takes the price directly.
     */
    private void addTeeSheetOrderItemToOrder(DBOrder order, DBProductService product, List<TeeSheetCustomer> customers, Double price) throws Exception {
        if (price == null) return;

        if (product.isKit) {
            List<DBProductService> kitProducts = product.getKitProducts(price, price);
            for (DBProductService kitProduct : kitProducts) {
                createTeeSheetOrderItem(order, kitProduct, customers);
                kitProduct.clearKitValues();
            }
        } else {
            DBOrderItem orderItem = createTeeSheetOrderItem(order, product, customers);
            orderItem.price = price;
        }
    }

    private DBOrderItem createTeeSheetOrderItem(DBOrder order, DBProductService product, List<TeeSheetCustomer> customers) throws Exception {
        // The line lists the tee sheet customers it covers, and its quantity is multiplied by
        // their count; for example, quantity 1 for 3 customers becomes 3.
        DBOrderItem orderItem = order.addProductService(product, true);
        orderItem.getCustomAttributes().teeSheetCustomersInfo = customers;
        orderItem.quantity = Money.multiply(orderItem.quantity, customers.size(), 0);
        orderItem.onItemChanged();
        return orderItem;
    }
    // endregion

    // region Order clean up
    private void cleanUpRelatedOrderData(DBOrder deletedOrder) {
        // Order already completed so there is no need to clean anything
        if (deletedOrder.isComplete()) return;

        // Tee sheet and EztPro check-ins are voided first, then walk-in check-ins and appointments
        // are detached. A failure in either detach step is only logged, so the following steps
        // still run.
        cancelRelatedTeeSheetForOrder(deletedOrder);

        try {
            DBWalkInCustomer.removeCheckInFromOrder(deletedOrder);
        } catch (Exception e) {
            LogManager.log("Failed to remove check-in from order.");
        }

        try {
            deletedOrder.clearAssociatedAppointments();
        } catch (Exception e) {
            LogManager.log("Failed to remove booking from order.");
        }
    }
    // endregion

    @Override
    protected void initWithOrder(DBOrder order) {
        // Before switching, pending loads for the outgoing order are cancelled and cached sales
        // are cleared. An outgoing order that is neither on hold nor complete has its check-ins
        // and appointments released.
        mMasterFragment.cancelAllPendingDataLoadingRequests(getOrder());

        DBDiscount.clearCachedSales();

        DBOrder currentOrder = getOrder();
        if (currentOrder != null && !currentOrder.isOnHold() && !currentOrder.isComplete()) {
            cleanUpRelatedOrderData(currentOrder);
        }

        super.initWithOrder(order);

        // The detail pane returns to its initial state after the base class has installed the new
        // order.
        mDetailFragment.resetToInitialState();
    }

    // region House Account Order
    private void processHouseAccountData(Object importedOrderItem, Object importedCustomer) {
        // A house account line and customer passed from another screen go through
        // selectItemForCustomer, the same path as onOrderItemCreated.
        if (importedOrderItem instanceof DBOrderItem && importedCustomer instanceof  DBCustomer) {
            DBOrderItem orderItem = (DBOrderItem)importedOrderItem;
            DBCustomer customer = (DBCustomer)importedCustomer;
            selectItemForCustomer(orderItem, customer);
        }
    }
    // endregion

    // region Booking Order
    private void processBookingData(Object importedObject) {
        // Turns appointment mobile ids into order lines. Each booking's product is added at the
        // booking price with its employee and customer, all parts of the booking are linked to the
        // order and line, a walk-in check-in for it is marked Done and linked, and a companion
        // product is selected too. Bookings or products that are not found are skipped.
        DBOrder order = getOrder();
        if (order == null) return;

        if (importedObject instanceof List) {
            List<Long> bookingMobileIds = (List<Long>) importedObject;
            if (!bookingMobileIds.isEmpty()) {
                List<DBBooking> orderBookingParts = new ArrayList<>();
                List<DBOrderItem> additionalOrderItems = new ArrayList<>();
                DBCustomer customer = DBCustomer.getGuestCustomer();

                for (Long mobileId : bookingMobileIds) {
                    DBBooking booking = SyncableEntity.findByMobileId(DBBooking.class, mobileId);
                    if (booking == null) continue;

                    DBProductService productService = booking.getProductService();
                    if (productService == null) continue;

                    try {
                        DBEmployee employee = booking.getEmployee();
                        DBCustomer bookingCustomer = booking.getCustomer();
                        DBProductService relatedProduct = productService.getCompanionProduct();

                        DBOrderItem item = order.addProductService(productService, false, false);
                        item.price = booking.price;
                        item.setSalesPerson(employee);
                        item.setCustomer(bookingCustomer);
                        additionalOrderItems.add(item);

                        // The last booking that has a customer decides the order customer; with
                        // none, the guest customer is used.
                        if (bookingCustomer != null) {
                            customer = bookingCustomer;
                        }

                        List<DBBooking> relatedBookings = booking.getAllParts();
                        for (DBBooking relatedBooking : relatedBookings) {
                            relatedBooking.setOrder(order);
                            relatedBooking.setOrderItem(item);
                            relatedBooking.saveWithoutRelations();
                        }

                        orderBookingParts.addAll(relatedBookings);

                        DBWalkInCustomer checkIn = DBWalkInCustomer.findWithAppointment(booking);
                        if (checkIn != null) {
                            checkIn.setOrder(order);
                            checkIn.setOrderItem(item);
                            checkIn.status = DBWalkInCustomer.CheckInStatus.Done.getStatusId();
                            checkIn.markAsUpdated();
                            checkIn.saveAndNotifyChanges();
                        }

                        if (relatedProduct != null) {
                            onProductServiceSelected(relatedProduct, employee, bookingCustomer, false);
                        }
                    } catch (Exception e) {
                        ICAlertDialog.reportException(e);
                    }
                }

                // Lines are collected first and added together, the booking parts are set to be
                // checked out, and the customer is set last so its follow-up steps see the new
                // lines.
                try {
                    order.addItems(null, additionalOrderItems, false);
                    order.setAppointmentsToCheckout(orderBookingParts);
                    setOrderCustomer(customer, false);
                } catch (Exception e) {
                    ICAlertDialog.reportException(e);
                }
            }
        }
    }
    // endregion

    @Override
    protected void onPutHoldAllowed() {
        // Disabled orders cannot be held. An order with lines that is not a full refund and needs
        // a reference gets the prompt first, which calls onHoldButtonPressed again afterwards.
        // Pending loads are cancelled before either path.
        DBOrder currentOrder = getOrder();

        if ((currentOrder != null && currentOrder.isDisabled)) {
            ICAlertDialog.warning("You can't put on hold this type of ticket");
            return;
        }

        mMasterFragment.cancelAllPendingDataLoadingRequests(currentOrder);

        if (currentOrder != null && !currentOrder.getItems().isEmpty() && !currentOrder.isFullRefund() &&
                currentOrder.needsReferencePrompt()) {
            showOrderReferencePrompt(new Runnable() {
                @Override
                public void run() {
                    onHoldButtonPressed();
                }
            });
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        // Holding goes through kitchen printing when check printing is on, or for a legacy food
        // business with the sendOnHold setting; that path also holds the order before it prints.
        // For example, a legacy food business with sendOnHold false and no check printing holds
        // without printing.
        boolean shouldSendOnHold = (company != null && (company.isCheckPrintEnabled() || (company.getBusinessType().isLegacyFoodBusiness() && Settings.getBool("sendOnHold", false))));

        if (shouldSendOnHold) {
            onPrintOptionSelected(ReceiptSettings.RenderMode.KITCHEN_PRINT);
        } else {
            putOnHoldAndClearCurrentOrder();
        }
    }

    @Override
    public void refreshAvalaraTaxRequested() {
        // Tax-exempt orders refuse a refresh; otherwise a forced request runs after full
        // validation, with no follow-up callback.
        if (getOrder().isTaxExempt()) {
            ICAlertDialog.error(R.string.avalara_tax_exempt_refresh_error);
            return;
        }

        requestAvalaraTaxIfNeeded(true, false, null);
    }

    // region Order printing
    @Override
    public void onPrintOptionSelected(ReceiptSettings.RenderMode renderMode) {
        // Holds and clears the current order first, and printing happens only if that succeeds.
        // The held order is reloaded by id when it has one, so printing uses the stored record; an
        // order with no id prints from the object in memory.
        final DBOrder currentOrder = getOrder();

        if (!putOnHoldAndClearCurrentOrder()) return;

        final DBOrder order = currentOrder.getId() != null ? SyncableEntity.load(DBOrder.class, currentOrder.getId()) : currentOrder;
        final FragmentManager fragmentManager = getFragmentManager();

        if (order == null) {
            ICAlertDialog.error("Order could not be found.");
            return;
        }

        // Modes other than check print print once. Check printing prints a kitchen ticket and then
        // the check, and first asks for the reference, saving it, when the held order still needs
        // one.
        if (renderMode != ReceiptSettings.RenderMode.CHECK_PRINT) {
            OrderDetailsDialog.printReceiptForOrder(order, renderMode, fragmentManager);
            return;
        }

        if (!order.needsReferencePrompt()) {
            OrderDetailsDialog.printReceiptForOrder(order, ReceiptSettings.RenderMode.KITCHEN_PRINT, fragmentManager);
            OrderDetailsDialog.printReceiptForOrder(order, ReceiptSettings.RenderMode.CHECK_PRINT, fragmentManager);
        } else {
            showOrderReferencePrompt(new Runnable() {
                @Override
                public void run() {
                    order.saveWithoutRelations();
                    OrderDetailsDialog.printReceiptForOrder(order, ReceiptSettings.RenderMode.KITCHEN_PRINT, fragmentManager);
                    OrderDetailsDialog.printReceiptForOrder(order, ReceiptSettings.RenderMode.CHECK_PRINT, fragmentManager);
                }
            });
        }
    }
    // endregion

    // region Subpages navigation
    @Override
    public void onShippingButtonPressed() {
        onOrderOptionSelected(SubpageType.Shipping);
    }

    // region TeeSheet

    private void cancelRelatedTeeSheetForOrder(final DBOrder order) {
        // Runs only for golf-enabled companies. A tee sheet check-in is voided on the server, and
        // lines with EztPro check-ins are marked Voided; failures in either are logged and do not
        // stop the cleanup.
        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null || !currentCompany.isGolfEnabled()) {
            return;
        }

        try {
            TeeSheetCheckIn checkIn = order.getCustomAttributes().teeSheetCheckinInfo;
            if (checkIn != null) {
                cancelTeeSheetOrder(order, R.string.tee_sheet_voiding_order);
            }
        } catch (Exception e) {
            LogManager.log("Failed to cancel tee sheet check-in.");
        }

        List<DBOrderItem> eztProCheckInItems = order.getItemsWithEztProCheckIns();
        if (!eztProCheckInItems.isEmpty()) {
            EZLinksSyncManager.changeEztProCheckInStateForItems(EZLinksSyncManager.EZTeeProCheckIn.State.Voided, eztProCheckInItems, new Callback() {
                @Override
                public void onError(Exception error) {
                    LogManager.log(String.format("%s: %s", LocalizationManager.getString(R.string.etn_voiding_checkin_failed), error != null ? error.getMessage() : "Unknown error"));
                }
            });
        }
    }

    private void cancelTeeSheetOrder(DBOrder order, int messageId) {
        // Voids by the stored check-in id; a zero or negative id sends nothing and shows no
        // progress dialog.
        int orderId = order.getCustomAttributes().teeSheetCheckinInfo.id;
        if (orderId > 0) {
            ICProgressDialog.loading(messageId);

            VoidCheckInTask.VoidCheckInRequest request = new VoidCheckInTask.VoidCheckInRequest();
            request.checkinId = orderId;
            new VoidCheckInTask(request, new VoidCheckInTask.VoidCheckInCompletionListener() {
                @Override
                public void onVoidCheckInCompleted(boolean success, String error) {
                    ICProgressDialog.dismiss();
                    if (!success) {
                        ICAlertDialog.toastError(error);
                    } else {
                        IntentBuilder.Specific.teeSheetOrderChanged().broadcast();
                    }
                }
            }).execute();
        }
    }
    // endregion

    @Override
    protected List<SubpageType> createOrderOptions() {
        // Adds register options to the base list and returns null when there is no order, company
        // or base list. Tips need tips enabled, no check printing, an unlocked order and no
        // payment with a tip yet. Receipt options need lines, and check printing replaces preview
        // with print check and split check. Search is added whenever a list is returned, and
        // product editing only when the order is unlocked.
        DBOrder order = getOrder();

        if (order == null) {
            return null;
        }

        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return null;
        }

        List<SubpageType> result = super.createOrderOptions();
        if (result == null) {
            return null;
        }

        if (order.isInstallmentsAllowed()) {
            result.add(SubpageType.Installments);
        }

        final boolean isLocked = isOrderLocked();

        if (company.tipsEnabled && !company.isCheckPrintEnabled() && !isLocked && order.getPaymentsWithTips().isEmpty()) {
            result.add(SubpageType.Tips);
        }

        final boolean hasItems = !order.getItems().isEmpty();

        if (hasItems) {
            if (company.isCheckPrintEnabled()) {
                result.add(SubpageType.PrintCheck);
                result.add(SubpageType.SplitCheck);
            } else {
                result.add(SubpageType.PreviewReceipt);
            }
        }

        if (company.getGiftCardProvider() == DBCompany.GiftCardProvider.Valutec) {
            result.add(SubpageType.Valutec);
        }

        result.add(SubpageType.SearchInventory);

        if (!isLocked) {
            result.add(SubpageType.ProductEdit);
        }

        return result;
    }

    @Override
    protected boolean onOrderOptionSelected(final SubpageType option) {
        // Options the base class handles end here. Receipt options first make sure tax is current
        // (not forced, but with full validation) before showing, and product edit asks for
        // permission. Any option with a sub-page class also opens that sub-page, and true is
        // returned in every case.
        if (super.onOrderOptionSelected(option)) {
            return true;
        }

        switch (option) {
            case PreviewReceipt:
            case PrintCheck:
            case SplitCheck: {
                // If tax is already calculated or not in use, the callback runs at once; if
                // validation fails, nothing is shown.
                requestAvalaraTaxIfNeeded(false, false, new Callback() {
                    @Override
                    public void onSuccess(Object ignored) {
                        showReceiptPreview(option);
                    }
                });

                break;
            }

            case ProductEdit:
                showProductAddEditDialog();
                break;
        }

        if (option.subpageClass != null) {
            onOrderSubPageSelected(option.subpageClass);
        }

        return true;
    }

    /**
     * Preview opens an order details dialog in receipt preview mode, print check holds the order
     * and prints, and split check first runs the full validation chain.
     */
    private void showReceiptPreview(SubpageType option) {
        DBOrder order = getOrder();

        if (option == SubpageType.PreviewReceipt) {
            OrderDetailsDialog orderDetailsDialog = new OrderDetailsDialog();
            orderDetailsDialog.setOrder(order);
            orderDetailsDialog.setReceiptSettings(new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PREVIEW));
            orderDetailsDialog.show(getActivity().getFragmentManager(), "orderDetailsPreviewReceipt");
        } else if (option == SubpageType.PrintCheck) {
            onPrintOptionSelected(ReceiptSettings.RenderMode.CHECK_PRINT);
        } else if (option == SubpageType.SplitCheck) {
            // Only splitting requires the order to be valid
            validateOrderAndRunIfValid(new Runnable() {
                @Override
                public void run() {
                    showSplitBill();
                }
            });
        }
    }

    private void showProductAddEditDialog() {
        // The current user needs permission 1049, or a manager's pincode; on success the product
        // add/edit web dialog opens, tagged with the type's name.
        PincodeDialog.runActionWithPermission(
                DBEmployee.getCurrentUser(),
                1049,
                R.string.enter_managers_pincode_to_add_products,
                R.string.user_has_no_permissions_to_add_products,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee pinCodeOwner) {
                        InfoWebViewDialog.Type dialogType = InfoWebViewDialog.Type.ProductAddEdit;
                        new InfoWebViewDialog()
                                .setType(dialogType)
                                .show(getFragmentManager(), dialogType.name());
                    }
                },
                getFragmentManager()
        );
    }
    // endregion

    @Override
    public void onActivated() {
        // The detail pane is told it appeared only when this fragment already has a view.
        super.onActivated();
        if (getView() != null) {
            mDetailFragment.didAppear();
        }
    }

    @Override
    public void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
        // Lines created for a specific customer go through the same selection as house account
        // imports.
        selectItemForCustomer(orderItem, customer);
    }

    @Override
    public void onSubPageSelected(RegisterSubPageFragment subPage) {
        // On phones, selecting a sub-page shows the detail pane.
        if (!ICDevice.isTablet()) {
            showDetailFragment();
        }
    }
}
