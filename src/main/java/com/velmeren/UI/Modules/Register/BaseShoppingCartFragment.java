/*
 * Provides the shared behaviour of a register's shopping cart screen. It holds the current order,
 * passes user actions to an EventListener, and keeps outside devices and background requests in
 * step with that order. Order changes reach external and embedded customer displays at once and
 * reach the pin pad after a one second debounce, while a charge action sends totals to the pin pad
 * right away. Web tasks for QR codes, rewards and gift card balances go through
 * queueDataLoadingRequest and finishDataLoadingRequest, which group them by customer id and switch
 * the data loading state between Loading and Default. Discounts and scanned promotions are
 * validated through DiscountPopupFragment before they are applied. Subclasses build the views and
 * implement invalidateView, which state and discount changes call.
 */
package com.velmeren.UI.Modules.Register;

import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.GiftCardOperationTask;
import com.velmeren.Syncronization.Specific.ValidateCustomerQrCodeTask;
import com.velmeren.UI.Modules.Register.Subpages.Discount.DiscountPopupFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.ICButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;
import com.velmeren.isskit.Webservice.ICustomerWebTask;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses assign the view fields and attach the protected listeners below to their controls.
 * The fragment itself becomes the listener of every task it queues and of the discount popup it
 * opens.
 */
@SuppressWarnings({"unchecked", "ConstantConditions"})
public abstract class BaseShoppingCartFragment
        extends ICFragment
        implements DiscountPopupFragment.EventListener, WebTask.WebTaskListener {
    // Used both for the overall view state and for the data loading state. What Loading looks like
    // is left to invalidateView and onDataLoadingStateChanged.
    public enum State {Default, Loading}

    // Callbacks through which the cart hands decisions to its host. Every call site in this class
    // checks getListener() for null first, so calls are dropped when there is no listener.
    public interface EventListener extends ICFragment.EventListener {
        void onOrderChanged();
        void onOrderItemSelected(DBOrderItem orderItem);
        void onCustomerSelected(DBCustomer customer);
        void onCustomerLongPressed();
        /**
         * Receives the inverse of the automated discounts switch's checked state.
         */
        void onDisableAutomatedDiscountsStateChanged(boolean enabled);
        void onCdpStateChanged(boolean enabled);
        void onTaxExemptStateChanged(boolean taxExempt);
        /**
         * The anchor is the pressed button, and the width is the width of the fragment's root
         * view.
         */
        void onShowOrderOptions(View anchor, int popupWidth);
        void onChargeButtonPressed();
        void onHoldButtonPressed();
        void onClearButtonPressed();
    }

    /**
     * Integer constant used to denote additional tasks which are not related with a particular customer
     */
    protected static final int TASK_NO_CUSTOMER = -1;

    // region [ Views ]

    protected TextView mOrderNumberTextView;
    protected MaterialGlyphButton mOrderNumberInfoButton;
    protected ListView mOrderTotalsListView;

    // These five buttons are disabled for one second around a charge action. Any that a subclass
    // leaves null is skipped.
    protected Button mAdditionalOrderSubpagesButton;
    protected Button mChargeButton;
    protected ICButton mPutOrderOnHoldButton;
    protected Button mClearOrderButton;

    protected Button mOrderDiscountButton;

    // endregion

    // region [ Private fields ]

    private State mState = State.Default;

    // Only one QR code validation runs at a time. A new scan stops the previous task, and the
    // field is cleared when the task completes.
    private ValidateCustomerQrCodeTask mValidateCustomerQrCodeTask;

    // Current order, which may be null. Code here that reads it through getOrder checks for null
    // before using it.
    private DBOrder mOrder;

    // Switches to Loading when the first task is queued. It goes back to Default when the last
    // task finishes or all tasks are cancelled.
    private State mDataLoadingState = State.Default;
    // Pending web tasks keyed by getTaskCustomerId, with -1 for tasks not tied to a customer. Keys
    // whose lists become empty are removed, so an empty map means nothing is pending.
    private Map<Integer, List<WebTask>> mDataLoadingTasks = new HashMap<>();

    // Created lazily on the thread that first schedules a pin pad update. Reset to null when the
    // default payment device cannot display messages.
    private Handler mPinPadUpdateHandler;

    // Debounced job that sends a summary of the order's line items to the pin pad once changes
    // have settled.
    private Runnable mPinPadUpdateTimerRunnable = new Runnable() {
        @Override
        public void run() {
            LogManager.log("Sending line items to pin pad...");

            DBOrder currentOrder = getOrder();
            if (currentOrder == null) {
                return;
            }

            HashMap<String, String> lineItems = new HashMap<>();
            lineItems.put("Message", currentOrder.getLineItemsDescription(30));
            lineItems.put("ItemsCount", String.valueOf(currentOrder.getItemsAbsCount()));

            sendLineItemsToPinPad(lineItems);
        }
    };

    // endregion

    // region [ Abstract methods ]

    public abstract void invalidateView();

    // endregion

    // region [ Getters/setters ]

    @Override
    public BaseShoppingCartFragment.EventListener getListener() {
        // The cast assumes the host listener implements this class's EventListener. A listener of
        // any other type fails here with ClassCastException.
        return (BaseShoppingCartFragment.EventListener) super.getListener();
    }

    public State getState() {
        return mState;
    }

    // Every call redraws, even when the state is unchanged. setDataLoadingState, by contrast,
    // reports only real changes.
    public void setState(State newState) {
        this.mState = newState;
        invalidateView();
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    // Only stores the order. Redrawing and notifying devices are left to the caller.
    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    // endregion

    // region [ Pin pad updates ]

    public void sendUpdatedOrderToCustomerFacingDisplaysIfNeeded() {
        // Pushes the current order to external displays, the embedded display and the pin pad. A
        // null order sends nothing.
        DBOrder selectedOrder = getOrder();
        if (selectedOrder == null) {
            return;
        }

        // notify external customer facing displays about order changes.
        CustomerDisplayServer.getInstance().notifyClientsAboutUpdate(selectedOrder, false);

        // Failures from the embedded display or from pin pad scheduling are logged, not rethrown,
        // so an order change does not fail because of those devices.
        try {
            // notify embedded customer facing display about order changes.
            if (DeviceManager.getCfdManager() != null) {
                DeviceManager.getCfdManager().displayItemInfo(selectedOrder);
            }

            // notify payment device about order changes.
            sendUpdatesToPinPadIfNeeded();
        } catch (Exception ex) {
            LogManager.log(ex);
        }
    }

    private void sendUpdatesToPinPadIfNeeded() {
        // Removing the pending run before posting again is what debounces. Five changes 200 ms
        // apart produce a single send about one second after the last change.
        if (mPinPadUpdateHandler != null) { // cancelling queued update request, if any
            mPinPadUpdateHandler.removeCallbacks(mPinPadUpdateTimerRunnable);
        }

        // if pin pad can't display messages, we don't need to send updates to it
        if (!isPinPadPoleDisplaySupported()) {
            // Any queued run was already removed above, so dropping the handler leaves nothing
            // pending.
            mPinPadUpdateHandler = null;
            return;
        }

        if (mPinPadUpdateHandler == null) {
            // new Handler() binds to the calling thread's Looper, so the delayed run happens on
            // the thread that first scheduled an update.
            mPinPadUpdateHandler = new Handler();
        }

        // sending is delayed with a timer to avoid unnecessary calls caused by rapid series of order changes.
        mPinPadUpdateHandler.postDelayed(mPinPadUpdateTimerRunnable, 1000);
    }

    // True only when a default payment device exists and supports the display message operation.
    private boolean isPinPadPoleDisplaySupported() {
        PaymentDevice defaultPaymentDevice = DeviceManager.getDefaultPaymentDevice();

        return defaultPaymentDevice != null &&
                defaultPaymentDevice.isOperationSupported(PaymentDeviceController.DeviceOperation.DISPLAY_MESSAGE);
    }

    private void sendLineItemsToPinPad(HashMap<String, String> lineItems) {
        // Cancelling here stops a queued line item update from later replacing what is sent now,
        // such as the totals sent after a charge action.
        if (mPinPadUpdateHandler != null) { // cancelling queued update request, if any
            mPinPadUpdateHandler.removeCallbacks(mPinPadUpdateTimerRunnable);
        }

        PaymentDevice defaultPaymentDevice = DeviceManager.getDefaultPaymentDevice();
        // With no default payment device, the message is dropped without error.
        if (defaultPaymentDevice != null) {
            defaultPaymentDevice.performOperation(
                    PaymentDeviceController.DeviceOperation.DISPLAY_MESSAGE,
                    lineItems);
        }
    }

    // endregion

    // region [ Buttons handling ]

    private void setControlsEnabled(boolean enabled, List<View> controls) {
        for (View control : controls) {
            if (control != null) {
                control.setEnabled(enabled);
            }
        }
    }

    // Guards against repeated taps. The controls are disabled now and re-enabled unconditionally
    // one second later, on the thread that called this method.
    protected void disableViewsTemporarily(final List<View> controls) {
        setControlsEnabled(false, controls);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setControlsEnabled(true, controls);
            }
        }, 1000);
    }

    // Wrapped in a new ArrayList because Arrays.asList is fixed size and performChargeButtonAction
    // appends the pressed button.
    protected ArrayList<View> getControlsToDisableOnChargeAction() {
        return new ArrayList<>(Arrays.asList(
                mAdditionalOrderSubpagesButton,
                mChargeButton,
                mPutOrderOnHoldButton,
                mOrderDiscountButton,
                mClearOrderButton));
    }

    // Refund when the total is negative, or when it is zero on a return order; otherwise Charge.
    // For example, -5 gives refund, 0 on a return gives refund, and 0 on a sale gives charge.
    protected int getChargeButtonTitleRes(double orderTotal, DBOrder order) {
        return !(orderTotal < 0) && (orderTotal != 0 || !order.isReturn) ?
                R.string.register_charge: R.string.register_refund;
    }

    // Without a listener nothing happens, not even the disabling. Otherwise the controls and the
    // pressed button are locked for one second before the action runs.
    protected void performChargeButtonAction(View buttonView, Runnable action) {
        EventListener listener = getListener();
        if (listener == null) return;

        ArrayList<View> controlsToDisable = getControlsToDisableOnChargeAction();
        controlsToDisable.add(buttonView);
        disableViewsTemporarily(controlsToDisable);

        // An exception from the action is shown as a toast, with the generic error text if its
        // message is empty. It also stops the totals from being sent.
        if (action != null) {
            try {
                action.run();
            } catch (Exception e) {
                e.printStackTrace();
                ICAlertDialog.toastError(TextUtils.isEmpty(e.getMessage()) ? LocaleHelper.ERROR : e.getMessage());
                return;
            }
        }

        // After a successful action, the pin pad gets the order totals right away instead of the
        // debounced line items.
        if (!isPinPadPoleDisplaySupported()) {
            return;
        }

        DBOrder currentOrder = getOrder();
        if (currentOrder == null) {
            return;
        }

        LogManager.log("Sending totals to pin pad...");

        HashMap<String, String> orderTotals = new HashMap<>();
        orderTotals.put("Message", currentOrder.getTotalsDescription(30));

        sendLineItemsToPinPad(orderTotals);
    }

    // Builds a customer button title only for the Synergy loyalty program; otherwise, or with no
    // order, it returns null. The first line is the customer's name or formatted contact, and the
    // second line is the rewards status.
    protected String getSpecialCustomerTitle() {
        DBOrder order = getOrder();
        if (order == null) {
            return null;
        }

        DBCustomer orderCustomer = order.getCustomer();
        String buttonTitle = null;

        if (DBLoyaltyProgram.isSynergy()) {
            // The mask flag follows the current user's permission and applies to the full name and
            // to phone formatting. Card-style numbers go through formatCardNumber, which gets no
            // mask flag.
            boolean shouldMaskCustomerPersonalData = !DBEmployee.hasPermissionForCurrentUser(15);
            boolean isValidCustomer = DBCustomer.isValidCustomer(orderCustomer);
            if (isValidCustomer) {
                buttonTitle = orderCustomer.getFullName(shouldMaskCustomerPersonalData);
            }

            DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
            // Order customer info, when present, takes priority over the customer record for the
            // phone. It is also the only source of first name, reward amount and points, so with
            // only a customer phone the status reads as loading.
            if (customerInfo != null || isValidCustomer && orderCustomer.cellPhone != null) {
                String cellPhone = customerInfo != null ? customerInfo.cellPhone : orderCustomer.cellPhone;
                String firstName = customerInfo != null ? customerInfo.firstName : null;
                Double rewardAmount = customerInfo != null ? customerInfo.rewardAmount : null;
                Double pointsBalance = customerInfo != null ? customerInfo.pointsBalance : null;

                if (!TextUtils.isEmpty(cellPhone)) {
                    String rewardsStatus;
                    // A null reward amount means not fetched yet. The INVALID_REWARDS_AMOUNT
                    // sentinel means the lookup failed.
                    if (rewardAmount == null) {
                        rewardsStatus = LocaleHelper.LOADING;
                    } else if (rewardAmount.equals(DBOrder.OrderCustomerInfo.INVALID_REWARDS_AMOUNT)) {
                        rewardsStatus = LocaleHelper.ERROR;
                    } else {
                        String amountStr = Money.formatCurrency(rewardAmount);
                        // Points are appended only when a balance is known, giving the formatted
                        // amount followed by the points label and value.
                        if (pointsBalance != null) {
                            amountStr += String.format(", %s: %s",
                                    LocalizationManager.getString(R.string.customer_reward_points),
                                    Money.formatDecimal(pointsBalance));
                        }
                        rewardsStatus = amountStr;
                    }

                    String contactName;
                    // Values longer than 10 characters are formatted as a card number, and shorter
                    // ones as a phone number.
                    if (cellPhone.length() > 10) {
                        contactName = LocalizationManager.formatCardNumber(cellPhone);
                    } else {
                        contactName = LocalizationManager.formatPhoneNumber(cellPhone, shouldMaskCustomerPersonalData);
                    }

                    // A known first name wraps the contact, giving the first name followed by the
                    // contact in parentheses.
                    if (!TextUtils.isEmpty(firstName)) {
                        contactName = String.format("%s (%s)", firstName, contactName);
                    }

                    // A valid customer's full name is used in place of the contact. The rewards
                    // line is added below in either case.
                    buttonTitle = !TextUtils.isEmpty(buttonTitle) ? buttonTitle : contactName;
                    buttonTitle = String.format("%s\n%s: %s",
                            buttonTitle,
                            LocalizationManager.getString(R.string.customer_reward),
                            rewardsStatus);
                }
            }
        }

        return buttonTitle;
    }

    // endregion

    // region [ ICFragment overrides ]

    @Override
    public void onDetach() {
        // Any running discount validation is stopped before the fragment detaches.
        DiscountPopupFragment.stopDiscountsValidationTask();
        super.onDetach();
    }

    // endregion

    // region [ DiscountPopupFragment.EventListener implementation ]

    @Override
    public void onDiscountsChanged(boolean needProgressBar) {
        // Stub
    }

    // Stores each item's item-level discounts first, then applies the order-level list to the
    // order and redraws. A null map skips the item step, as promotions do.
    @Override
    public void onDiscountsSelected(List<DBDiscount> selectedDiscounts, Map<DBOrderItem, List<DBDiscount>> selectedItems) {
        DBOrder order = getOrder();
        if (order == null) return;

        if (selectedItems != null) {
            for (DBOrderItem item : selectedItems.keySet()) {
                item.setItemLevelDiscountsToApply(selectedItems.get(item));
            }
        }

        order.applyDiscounts(selectedDiscounts);
        invalidateView();
    }

    // endregion

    // region [ Promotions scanning & processing ]

    public void onPromotionsSelected(Map<Integer, String> promotions) {
        // Promotions map campaign keys to coupon codes. Only codes that are non-empty, not already
        // applied and found locally are added, and the whole set is validated before it is
        // applied.
        final DBOrder order = getOrder();
        if (order == null) return;

        int index = 0;
        List<DBDiscount> discounts = order.getAppliedDiscounts();
        List<DBDiscount> discountsToAdd = new ArrayList<>();
        final List<String> qrCodes = order.getScannedPromotions();
        for (Map.Entry<Integer, String> promotion: promotions.entrySet()) {
            // Only the first entry's key is kept as the order's marketing log id.
            if (index++ == 0) {
                order.marketingLogId = promotion.getKey();
            }

            final String couponCode = promotion.getValue();
            // Skips empty codes and codes whose coupon already matches an applied discount.
            if (TextUtils.isEmpty(couponCode) || ListHelper.contains(discounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount item) {
                    return couponCode.equals(item.couponCode);
                }
            })) {
                continue;
            }

            // A code with no local discount is ignored silently. It matters only if none of the
            // codes resolve, which shows the not-found toast.
            DBDiscount discount = DBDiscount.findByCouponCode(couponCode);
            if (discount != null) {
                // The scanned list gets each resolved code once.
                if (!qrCodes.contains(couponCode)) {
                    qrCodes.add(couponCode);
                }
                discountsToAdd.add(discount);
            }
        }

        if (discountsToAdd.isEmpty()) {
            ICAlertDialog.toastMessage(R.string.marketing_campaign_discount_not_found);
        } else {
            // Validation checks the applied discounts and the new ones together as one list.
            final List<DBDiscount> discountsToApply = order.getAppliedDiscounts();
            discountsToApply.addAll(discountsToAdd);

            DiscountPopupFragment.validateDiscounts(order, order.getCustomer(), DBEmployee.getCurrentUser(), discountsToApply, null, new Callback<Void>() {
                @Override
                public void onSuccess(Void returnValue) {
                    // Scanned promotions are stored on the order only after validation succeeds.
                    order.setScannedPromotions(qrCodes);
                    onDiscountsSelected(discountsToApply, null);
                    ICAlertDialog.toastMessage(R.string.marketing_campaign_applied_to_order);
                }

                @Override
                public void onError(Exception ex) {
                    // A null exception falls back to the generic discount validation message.
                    ICAlertDialog.error(ex == null
                            ? LocalizationManager.getString(R.string.discount_validation_error)
                            : ex.getMessage());
                }
            });
        }
    }

    // Validates a scanned customer QR code on the server and replaces any validation still
    // running. The task goes through queueDataLoadingRequest, so it counts toward the loading
    // state.
    public void onCustomerQrCodeScanned(String qrCodeValue) {
        if (mValidateCustomerQrCodeTask != null) {
            mValidateCustomerQrCodeTask.stop();
        }

        mValidateCustomerQrCodeTask = new ValidateCustomerQrCodeTask(qrCodeValue, new TaskWithResultCompletionListener<ValidateCustomerQrCodeTask.ValidationResult>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String errorMessage, ValidateCustomerQrCodeTask.ValidationResult jsonResult) {
                // Cleared first so that a later scan does not try to stop this finished task.
                mValidateCustomerQrCodeTask = null;
                // If the fragment's view is gone, the result is dropped.
                if (getView() == null) return;

                finishDataLoadingRequest(task);
                if (!success) {
                    ICAlertDialog.toastError(errorMessage);
                } else {
                    DBOrder order = getOrder();
                    if (order == null) return;

                    // Applies the result in this order: customer selection through the listener,
                    // card token, promotions, the use-rewards flag and the scanned flag, then a
                    // redraw.
                    if (jsonResult.customer != null && getListener() != null) {
                        getListener().onCustomerSelected(jsonResult.customer);
                    }
                    if (jsonResult.creditCard != null) {
                        order.setCreditCardToken(jsonResult.creditCard);
                    }
                    if (!jsonResult.promotions.isEmpty()) {
                        onPromotionsSelected(jsonResult.promotions);
                    }
                    order.setUseRewards(jsonResult.useRewards);
                    order.setQrCodeScanned(true);

                    // The redraw is posted to the activity's UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            invalidateView();
                        }
                    });
                }
            }
        });

        queueDataLoadingRequest(mValidateCustomerQrCodeTask);
    }

    // endregion

    // region [ Data loading handling ]

    protected void setDataLoadingState(State dataLoadingState) {
        // Listeners hear only real changes: setting Loading twice calls onDataLoadingStateChanged
        // once.
        boolean stateChanged = mDataLoadingState != dataLoadingState;
        mDataLoadingState = dataLoadingState;
        if (stateChanged) {
            onDataLoadingStateChanged(dataLoadingState);
        }
    }

    protected State getDataLoadingState() {
        return mDataLoadingState;
    }

    // Tasks that implement ICustomerWebTask are grouped by their customer id. All other tasks
    // share TASK_NO_CUSTOMER.
    protected Integer getTaskCustomerId(WebTask task) {
        if (task instanceof ICustomerWebTask) {
            return ((ICustomerWebTask) task).getCustomerId();
        }
        return TASK_NO_CUSTOMER;
    }

    // Hook for subclasses, called only when the data loading state actually changes.
    protected void onDataLoadingStateChanged(State dataLoadingState) {
        // Stub
    }

    protected void queueDataLoadingRequest(WebTask task) {
        // Checked before the task is added, so only the first pending task switches the state to
        // Loading.
        if (!hasPendingDataLoadingRequests()) {
            setDataLoadingState(State.Loading);
        }

        Integer customerId = getTaskCustomerId(task);

        List<WebTask> tasks = mDataLoadingTasks.get(customerId);
        if (tasks == null) {
            tasks = new ArrayList<>();
            mDataLoadingTasks.put(customerId, tasks);
        }

        tasks.add(task);

        // The fragment becomes the task's listener, so onTaskFinished and onTaskFailed remove the
        // task from the map again.
        task.setListener(this);
        task.execute();
    }

    // Returns the first pending task for this customer whose class is exactly taskClass;
    // subclasses do not match. Null means none is pending.
    protected <T extends ICustomerWebTask> T getCustomerWebTask(Integer customerId, Class<T> taskClass) {
        List<WebTask> tasksList = mDataLoadingTasks.get(customerId);
        if (tasksList == null) {
            return null;
        }
        for (WebTask task : tasksList) {
            if (task.getClass().equals(taskClass)) {
                return (T) task;
            }
        }
        return null;
    }

    public boolean hasPendingDataLoadingRequests() {
        // Depends on finishDataLoadingRequest removing empty lists.
        return mDataLoadingTasks.size() > 0;
    }

    // Removing a task that is not tracked does nothing, so a second call for the same task is
    // harmless. The state returns to Default once nothing is pending.
    protected void finishDataLoadingRequest(WebTask task) {
        Integer customerId = getTaskCustomerId(task);
        List<WebTask> tasks = mDataLoadingTasks.get(customerId);

        if (tasks != null) {
            tasks.remove(task);
            // Empty lists are dropped so that hasPendingDataLoadingRequests sees an empty map.
            if (tasks.isEmpty()) {
                mDataLoadingTasks.remove(customerId);
            }
        }

        if (!hasPendingDataLoadingRequests()) {
            setDataLoadingState(State.Default);
        }
    }

    protected void cancelAllPendingDataLoadingRequests(DBOrder corderToSkip) {
        // The state is reset and the map cleared before any task is stopped. Any
        // finishDataLoadingRequest calls that come afterwards find nothing to remove.
        setDataLoadingState(State.Default);

        List<List<WebTask>> tasksLists = new ArrayList<>(mDataLoadingTasks.values());
        mDataLoadingTasks.clear();

        for (List<WebTask> tasksList : tasksLists) {
            // Each list is copied so the loop does not depend on that list staying unchanged while
            // tasks stop.
            List<WebTask> tasks = new ArrayList<>(tasksList);
            for (WebTask task : tasks) {
                task.stop();
            }
        }
    }

    // A null task is ignored; otherwise it is tracked like any other loading request.
    public void checkRewardsAmountOnline(WebTask rewardsTask) {
        if (rewardsTask == null) return;

        queueDataLoadingRequest(rewardsTask);
    }

    // Loads gift card balances for refunded gift card items.
    protected void loadOrderRelatedInfo(final DBOrder order) {
        checkGiftCardsBalancesForRefund(order);
    }

    protected void checkGiftCardsBalancesForRefund(final DBOrder order) {
        DBCompany currentCompany = DBCompany.currentCompany();
        // Only the built-in gift card provider is queried. With no company, or another provider,
        // nothing is loaded.
        if (currentCompany == null || currentCompany.getGiftCardProvider() != DBCompany.GiftCardProvider.BuiltIn) {
            return;
        }

        // Selects refund items of gift card products that carry a gift card id.
        final List<DBOrderItem> orderGiftCardItems = ListHelper.filter(
                order.getItems(),
                new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem orderItem) {
                        DBProductService productService = orderItem.getProductService();
                        return productService != null && productService.isGiftCard &&
                                orderItem.giftCardId != null &&
                                orderItem.isRefund();
                    }
                });

        // If there are no such items, no request is sent.
        if (orderGiftCardItems.size() == 0) {
            return;
        }

        List<Integer> orderGiftCardIds = ListHelper.select(
                orderGiftCardItems,
                new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
                    @Override
                    public Integer getItem(DBOrderItem orderItem) {
                        return orderItem.giftCardId;
                    }
                });

        Map<String, Object> params = new HashMap<>();
        params.put("giftCards", orderGiftCardIds);

        queueDataLoadingRequest(new GiftCardOperationTask(params) {
            @Override
            protected void onReceivedValidJson(JSONObject json) {
                // Maps card id to remaining amount. A parse error is printed, and whatever was
                // read before it is still processed.
                SparseArray<Double> giftCardIdsToRemainingAmounts = new SparseArray<>();
                try {
                    JSONArray dataArray = json.getJSONArray("data");
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject cardJson = dataArray.getJSONObject(i);
                        giftCardIdsToRemainingAmounts.put(cardJson.optInt("id"), cardJson.optDouble("remainingAmount"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Balances are applied before the base class handles the JSON.
                processGiftCardsBalances(giftCardIdsToRemainingAmounts);
                super.onReceivedValidJson(json);
            }

            @Override
            protected void onError(Exception exception) {
                // On failure every card is treated as having nothing left, so each item's price
                // becomes at most 0.
                ICAlertDialog.toastError(R.string.getting_gift_cards_balances_error);
                processGiftCardsBalances(new SparseArray<Double>());
                super.onError(exception);
            }

            private void processGiftCardsBalances(SparseArray<Double> giftCardIdsToRemainingAmounts) {
                // For each item, the available amount is the card's remaining balance clamped at 0
                // and rounded to cents, and both the item price and the card's negative amount are
                // capped at it. For example, price 50, amount -50 and a remaining balance of 30
                // become price 30, amount -30 and remaining amount 30.
                for (DBOrderItem item: orderGiftCardItems) {
                    DBGiftCard dbGiftCard = item.getGiftCard();
                    if (dbGiftCard != null) {
                        // A card missing from the response defaults to 0, so its item can no
                        // longer refund anything.
                        Double remainingAmount = giftCardIdsToRemainingAmounts.get(dbGiftCard.getServerId(), 0.0d);
                        double itemAmountAvailableForRefund = Money.roundToCents(Math.max(remainingAmount, 0));
                        item.price = Math.min(item.price, itemAmountAvailableForRefund);
                        dbGiftCard.amount = -Math.min(Math.abs(dbGiftCard.amount), itemAmountAvailableForRefund);
                        dbGiftCard.remainingAmount = itemAmountAvailableForRefund;
                    } else {
                        // An item whose gift card record is missing refunds nothing.
                        item.price = 0.0d;
                    }
                    item.onItemChanged();
                }

                // Once all items are updated, the order recalculates, this task is released from
                // the pending map and the host is told the order changed.
                order.onOrderChanged();

                finishDataLoadingRequest(this);

                if (BaseShoppingCartFragment.this.getListener() != null) {
                    BaseShoppingCartFragment.this.getListener().onOrderChanged();
                }
            }
        });
    }

    // endregion

    // region [ WebTask.WebTaskListener implementation ]

    @Override
    public void onTaskStarted(WebTask webTask) {
        // Empty
    }

    @Override
    public void onTaskDataPageChanged(WebTask webTask, int i, int i1) {
        // Empty
    }

    @Override
    public void onTaskProgressChanged(WebTask webTask, float v) {
        // Empty
    }

    // Both finish paths release the task from the pending map, and failures are also logged.
    @Override
    public void onTaskFinished(WebTask webTask) {
        finishDataLoadingRequest(webTask);
    }

    @Override
    public void onTaskFailed(WebTask webTask, Exception ex) {
        finishDataLoadingRequest(webTask);
        LogManager.log(ex);
    }

    // endregion

    // region [ On-click listeners ]

    protected View.OnClickListener mAdditionalSubpagesButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Needs a host listener and a view; otherwise the tap is ignored.
            View layout = getView();
            if (getListener() != null && layout != null) {
                getListener().onShowOrderOptions(view, layout.getWidth());
            }
        }
    };

    protected View.OnClickListener mOrderDiscountButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LogManager.log("Order discount button pressed.");

            DBOrder currentOrder = getOrder();

            // Discounts need an order that allows changes, is not disabled and has at least one
            // item. Each failed check shows its own message.
            if (currentOrder == null || !currentOrder.isChangesAllowed()) {
                LogManager.log("Discounts request ignored, no changes allowed in order: %s", currentOrder);
                ICAlertDialog.toastError(R.string.no_changes_allowed);
                return;
            }

            if (currentOrder.isDisabled) {
                ICAlertDialog.warning(R.string.ticket_error_cannot_edit_order);
                return;
            }

            if (currentOrder.getItems().isEmpty()) {
                ICAlertDialog.error(R.string.the_discount_cant_be_applied_to_the_empty_cart);
                return;
            }

            // The button is locked for one second so the popup is not opened twice. The popup gets
            // a copy of the applied discounts, separate from the order's list.
            disableViewsTemporarily(Collections.<View>singletonList(mOrderDiscountButton));
            ArrayList<DBDiscount> orderDiscounts = new ArrayList<>(currentOrder.getAppliedDiscounts());
            DiscountPopupFragment.show(getFragmentManager(), orderDiscounts, getOrder(), null, null,
                    DBOrderDiscount.AssignmentType.AssignedToOrder,
                    BaseShoppingCartFragment.this);
        }
    };

    protected CompoundButton.OnCheckedChangeListener mDisableAutomatedDiscountsStateChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (getListener() != null) {
                // Passes the inverse of the checked state.
                getListener().onDisableAutomatedDiscountsStateChanged(!b);
            }
        }
    };

    protected CompoundButton.OnCheckedChangeListener mCdpStateChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (getListener() != null) {
                getListener().onCdpStateChanged(b);
            }
        }
    };

    protected CompoundButton.OnCheckedChangeListener mTaxExemptStateChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            // Checking the switch ends tax exemption without a prompt. Unchecking it requires a
            // manager pincode with permission 4 first.
            if (isChecked) {
                if (getListener() != null) {
                    getListener().onTaxExemptStateChanged(false);
                }
            } else {
                PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(),
                        4, R.string.enter_managers_pincode_to_disable_tax,
                        R.string.user_has_no_permissions_for_disabling_tax,
                        new Callback<DBEmployee>() {
                            @Override
                            public void onSuccess(DBEmployee returnValue) {
                                onTaxExemptChanged(true);
                            }

                            @Override
                            public void onError(Exception ex) {
                                onTaxExemptChanged(false);
                                // Re-checking the switch fires this listener again with isChecked
                                // true, which reports taxExempt false a second time.
                                buttonView.setChecked(true);
                            }

                            private void onTaxExemptChanged(boolean newState) {
                                if (getListener() != null) {
                                    getListener().onTaxExemptStateChanged(newState);
                                }
                            }
                        }, getFragmentManager());
            }
        }
    };

    // endregion
}
