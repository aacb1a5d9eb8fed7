/*
 * Shows one order (ticket) in a compact embedded OrderDetailsFragment and works out which bottom
 * buttons, navigation title and overflow-menu entries apply. It decides this from the order's
 * hold, completion, local-sync lock, shipping, debt and split state. setOrder and refreshOrder
 * store the order and call invalidateView, which only renders once onCreateView has set mView.
 * Broadcasts about order changes, entity-lock changes or order saves reload the order by mobileId.
 * The overflow button builds a label-to-action map that onMenuItemSelected reads and that menu
 * dismissal clears. Actions print through OrderDetailsDialog, open dialogs, save receipt records
 * or broadcast intents to the register module, and report void/delete results through
 * EventListener.
 */
package com.velmeren.UI.Modules.Orders.Subpages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Diagnostics;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.UI.Modules.Orders.TipAdjustment.TipAdjustmentDialog;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.SynergyBonusesPopup;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsFragment;
import com.velmeren.UI.Modules.Restaurant.ReasonPicker.Base.VoidReasonDialog;
import com.velmeren.UI.Modules.Restaurant.SplitBill.SplitBillPopup;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.OnSingleClickListener;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.ICActionMenuBuilder;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TicketDetailsFragment extends ICFragment implements ICActionMenuBuilder.ActionMenuListener {

    /**
     * Root view, null until onCreateView runs; invalidateView returns early while it is null, so
     * setOrder before view creation only stores the order.
     */
    private View mView;

    private DBOrder mOrder;
    /**
     * Created with the fragment so invalidateView can always push receipt settings and the order
     * into it; it is attached to order_details_container in onCreateView.
     */
    private OrderDetailsFragment mOrderDetailsFragment = new OrderDetailsFragment();

    private MaterialGlyphButton mActionButton;
    private Button mShippingStatusProgressButton;
    private Button mPrintBillOrderButton;
    private Button mResumeOrderButton;
    private Button mPayButton;
    private View mOrderControlsLayout;
    private View mSeparator;
    private TextView mLockedTextView;

    /**
     * Maps each visible menu label to its action for the menu currently shown; null when no menu
     * is open, which makes onMenuItemSelected ignore the selection.
     */
    private Map<String, OrderDetailsDialog.OrderAction> mMenuItemsActions = null;

    /**
     * When false, the overflow button and the bottom controls stay hidden whatever the order
     * state; the setter does not re-render, so a change shows at the next invalidateView.
     */
    private boolean mShowActionElements = true;

    public void setShowActionElements(boolean showActionElements) {
        this.mShowActionElements = showActionElements;
    }

    /**
     * The base listener is cast unchecked, so a host listener that does not implement
     * EventListener makes this throw ClassCastException.
     */
    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /**
     * Results this fragment hands to its host; every call site checks getListener() for null
     * first, so with no listener these events are dropped.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onOrderVoided(DBOrder order);

        void onShippingCancelRequested(DBOrder order);

        void onShippingStatusUpdateRequested(DBOrder order);

        void onShippingProgressRequested(DBOrder order);
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    /**
     * Every assignment re-renders; a null order makes invalidateView hide the content (INVISIBLE)
     * and clear the title and right button.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;
        invalidateView();
    }

    /**
     * Re-reads the current order from the database by mobileId, so changes saved elsewhere (locks,
     * edits, voids) show up; with no order set it does nothing.
     */
    public void refreshOrder() {
        DBOrder order = getOrder();
        if (order != null) {
            this.setOrder(SyncableEntity.findByMobileId(DBOrder.class, order.mobileId));
        }
    }

    /**
     * Any DBEntityLock or DBOrder data-change event, or "ORDER_DID_SAVE", runs refreshOrder, which
     * is how lock changes from other devices update the buttons.
     */
    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        BroadcastManager.observeBroadcasts(observe, mOrderRelatedDataChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBEntityLock.class),
                SyncableEntity.getDataDidChangeEventName(DBOrder.class),
                "ORDER_DID_SAVE");
    }

    /**
     * True only when both orders are non-null and share a mobileId; callbacks use it to drop
     * clicks or menu choices aimed at an order that has since been replaced or cleared.
     */
    private boolean validateOrder(DBOrder order) {
        DBOrder currentOrder = getOrder();
        return order != null && currentOrder != null && order.mobileId.equals(currentOrder.mobileId);
    }

    public void invalidateView() {
        if (mView == null) {
            return;
        }

        DBCompany currentCompany = DBCompany.currentCompany();
        DBOrder order = getOrder();
        if (order != null && currentCompany != null) {
            Shipping.Type shippingOption = order.getShippingOption();
            Shipping.Status shippingStatus = order.getShippingStatus();
            boolean isOnHold = order.isOnHold();
            boolean isFromCurrentCompany = order.isFromCurrentCompany();
            // A non-empty device name means another device holds the local-sync lock on this
            // order; null or empty means unlocked.
            String lockOwnerName = LocalSyncManager.getInstance().getOrderLockDeviceName(order.mobileId);
            boolean isOrderLocked = !TextUtils.isEmpty(lockOwnerName);
            boolean isQuickServicesOrder = currentCompany.getBusinessType() == DBCompany.BusinessType.QuickServiceRestaurant;

            // Orders from another company render as a preview, orders of the current company as a
            // normal receipt display.
            mOrderDetailsFragment.setReceiptSettings(new ReceiptSettings(!order.isFromCurrentCompany() ? ReceiptSettings.RenderMode.RECEIPT_PREVIEW : ReceiptSettings.RenderMode.RECEIPT_DISPLAY));
            mOrderDetailsFragment.setOrder(order);

            // Worked case: held, incomplete, unlocked, unsplit order gives resume=true,
            // print=false, so pay and resume buttons show, print bill does not, and the overflow
            // button is allowed.
            boolean isShippingOrder = shippingStatus != Shipping.Status.ShippingNotRequired;
            boolean showShippingProgressButton = shippingStatus.isAwaitingFulfillment(shippingOption);
            boolean showResumeOrderButton = !isOrderLocked && isOnHold && !order.isComplete();
            boolean showPrintReceiptButton = !isOrderLocked && (!isOnHold || order.isComplete());
            // Both showPrintReceiptButton and showResumeOrderButton require the order to be
            // unlocked, so a locked order never gets the overflow button.
            boolean allowEditingActions = mShowActionElements && isFromCurrentCompany && (showPrintReceiptButton || showResumeOrderButton);

            // Second case: a completed, unlocked order awaiting fulfillment gives print=true and
            // this flag true, so pay and print bill are hidden and only the shipping progress
            // button shows.
            boolean showShippingProgressButtonInButtonsBar = showPrintReceiptButton && showShippingProgressButton;
            // Outside the shipping case, pay shows for a resumable held order or for any order
            // whose debt is not covered.
            boolean showPayButton = !showShippingProgressButtonInButtonsBar && (showResumeOrderButton || !order.isDebtCovered());
            boolean showResumeButton = showResumeOrderButton && !order.isSplit;
            boolean showPrintBillButton = showPrintReceiptButton && !showShippingProgressButton;
            // A held order locked by another device shows only this message, since resume and
            // print are both off while locked.
            boolean showLockedMessage = isOnHold && isOrderLocked;
            boolean showOrderControls = mShowActionElements && isFromCurrentCompany && (showShippingProgressButtonInButtonsBar || showPayButton || showResumeButton || showPrintBillButton || showLockedMessage);

            // Title priority: server id, then the order reference for quick-service companies,
            // then the mobileId; e.g. id 1042 on a shipping order becomes "#1042 - " plus the
            // status text.
            String tabTitle;
            if (order.id != null) {
                tabTitle = String.valueOf(order.id);
            } else if (isQuickServicesOrder && !TextUtils.isEmpty(order.getOrderReference())) {
                tabTitle = String.valueOf(order.getOrderReference());
            } else {
                tabTitle = String.valueOf(order.mobileId);
            }

            if (isShippingOrder) {
                tabTitle = tabTitle.concat(" - ".concat(shippingStatus.toString(shippingOption)));
            }

            getNavigationItem().setTitle("#".concat(tabTitle));
            getNavigationItem().setRightButton(allowEditingActions ? mActionButton : null);

            mPayButton.setVisibility(showPayButton ? View.VISIBLE : View.GONE);

            mShippingStatusProgressButton.setVisibility(showShippingProgressButtonInButtonsBar ? View.VISIBLE : View.GONE);
            if (showShippingProgressButtonInButtonsBar) {
                // Labels the button with the action of the next shipping status, matching what
                // onShippingProgressRequested is asked to advance to.
                mShippingStatusProgressButton.setText(shippingStatus.getNext(shippingOption).getActionName(shippingOption));
            }
            mResumeOrderButton.setVisibility(showResumeButton ? View.VISIBLE : View.GONE);
            mPrintBillOrderButton.setVisibility(showPrintBillButton ? View.VISIBLE : View.GONE);

            mView.setVisibility(View.VISIBLE);

            mLockedTextView.setVisibility(showLockedMessage ? View.VISIBLE : View.GONE);
            // The text is set even when the message is hidden, so lockOwnerName may be empty here.
            mLockedTextView.setText(String.format(LocalizationManager.getString(R.string.order_locked), lockOwnerName));

            mOrderControlsLayout.setVisibility(showOrderControls ? View.VISIBLE : View.GONE);
            mSeparator.setVisibility(showOrderControls ? View.VISIBLE : View.GONE);
        } else {
            mView.setVisibility(View.INVISIBLE);
            getNavigationItem().setTitle(null);
            getNavigationItem().setRightButton(null);
        }
    }

    /**
     * Any observed order or lock event reloads the order and re-renders.
     */
    private BroadcastReceiver mOrderRelatedDataChangeReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            refreshOrder();
        }
    };

    /**
     * Builds the layout and wires the buttons; the overflow button is made in code because
     * invalidateView places it in the navigation bar, not in this layout. The final invalidateView
     * shows an order set before the view existed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = getActivity().getResources();
        mView = inflater.inflate(R.layout.fragment_ticket_details, container, false);

        mOrderControlsLayout = mView.findViewById(R.id.orderControlsLayout);
        mSeparator = mView.findViewById(R.id.separator);
        mLockedTextView = (TextView) mView.findViewById(R.id.lockedMessage);

        // Styled with the theme action-button attribute and the more-vert glyph text, sized and
        // coloured from resources to match other bar buttons.
        mActionButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_actionbutton_style);
        mActionButton.setText(R.string.ic_more_vert);
        mActionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.icon_font_size));
        mActionButton.setTextColor(res.getColor(R.color.ic_theme_default_text_color));
        mActionButton.setOnClickListener(mActionButtonOnClickListener);

        // Compact mode keeps the embedded order details short enough to share the screen with the
        // control bar.
        OrderDetailsFragment.VisibilitySettings visibilitySettings = new OrderDetailsFragment.VisibilitySettings();
        visibilitySettings.showInCompactMode = true;
        mOrderDetailsFragment.setVisibilitySettings(visibilitySettings);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.order_details_container, mOrderDetailsFragment)
                .commit();

        mShippingStatusProgressButton = mView.findViewById(R.id.status_button);
        mShippingStatusProgressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onShippingProgressRequested(getOrder());
                }
            }
        });

        mPrintBillOrderButton = mView.findViewById(R.id.print_bill_button);
        mPrintBillOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bottom print button always prints the customer copy in normal receipt mode.
                printOrderReceipts(getOrder(), ReceiptSettings.ReceiptType.CUSTOMER_COPY);
            }
        });

        mResumeOrderButton = mView.findViewById(R.id.resume_order_button);
        mResumeOrderButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Resume from the button opens the register without the payment dialog; the pay
                // path passes true instead.
                onOrderOnHoldResumeRequested(getOrder(), false);
            }
        });

        mPayButton = mView.findViewById(R.id.pay_button);
        mPayButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                onPayOrderRequested(getOrder());
            }
        });

        invalidateView();
        return mView;
    }

    private View.OnClickListener mActionButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            orderActionButtonPressed(view);
        }
    };

    /**
     * Builds the overflow menu for the current order; items appear in the order they are added.
     * "Open held" (on hold and not complete) selects pre-payment actions, otherwise post-sale
     * receipt actions.
     */
    private void orderActionButtonPressed(View view) {
        DBOrder order = this.getOrder();
        DBCompany currentCompany = DBCompany.currentCompany();
        if (order == null || currentCompany == null) {
            return;
        }

        boolean isFullService = currentCompany.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant;
        boolean isCheckPrintEnabled = currentCompany.isCheckPrintEnabled();
        boolean isPrintStarterReceiptEnabled = currentCompany.isPrintStarterReceiptEnabled();
        boolean isOrderReferencePromptEnabled = currentCompany.isOrderReferencePromptEnabled();
        boolean isTipAdjustEnabled = currentCompany.isTipAdjustEnabled();
        Shipping.Status shippingStatus = order.getShippingStatus();

        boolean isOnHoldOpenOrder = order.isOnHold() && !order.isComplete();

        // Send-to-kitchen depends only on whether any kitchen device is connected, not on the
        // order's items.
        boolean orderHasKitchenPrinter = DeviceManager.hasConnectedKitchenDevices();
        boolean allowRefundOption = !isOnHoldOpenOrder && order.isRefundable();
        boolean allowCancelShippingOption = !isOnHoldOpenOrder && shippingStatus == Shipping.Status.NotYetShipped;
        boolean allowManageShippingOption = !isOnHoldOpenOrder && shippingStatus != Shipping.Status.ShippingNotRequired;
        boolean allowUpdateRewardsOption = !isOnHoldOpenOrder && order.qualifiesForSynergyRewards();

        List<OrderDetailsDialog.OrderAction> actions = new ArrayList<>();
        if (isOnHoldOpenOrder) {
            actions.add(OrderDetailsDialog.OrderAction.PrintPreviewCopy);

            // Held orders that must be voided get Void (PIN-protected), others get Delete.
            actions.add(order.mustBeVoided()
                    ? OrderDetailsDialog.OrderAction.Void
                    : OrderDetailsDialog.OrderAction.Delete);
        } else {
            actions.add(OrderDetailsDialog.OrderAction.Email);
            actions.add(OrderDetailsDialog.OrderAction.Text);

            actions.add(OrderDetailsDialog.OrderAction.PrintCustomerCopy);
            actions.add(OrderDetailsDialog.OrderAction.PrintMerchantCopy);

            if (order.isRefundable()) {
                actions.add(OrderDetailsDialog.OrderAction.PrintGiftCopy);
            }
        }
        // With check printing enabled, an open held order gets PrintCheck, plus SplitBill if
        // unsplit; without it, only full-service restaurants get SplitBill for open held unsplit
        // orders.
        if (isCheckPrintEnabled && isOnHoldOpenOrder) {
            actions.add(OrderDetailsDialog.OrderAction.PrintCheck);
            if (!order.isSplit) {
                actions.add(OrderDetailsDialog.OrderAction.SplitBill);
            }
        } else if (isFullService && isOnHoldOpenOrder && !order.isSplit) {
            actions.add(OrderDetailsDialog.OrderAction.SplitBill);
        }

        // Starter copy needs both the company setting and tee-sheet check-in data on the order.
        if (isPrintStarterReceiptEnabled && order.getCustomAttributes().teeSheetCheckinInfo != null) {
            actions.add(OrderDetailsDialog.OrderAction.PrintStarterCopy);
        }

        // Credit card slips are offered whenever slips exist, even for open held orders, unlike
        // gift card slips.
        if (!order.getPaymentsWithCreditCardSlips().isEmpty()) {
            actions.add(OrderDetailsDialog.OrderAction.PrintCreditCardSlips);
        }
        if (!order.getSoldGiftCardItems().isEmpty() && !isOnHoldOpenOrder) {
            actions.add(OrderDetailsDialog.OrderAction.PrintGiftCardSlips);
        }

        if (allowCancelShippingOption) {
            actions.add(OrderDetailsDialog.OrderAction.ShippingCancel);
        }
        if (allowManageShippingOption) {
            actions.add(OrderDetailsDialog.OrderAction.ShippingStatus);
        }

        if (orderHasKitchenPrinter) {
            actions.add(OrderDetailsDialog.OrderAction.SendToKitchen);
        }
        if (allowUpdateRewardsOption) {
            actions.add(OrderDetailsDialog.OrderAction.UpdateRewards);
        }
        if (allowRefundOption) {
            actions.add(OrderDetailsDialog.OrderAction.Refund);
        }
        if (isOrderReferencePromptEnabled && isOnHoldOpenOrder) {
            actions.add(OrderDetailsDialog.OrderAction.OrderReference);
        }

        if (isTipAdjustEnabled && order.isTipAdjustable()) {
            actions.add(OrderDetailsDialog.OrderAction.AdjustTip);
        }


        // Labels come from action.toString() and are the map keys, so each label must be distinct;
        // a repeated label would map to the later action.
        String[] actionsNames = new String[actions.size()];
        mMenuItemsActions = new HashMap<>(actions.size());

        for (int i = 0; i < actionsNames.length; i++) {
            OrderDetailsDialog.OrderAction action = actions.get(i);
            String stringValue = action.toString();
            actionsNames[i] = stringValue;
            mMenuItemsActions.put(stringValue, action);
        }

        ICActionMenuBuilder builder = new ICActionMenuBuilder(getActivity());
        // Clearing the map on dismissal stops a selection arriving after the menu closed from
        // acting.
        builder.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mMenuItemsActions = null;
            }
        });
        builder.showActionsMenu(view, actionsNames, this);
    }

    /**
     * Maps the chosen label back to an action and checks the order is still the one shown. The ifs
     * are independent but each action equals one enum constant, so at most one branch runs.
     */
    @Override
    public void onMenuItemSelected(String item) {
        if (mMenuItemsActions == null) {
            return;
        }

        DBOrder order = getOrder();
        if (!validateOrder(order)) {
            LogManager.log("Menu option selected for invalid order, ignoring");
            return;
        }

        OrderDetailsDialog.OrderAction action = mMenuItemsActions.get(item);
        if (action == null) {
            return;
        }

        if (action == OrderDetailsDialog.OrderAction.Email) {
            requestEmailOrPhone(order, true);
        }
        if (action == OrderDetailsDialog.OrderAction.PrintMerchantCopy
                || action == OrderDetailsDialog.OrderAction.PrintCustomerCopy
                || action == OrderDetailsDialog.OrderAction.PrintGiftCopy
                || action == OrderDetailsDialog.OrderAction.PrintPreviewCopy
                || action == OrderDetailsDialog.OrderAction.PrintStarterCopy
                || action == OrderDetailsDialog.OrderAction.PrintCreditCardSlips
                || action == OrderDetailsDialog.OrderAction.PrintGiftCardSlips) {
            // Starts at MERCHANT_COPY and lets each matching action override it; PrintMerchantCopy
            // matches none and keeps the default, PrintGiftCopy ends as GIFT_COPY.
            ReceiptSettings.ReceiptType type = ReceiptSettings.ReceiptType.MERCHANT_COPY;
            type = action == OrderDetailsDialog.OrderAction.PrintCustomerCopy ? ReceiptSettings.ReceiptType.CUSTOMER_COPY : type;
            type = action == OrderDetailsDialog.OrderAction.PrintGiftCopy ? ReceiptSettings.ReceiptType.GIFT_COPY : type;
            type = action == OrderDetailsDialog.OrderAction.PrintPreviewCopy ? ReceiptSettings.ReceiptType.PREVIEW_COPY : type;
            type = action == OrderDetailsDialog.OrderAction.PrintStarterCopy ? ReceiptSettings.ReceiptType.STARTER_COPY : type;
            type = action == OrderDetailsDialog.OrderAction.PrintCreditCardSlips ? ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP : type;
            type = action == OrderDetailsDialog.OrderAction.PrintGiftCardSlips ? ReceiptSettings.ReceiptType.GIFT_CARD_SLIP : type;
            printOrderReceipts(order, type);
        }
        if (action == OrderDetailsDialog.OrderAction.SendToKitchen) {
            sendOrderToKitchen(order);
        }
        if (action == OrderDetailsDialog.OrderAction.UpdateRewards) {
            updateSynergyRewards(order);
        }
        if (action == OrderDetailsDialog.OrderAction.Text) {
            requestEmailOrPhone(order, false);
        }
        if (action == OrderDetailsDialog.OrderAction.Refund) {
            onOrderRefundRequested(order);
        }
        if (action == OrderDetailsDialog.OrderAction.ShippingCancel && getListener() != null) {
            getListener().onShippingCancelRequested(order);
        }
        if (action == OrderDetailsDialog.OrderAction.ShippingStatus && getListener() != null) {
            getListener().onShippingStatusUpdateRequested(order);
        }
        if (action == OrderDetailsDialog.OrderAction.Void) {
            onVoidOrderRequested(order);
        }
        if (action == OrderDetailsDialog.OrderAction.Delete) {
            // Deletion is refused for a locked order, or when the order is the register's current
            // transaction (its temporaryOrderId equals the "CURRENT_TRANSACTION_ID" setting).
            if (order.isLocked()) {
                ICAlertDialog.toastError(R.string.order_is_locked_for_editing);
                return;
            }
            if (order.temporaryOrderId.equals(Settings.getString("CURRENT_TRANSACTION_ID"))) {
                ICAlertDialog.toastError(R.string.remove_order_to_delete);
                return;
            }
            ICAlertDialog.confirm(R.string.order_delete, R.string.order_delete_confirmation,
                    R.string.app_general_cancel, R.string.app_general_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // After deletion the order is broadcast to local-sync peers, and the
                            // host gets onOrderVoided, so a delete is reported like a void.
                            order.deleteWithRelations();

                            LocalSyncManager.getInstance().broadcastEntity(order);

                            if (getListener() != null) {
                                getListener().onOrderVoided(order);
                            }
                        }
                    }
            );
        }

        if (action == OrderDetailsDialog.OrderAction.ResendOrder) {
            Diagnostics.markOrderWithChildrenAsInserted(order);
        }
        if (action == OrderDetailsDialog.OrderAction.PrintCheck) {
            // A split order cannot be printed as one check, so the split bill popup opens instead.
            if (order.isSplit) {
                showSplitBill(order);
                return;
            }
            // Check printing uses CHECK_PRINT mode with no receipt type.
            printOrderReceipts(order, ReceiptSettings.RenderMode.CHECK_PRINT, null);
        }
        if (action == OrderDetailsDialog.OrderAction.SplitBill) {
            showSplitBill(order);
        }
        if (action == OrderDetailsDialog.OrderAction.OrderReference) {
            showOrderReferencePrompt(order);
        }
        if (action == OrderDetailsDialog.OrderAction.AdjustTip) {
            showTipAdjustDialog(order);
        }
    }

    /**
     * Tips may only be adjusted on the device that finalized the order; the error names register
     * and device only when both are known.
     */
    private void showTipAdjustDialog(DBOrder order) {
        if (!order.isFinalizedOnThisDevice()) {
            if (!TextUtils.isEmpty(order.finalizedRegisterName) && !TextUtils.isEmpty(order.finalizedDeviceName)) {
                ICAlertDialog.error(LocalizationManager.getString(R.string.tips_should_be_adjusted_on_another_register, String.format("%s (%s)", order.finalizedRegisterName, order.finalizedDeviceName)));
            } else {
                ICAlertDialog.error(R.string.no_finalized_device_in_order);
            }
            return;
        }

        TipAdjustmentDialog fragment = new TipAdjustmentDialog();
        fragment.setOrder(order);
        fragment.show(getFragmentManager(), "tipAdjustmentDialog");
    }

    /**
     * Prefills the prompt with the existing reference or the next default number. On entry it
     * saves, announces the DBOrder change locally and to sync peers, then re-renders.
     */
    protected void showOrderReferencePrompt(final DBOrder order) {
        String tableNumberCurrentValue = order.getOrderReference() != null
                ? order.getOrderReference()
                : DBOrder.getNextDefaultOrderNumber();

        ICAlertDialog.prompt(LocalizationManager.getString(R.string.register_table_number_prompt),
                tableNumberCurrentValue,
                InputType.TYPE_CLASS_TEXT,
                new ICAlertDialog.PromptValueEnteredListener() {
                    @Override
                    public void onPromptValueEntered(String value, int cancelTag) {
                        order.setOrderReference(value);
                        order.saveWithoutRelations();
                        IntentBuilder.dataDidChange(DBOrder.class).broadcast();
                        LocalSyncManager.getInstance().broadcastEntity(order);
                        invalidateView();
                    }
                });
    }

    /**
     * Validates that the order is still current, then prints through OrderDetailsDialog with the
     * given mode and type.
     */
    private void printOrderReceipts(DBOrder order, ReceiptSettings.RenderMode mode, ReceiptSettings.ReceiptType type) {
        if (!validateOrder(order)) {
            LogManager.log("Request to print receipt for invalid order, ignoring");
            return;
        }

        ReceiptSettings settings = new ReceiptSettings(mode, type);
        OrderDetailsDialog.printReceiptForOrder(order, settings, getFragmentManager());
    }

    /**
     * Normal receipt printing in RECEIPT_PRINT mode.
     */
    private void printOrderReceipts(DBOrder order, ReceiptSettings.ReceiptType type) {
        printOrderReceipts(order, ReceiptSettings.RenderMode.RECEIPT_PRINT, type);
    }

    /**
     * The shared dismiss listener reloads the order afterwards so reward changes are shown.
     */
    private void updateSynergyRewards(DBOrder order) {
        SynergyBonusesPopup popup = new SynergyBonusesPopup();
        popup.setOrder(order);
        popup.setDismissListener(mPopupDialogDismissListener);
        popup.show(getFragmentManager(), "SynergyBonusesUpdatePopup");
    }

    /**
     * Prints a forced kitchen ticket for all items first, then records a DBSentToKitchen entry
     * only for items printable to the kitchen.
     */
    private void sendOrderToKitchen(DBOrder order) {
        // print kitchen receipt
        ReceiptSettings settings = new ReceiptSettings(ReceiptSettings.RenderMode.KITCHEN_PRINT, order.getItems());
        settings.setForcePrint(true);
        OrderDetailsDialog.printReceiptForOrder(order, settings, getFragmentManager());

        // mark printable items as sent to kitchen
        for (DBOrderItem orderItem : order.getItems()) {
            if (orderItem.isPrintableToKitchen(true)) {
                DBSentToKitchen.createForOrderItem(orderItem);
            }
        }
    }

    /**
     * Asks for an email or phone through one dialog. The Handler is made inside onSuccess, so it
     * posts to that thread's Looper and the entry is handled after the dialog callback returns.
     */
    private void requestEmailOrPhone(final DBOrder order, final boolean isEmail) {
        ICAlertDialog.requestEmailOrPhone(order, isEmail, new Callback<String>() {
            @Override
            public void onSuccess(final String data) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isEmail) {
                            onEmailEntered(order, data);
                        } else {
                            onPhoneNumberEntered(order, data);
                        }
                    }
                });
            }
        });
    }

    /**
     * Rejects malformed addresses with a toast. Otherwise it saves a DBOrderEmailReceipt keyed by
     * order id and mobileId, with the company admin email as sender or null when no company is
     * current.
     */
    void onEmailEntered(DBOrder order, String data) {
        if (!LocalizationManager.validateEmail(data)) {
            ICAlertDialog.toastMessage(R.string.email_format_incorrect);
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        DBOrderEmailReceipt emailReceipt = new DBOrderEmailReceipt();
        emailReceipt.toEmail = data;
        emailReceipt.fromEmail = company != null ? company.adminEmail : null;
        emailReceipt.orderId = order.id;
        emailReceipt.orderMobileId = order.mobileId;
        emailReceipt.saveWithoutRelations();

        ICAlertDialog.toastMessage(R.string.receipt_sending_scheduled);
    }

    void onPhoneNumberEntered(DBOrder order, String data) {
        // checkPhone yields the number to store, or null for an invalid one.
        String phoneNumber = DBOrderSmsReceipt.checkPhone(data);

        if (phoneNumber == null) {
            ICAlertDialog.toastMessage(R.string.phone_format_incorrect);
            return;
        }

        DBOrderSmsReceipt smsReceipt = new DBOrderSmsReceipt();
        smsReceipt.phoneNumber = phoneNumber;
        smsReceipt.orderId = order.id;
        smsReceipt.orderMobileId = order.mobileId;
        smsReceipt.saveWithoutRelations();

        ICAlertDialog.toastMessage(R.string.receipt_sending_scheduled);
    }

    /**
     * Voiding is refused on local-sync clients (only a sync server or a non-synced device may
     * void) and for locked orders. Otherwise voidOrder runs only after the current user passes the
     * PincodeDialog check.
     */
    private void onVoidOrderRequested(DBOrder order) {
        if (LocalSyncManager.isLocalSyncEnabled() && !LocalSyncManager.isServer()) {
            ICAlertDialog.error(R.string.voiding_on_hold_is_not_permitted_error);
            return;
        }

        if (order.isLocked()) {
            ICAlertDialog.toastError(R.string.order_is_locked_for_editing);
            return;
        }

        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), 208,
                R.string.enter_pin_code_for_void_item, R.string.user_has_no_permissions_to_void, new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee employee) {
                        voidOrder(employee);
                    }
                }, getFragmentManager());
    }

    /**
     * Re-reads the current order at approval time; VoidReasonDialog records the void, and onVoided
     * broadcasts the order to peers and notifies the host.
     */
    private void voidOrder(DBEmployee approvedBy) {
        final DBOrder order = getOrder();
        VoidReasonDialog dialog = new VoidReasonDialog();
        dialog.setOrder(order);
        dialog.setApprovedBy(approvedBy);
        dialog.setEventListener(new VoidReasonDialog.EventListener() {
            @Override
            public void onVoided() {
                LocalSyncManager.getInstance().broadcastEntity(order);

                if (getListener() != null) {
                    getListener().onOrderVoided(order);
                }
            }
        });
        dialog.show(getFragmentManager(), "voidReasonDialogTag");
    }

    /**
     * In full-service restaurants only company admins, or the order's own salesperson (or anyone
     * if none), may resume. Then, only if LocalSyncManager allows it, the register module is
     * activated with the order id and the payment-dialog flag; otherwise nothing happens.
     */
    protected void onOrderOnHoldResumeRequested(DBOrder order, boolean showPaymentDialog) {
        if (!validateOrder(order)) {
            LogManager.log("Request to resume invalid order, ignoring");
            return;
        }

        if (DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant) {
            DBEmployee currentUser = DBEmployee.getCurrentUser();
            boolean hasAdminRole = currentUser != null && currentUser.isCompanyAdmin;
            boolean orderMadeByCurrentUser = order.getSalesperson() == null || (currentUser != null && Objects.equals(order.getSalesperson().id, currentUser.id));

            if (!hasAdminRole && !orderMadeByCurrentUser) {
                ICAlertDialog.warning(R.string.dont_have_access_to_other_server_order);
                return;
            }
        }

        if (LocalSyncManager.getInstance().canResumeOrder(order.mobileId)) {
            IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                    .putUserInfo("onHoldOrderModelId", order.getId())
                    .putUserInfo("showPaymentDialog", showPaymentDialog)
                    .broadcast();
        }
    }

    /**
     * Hands the order's id to the register module under the refund key; no local check is made
     * here.
     */
    private void onOrderRefundRequested(DBOrder order) {
        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                .putUserInfo("refundOrderMobileId", order.getId())
                .broadcast();
    }

    /**
     * Routes payment: split orders go to the split bill popup, held orders resume with the payment
     * dialog, and a positive balance (e.g. 12.50) opens the register. A zero or negative balance
     * only shows an error toast.
     */
    protected void onPayOrderRequested(DBOrder order) {
        if (!validateOrder(order)) {
            LogManager.log("Request to pay invalid order, ignoring");
            return;
        }

        if (order.isSplit) {
            showSplitBill(order);
            return;
        }

        if (order.isOnHold) {
            onOrderOnHoldResumeRequested(order, true);
            return;
        }

        if (order.balance > 0) {
            IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                    .putUserInfo("orderWithBalanceMobileId", order.getId())
                    .broadcast();
        } else {
            ICAlertDialog.toastError("This ticket is full paid already");
        }
    }

    /**
     * onBillSplit re-renders for the new split state. onAllBillsPaid closes the popup and, if the
     * company locks out after every sale, broadcasts "SIGN_OUT_REQUEST".
     */
    private void showSplitBill(final DBOrder order) {
        SplitBillPopup splitBillPopup = new SplitBillPopup();
        splitBillPopup.setOrder(order);
        splitBillPopup.setEventListener(new SplitBillPopup.EventListener() {
            @Override
            public void onBillSplit() {
                invalidateView();
            }

            @Override
            public void onAllBillsPaid() {
                splitBillPopup.dismiss();
                DBCompany company = DBCompany.currentCompany();
                if (company != null && company.shouldLockOutAfterEverySale()) {
                    Intent i = new Intent("SIGN_OUT_REQUEST");
                    BroadcastManager.sendBroadcast(i);
                }
            }
        });
        splitBillPopup.show(getFragmentManager(), SplitBillPopup.class.getName());
    }

    /**
     * Shared by popups that may change the order, so closing one reloads it.
     */
    private DialogInterface.OnDismissListener mPopupDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            refreshOrder();
        }
    };
}
