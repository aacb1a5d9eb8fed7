/*
 * Shows one order's receipt in a popup with an overflow action menu, and supplies static routines
 * that filter an order's items, choose printers, notify kitchen displays and show one print dialog
 * per receipt or slip. For on-screen use, performAdditionalSetup hands mOrder to the embedded
 * details fragment and adds the menu button. orderActionButtonPressed builds the menu and a
 * title-to-action map, and onMenuItemSelected dispatches on it to printing, email or text
 * receipts, refund or resend. That map lives only while the menu is open. setOrder has to run
 * before the dialog is set up, because setup reads mOrder.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.Detail;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Diagnostics;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Orders.SpecialReceipt.SpecialReceiptDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.UI.Shared.Components.PrintablePopupFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.ICActionMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OrderDetailsDialog extends PrintablePopupFragment implements ICActionMenuBuilder.ActionMenuListener {

    /**
     * Receives refund requests from onRefund. When no listener is set, the Refund entry is left
     * out of the menu outside preview mode.
     */
    public interface EventListener {
        void onOrderRefundRequested(DBOrder order);
    }

    /**
     * Menu entries whose labels come from toString when the menu is built. The label is used as
     * the map key for lookup, so labels shown together must stay distinct.
     */
    public enum OrderAction {
        Email(R.string.order_email),
        Text(R.string.order_text),
        PrintPreviewCopy(R.string.order_print_preview_copy),
        PrintMerchantCopy(R.string.order_print_merchant_copy),
        PrintCustomerCopy(R.string.order_print_customer_copy),
        PrintGiftCopy(R.string.order_print_gift_copy),
        PrintStarterCopy(R.string.order_print_starter_copy),
        PrintCreditCardSlips(R.string.print_cc_slips),
        PrintGiftCardSlips(R.string.print_gc_slips),
        /**
         * Enum constants are created once, when the class initializes, so this label follows the
         * business type current at that moment.
         */
        SendToKitchen(DBCompany.getCurrentBusinessType().isFoodBusiness() ? R.string.order_send_to_kitchen : R.string.order_send_to_expeditor),
        Refund(R.string.order_refund),
        ShippingCancel(R.string.shipping_cancel),
        ShippingStatus(R.string.change_shipping_status),
        Void(R.string.void_order),
        Delete(R.string.order_delete),
        ResendOrder(R.string.mark_data_for_sync),
        PrintCheck(R.string.order_print_check),
        SplitBill(R.string.order_split_bill),
        OrderReference(R.string.edit_order_reference),
        UpdateRewards(R.string.update_rewards),
        AdjustTip(R.string.restaurant_adjust_tip);

        private int mTitleId;

        OrderAction(int titleId) {
            mTitleId = titleId;
        }

        /**
         * Covers the seven print entries. In onMenuItemSelected each maps to a receipt type, and
         * PrintMerchantCopy keeps the default MERCHANT_COPY.
         */
        public boolean isPrintAction() {
            return this == PrintMerchantCopy || this == PrintCustomerCopy || this == PrintGiftCopy
                    || this == PrintStarterCopy || this == PrintPreviewCopy
                    || this == PrintCreditCardSlips || this == PrintGiftCardSlips;
        }

        @Override
        public String toString() {
            // The refund label becomes the rain-check label only when a current company exists,
            // rain checks are enabled and a rain-check payment method id is set. If any one is
            // missing, the normal label is used.
            if (this == Refund) {
                DBCompany company = DBCompany.currentCompany();
                boolean isRainCheckEnabled = company != null
                        && company.isRaincheckEnabled
                        && company.raincheckCustomPaymentMethodId != null;

                if (isRainCheckEnabled) {
                    return LocalizationManager.getString(R.string.order_refund_rain_check);
                }
            }

            return LocalizationManager.getString(mTitleId);
        }
    }

    private EventListener mListener;
    /**
     * Filled from the constructor through an overridable factory, so an override runs before the
     * subclass's own field initializers.
     */
    protected final OrderDetailsFragment mOrderDetailsFragment;
    private DBOrder mOrder;
    /**
     * Title-to-action map built each time the menu opens and cleared when it is dismissed. While
     * it is null, selections are ignored.
     */
    private Map<String, OrderAction> mMenuItemsActions = null;

    /**
     * Read once in performAdditionalSetup, so changes after setup have no effect.
     */
    private boolean mShowActionButton = true;
    private View.OnClickListener mActionButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            orderActionButtonPressed(v);
        }
    };

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    /**
     * Subclass hook for a different details fragment. It is called from the constructor.
     */
    protected OrderDetailsFragment createOrderDetailsFragment() {
        return new OrderDetailsFragment();
    }

    public OrderDetailsDialog() {
        mOrderDetailsFragment = createOrderDetailsFragment();
    }

    /**
     * mSettings comes from the base class. Kitchen prints show the sending-to-kitchen text, and
     * every other mode keeps the inherited text.
     */
    @Override
    protected int getLoadingTextRes() {
        return mSettings.getRenderMode() == ReceiptSettings.RenderMode.KITCHEN_PRINT
                ? R.string.sending_to_kitchen
                : super.getLoadingTextRes();
    }

    @Override
    protected PrintableFormFragment getPrintableFragment() {
        return mOrderDetailsFragment;
    }

    /**
     * In print mode only the order is passed on. For display, orders from the current company get
     * RECEIPT_DISPLAY and, if enabled, the overflow button. Orders from another company get a
     * prefixed title, RECEIPT_PREVIEW and no button.
     */
    @Override
    protected void performAdditionalSetup(View inflatedView) {
        mOrderDetailsFragment.setOrder(mOrder);

        if (!isPrintMode()) {
            String title = mOrder.getDisplayOrderId();
            boolean isFromCurrentCompany = mOrder.isFromCurrentCompany();
            if (isFromCurrentCompany) {
                if (mShowActionButton) {
                    MaterialGlyphButton rightButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_actionbutton_style);
                    rightButton.setIcon(R.string.ic_more_vert);
                    rightButton.setOnClickListener(mActionButtonOnClickListener);
                    mOrderDetailsFragment.getNavigationItem().setRightButton(rightButton);
                }
            } else {
                title = LocalizationManager.getString(R.string.order_from_another_cid, mOrder.getDisplayOrderId());
            }

            ReceiptSettings.RenderMode receiptMode = isFromCurrentCompany
                    ? ReceiptSettings.RenderMode.RECEIPT_DISPLAY
                    : ReceiptSettings.RenderMode.RECEIPT_PREVIEW;
            mOrderDetailsFragment.setReceiptSettings(new ReceiptSettings(receiptMode));

            mOrderDetailsFragment.getNavigationItem().setTitle(title);
        }
    }

    /**
     * Lets callers supply the dialog type used for printing. A fresh instance is needed for each
     * print job because each one is shown separately under its own tag.
     */
    public interface OrderReceiptDialogBuilder {
        OrderDetailsDialog createReceiptDialogFragment();
    }

    /**
     * Filters the items, notifies kitchen displays for saved orders, resolves the printers, then
     * shows one dialog per gift card, payment or check split, or a single dialog. It finishes with
     * special receipts for customer copies. It returns early with a toast when nothing applies.
     */
    public static void printReceiptForOrder(final DBOrder order, final ReceiptSettings settings,
                                            final FragmentManager fragmentManager, OrderReceiptDialogBuilder dialogBuilder) {
        LogManager.log("Printing order %s with settings %s", order, settings.toString());
        final ReceiptSettings.RenderMode renderMode = settings.getRenderMode();
        final boolean isKitchenReceipt = renderMode == ReceiptSettings.RenderMode.KITCHEN_PRINT;
        final boolean isStarterCopy = settings.getReceiptType() == ReceiptSettings.ReceiptType.STARTER_COPY;

        // An explicit item list in settings marks a partial print, such as selected items.
        // Otherwise every item of the order is used.
        List<DBOrderItem> orderItems = settings.getOrderItems() != null
                ? settings.getOrderItems()
                : order.getItems();

        // Restored account-receivable items are appended before filtering, so they take part in
        // the filter and in the kitchen-display update below.
        orderItems.addAll(order.restoreAccountReceivableItems());

        // Other receipts keep every item. Kitchen prints keep items printable to the kitchen, told
        // whether an explicit list was given, and starter copies keep items marked for starter
        // receipts.
        List<DBOrderItem> filteredOrderItems = ListHelper.filter(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                if (!isKitchenReceipt && !isStarterCopy) return true;
                if (isKitchenReceipt && item.isPrintableToKitchen(settings.getOrderItems() != null)) return true;
                if (isStarterCopy && item.isPrintableOnStarterReceipt()) return true;
                return false;
            }
        });

        // Only kitchen prints can end up with nothing to send. For other receipt types an empty
        // filtered list does not stop here.
        boolean noItemsToPrint = filteredOrderItems.isEmpty() && isKitchenReceipt;

        // A kitchen print that has items, is not forced, and whose order is printable in the
        // future is deferred: neither printers nor displays get it now.
        boolean printForFuture = isKitchenReceipt && !noItemsToPrint
                && !settings.isForcePrint() && order.isPrintableInFuture();

        // Example: a kitchen print whose filter drops every item sets noItemsToPrint, so this is
        // false and the method toasts and returns at the next check. The toast also appears for a
        // deferred order.
        final boolean shouldPrintToExpo = !(printForFuture || noItemsToPrint);

        // Kitchen displays receive the unfiltered list, including restored receivables, and get it
        // even when the printer filter left nothing. A failure only toasts, so printing still goes
        // ahead.
        if (isKitchenReceipt && !printForFuture && order.isSaved()) {
            try {
                KitchenDisplayServer.getInstance().notifyClientsAboutUpdate(order, orderItems, settings.isForcePrint());
            } catch (Exception e) {
                e.printStackTrace();
                ICAlertDialog.toastError("Error: unable to send order to kitchen displays");
            }
        }

        // Display and preview modes stop here, after any display notification, without printing.
        if (!ReceiptSettings.RenderMode.isPrintMode(renderMode) || !shouldPrintToExpo) {
            if (!shouldPrintToExpo) {
                ICAlertDialog.toastError(DBCompany.getCurrentBusinessType().isFoodBusiness()
                        ? R.string.no_items_to_send_to_kitchen
                        : R.string.no_items_to_send_to_expeditor);
            }
            return;
        }

        // Tests the list from before filtering.
        if (orderItems.isEmpty()) {
            ICAlertDialog.toastError(R.string.no_items_to_print);
            return;
        }

        // A set, so a printer reached twice is used once.
        HashSet<Printer> printers = new HashSet<>();
        final ArrayList<DBOrderItem> itemsWithoutAssignedPrinters = new ArrayList<>();
        Printer assignedPrinter = settings.getPrinter();
        // An explicitly given printer replaces the list of enabled kitchen printers. A printer
        // with no category list covers every top-level category and gets every filtered item. A
        // printer is only used if at least one item is printable to it.
        if (isKitchenReceipt) {
            List<Printer> kitchenPrinters = assignedPrinter != null
                    ? Collections.singletonList(assignedPrinter)
                    : DeviceManager.getEnabledKitchenPrinters();

            final HashSet<String> assignedCategoryIds = new HashSet<>();
            for (final Printer printer : kitchenPrinters) {
                List<String> printerCategories = printer.getCategories();
                if (printerCategories == null) {
                    for (DBCategory category : DBCategory.getTopLevelCategories()) {
                        assignedCategoryIds.add(category.id.toString());
                    }
                } else {
                    assignedCategoryIds.addAll(printerCategories);
                }

                List<DBOrderItem> printableToKitchenItems = printerCategories != null
                        ? ListHelper.filter(filteredOrderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem item) {
                        return item.isPrintableToKitchen(printer);
                    }
                })
                        : filteredOrderItems;

                if (!printableToKitchenItems.isEmpty()) {
                    printers.add(printer);
                }
            }

            // Collects items whose top-level category no kitchen printer covers. Example: printers
            // cover categories A and B, and an item in C is listed and triggers the error toast.
            // Items without a top-level category are skipped.
            for (DBOrderItem orderItem : filteredOrderItems) {
                DBCategory topLevelCategory = orderItem.getTopLevelCategory();
                if (topLevelCategory == null || assignedCategoryIds.contains(topLevelCategory.id.toString())) {
                    continue;
                }

                itemsWithoutAssignedPrinters.add(orderItem);
            }
        } else {
            // Receipts other than kitchen prints use the explicit printer, otherwise the default
            // printer.
            Printer printer = assignedPrinter != null ? assignedPrinter : DeviceManager.getDefaultPrinter();
            if (printer != null) {
                printers.add(printer);
            }
        }

        // For a missing default printer, the printers are logged and an analytics event is
        // recorded before the toast.
        final boolean hasNoPrinters = printers.isEmpty();
        if (hasNoPrinters || !itemsWithoutAssignedPrinters.isEmpty()) {
            final String errorMessage = LocalizationManager.getString(isKitchenReceipt ? R.string.no_assigned_kitchen_printers : R.string.no_default_printer);
            if (!isKitchenReceipt && hasNoPrinters) {
                DeviceManager.logPrinters();
                DeviceManager.recordAnalyticsEvent("printer_no_default");
            }

            // The toast is posted to the main looper so it is shown from the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // For a kitchen print with no printers, the toast is held back while kitchen
                    // display devices are connected, since the displays already have the order.
                    // Uncovered items always raise it.
                    if (!isKitchenReceipt || !hasNoPrinters || KitchenDisplayServer.getInstance().getConnectedDevices().size() == 0) {
                        ICAlertDialog.toastError(errorMessage);
                    }
                }
            });

            // Uncovered items alone do not stop printing: the printers that do have items still
            // print.
            if (printers.isEmpty()) {
                return;
            }
        }

        if (fragmentManager == null) {
            ICAlertDialog.toastError("Error: unable to send order to printer");
            return;
        }

        // Changes the caller's settings object so that it carries the filtered items.
        settings.setOrderItems(filteredOrderItems);

        // One dialog per gift-card item, each with just that item and a 1-based index. Example:
        // three gift cards give tags ending _1, _2 and _3.
        if (settings.getReceiptType() == ReceiptSettings.ReceiptType.GIFT_CARD_SLIP) {
            List<DBOrderItem> giftCardItems = ListHelper.filter(filteredOrderItems,
                new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem item) {
                        return item.getGiftCard() != null;
                    }
                });

            for(int i = 0; i < giftCardItems.size(); i++) {
                ReceiptSettings settingsCopy = new ReceiptSettings(settings.getRenderMode(), settings.getReceiptType());
                settingsCopy.setPrintIndex(i + 1);
                settingsCopy.setOrderItems(Collections.singletonList(giftCardItems.get(i)));
                renderAndPrintReceipt(order, settingsCopy, fragmentManager, printers, dialogBuilder.createReceiptDialogFragment());
            }
        } else if (settings.getReceiptType() == ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP) {
            // One slip per entry of getPayments, each with an empty item list and its own index.
            for(int i = 0; i < order.getPayments().size(); i++) {
                ReceiptSettings settingsCopy = new ReceiptSettings(settings.getRenderMode(), settings.getReceiptType());
                settingsCopy.setPrintIndex(i + 1);
                settingsCopy.setOrderItems(new ArrayList<DBOrderItem>());
                renderAndPrintReceipt(order, settingsCopy, fragmentManager, printers, dialogBuilder.createReceiptDialogFragment());
            }
        } else if (settings.getRenderMode() == ReceiptSettings.RenderMode.CHECK_PRINT) {
            // One check per split, each with all filtered items. A split count of zero prints
            // nothing.
            for(int i = 0; i < order.getCheckSplitCount(); i++) {
                ReceiptSettings settingsCopy = new ReceiptSettings(settings.getRenderMode(), settings.getReceiptType());
                settingsCopy.setPrintIndex(i + 1);
                settingsCopy.setOrderItems(filteredOrderItems);
                renderAndPrintReceipt(order, settingsCopy, fragmentManager, printers, dialogBuilder.createReceiptDialogFragment());
            }
        } else {
            // The single receipt keeps the original settings and whatever print index they hold.
            renderAndPrintReceipt(order, settings, fragmentManager, printers, dialogBuilder.createReceiptDialogFragment());
        }
        printSpecialReceiptsIfNeeded(order, settings, fragmentManager, printers);
    }

    /**
     * Only customer copies trigger these. Copies are numbered only when more than one is printed
     * in total. The sum loop stops as soon as it passes 1, because only that matters.
     */
    private static void printSpecialReceiptsIfNeeded(DBOrder order, ReceiptSettings settings, FragmentManager fragmentManager, HashSet<Printer> printers) {
        if (settings.getReceiptType() != ReceiptSettings.ReceiptType.CUSTOMER_COPY) {
            return;
        }

        Map<DBProductService, Integer> specialReceipts = order.getSpecialReceipts();
        if (specialReceipts.isEmpty()) {
            return;
        }

        int sum = 0;
        for (Map.Entry<DBProductService, Integer> receipt : specialReceipts.entrySet()) {
            sum += receipt.getValue();

            if (sum > 1) {
                break;
            }
        }

        // Print numerated receipts when needed
        boolean shouldPrintWithNumbers = sum > 1;

        // Example: one product with a count of 1 prints unnumbered with index 0. Product A twice,
        // or A and B once each, prints as 1 and 2, with the counter running across products.
        int copyIndex = shouldPrintWithNumbers ? 1 : 0;

        for (Map.Entry<DBProductService, Integer> receipt : specialReceipts.entrySet()) {
            DBProductService product = receipt.getKey();

            for (int i = 0; i < receipt.getValue(); i++) {
                SpecialReceiptDialog.renderAndPrintReceipt(product, fragmentManager, printers, copyIndex);

                if (shouldPrintWithNumbers) {
                    copyIndex++;
                }
            }
        }
    }

    /**
     * Configures a print dialog and shows it through the fragment manager under a tag that
     * includes the print index. The printer set is copied into a list for the dialog.
     */
    private static void renderAndPrintReceipt(DBOrder order, ReceiptSettings settings, FragmentManager fragmentManager,
                                              HashSet<Printer> printers, OrderDetailsDialog fragment) {
        fragment.setOrder(order);
        fragment.setReceiptSettings(settings);
        fragment.setPrinters(new ArrayList<>(printers));
        fragment.show(fragmentManager, String.format("orderDetailsPrintReceipt_%s", settings.getPrintIndex()));
    }

    /**
     * Uses plain OrderDetailsDialog instances for every print job.
     */
    public static void printReceiptForOrder(DBOrder order, ReceiptSettings settings, FragmentManager fragmentManager) {
        printReceiptForOrder(order, settings, fragmentManager, new OrderReceiptDialogBuilder() {
            @Override
            public OrderDetailsDialog createReceiptDialogFragment() {
                return new OrderDetailsDialog();
            }
        });
    }

    /**
     * Builds settings from the render mode alone, with no item list or printer, so all items and
     * the default or kitchen printers apply.
     */
    public static void printReceiptForOrder(DBOrder order, ReceiptSettings.RenderMode renderMode, FragmentManager fragmentManager) {
        printReceiptForOrder(order, new ReceiptSettings(renderMode), fragmentManager);
    }

    /**
     * Preview mode offers only preview print and send to kitchen. Otherwise every action except
     * preview print, Void and Delete is offered, and Refund needs a listener and a refundable
     * order. Split bill, gift-card slips, resend and tip adjustment are then always removed.
     */
    private void orderActionButtonPressed(View view) {
        DBCompany company = DBCompany.currentCompany();
        List<OrderAction> menuItems;

        if (mSettings.getRenderMode() == ReceiptSettings.RenderMode.RECEIPT_PREVIEW) {
            menuItems = new ArrayList<>();
            menuItems.add(OrderAction.PrintPreviewCopy);
            menuItems.add(OrderAction.SendToKitchen);
        } else {
            // Copied into a LinkedList because the fixed-size list from Arrays.asList throws on
            // remove.
            menuItems = new LinkedList<>(Arrays.asList(OrderAction.values()));
            menuItems.remove(OrderAction.PrintPreviewCopy);
            menuItems.remove(OrderAction.Void);
            menuItems.remove(OrderAction.Delete);
            if (getListener() == null || !mOrder.isRefundable()) {
                menuItems.remove(OrderAction.Refund);
            }
        }

        menuItems.remove(OrderAction.SplitBill);
        menuItems.remove(OrderAction.PrintGiftCardSlips);

        // Send to kitchen needs at least one connected kitchen device.
        if (!DeviceManager.hasConnectedKitchenDevices()) {
            menuItems.remove(OrderAction.SendToKitchen);
        }

        if (mOrder != null && mOrder.getPaymentsWithCreditCardSlips().isEmpty()) {
            menuItems.remove(OrderAction.PrintCreditCardSlips);
        }

        boolean isTeeSheetBooking = mOrder != null && mOrder.getCustomAttributes().teeSheetCheckinInfo != null;
        boolean shouldPrintStarterReceipts = company != null && company.isPrintStarterReceiptEnabled();

        // Starter copies appear only for tee-sheet bookings when the company enables starter
        // receipts.
        if (!isTeeSheetBooking || !shouldPrintStarterReceipts) {
            menuItems.remove(OrderAction.PrintStarterCopy);
        }

        menuItems.remove(OrderAction.ResendOrder);

        menuItems.remove(OrderAction.AdjustTip);

        // Titles and the map are filled in the same order, because the menu reports the selection
        // by its title.
        String[] menuItemsTitles = new String[menuItems.size()];
        mMenuItemsActions = new HashMap<>(menuItems.size());
        for (int i = 0; i < menuItemsTitles.length; i++) {
            OrderAction action = menuItems.get(i);
            String title = action.toString();
            menuItemsTitles[i] = title;
            mMenuItemsActions.put(title, action);
        }

        ICActionMenuBuilder menuBuilder = new ICActionMenuBuilder(getActivity());
        // Clearing the map on dismiss makes any selection that arrives afterwards a no-op.
        menuBuilder.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mMenuItemsActions = null;
            }
        });

        menuBuilder.showActionsMenu(view, menuItemsTitles, this);
    }

    @Override
    public void onMenuItemSelected(String itemTitle) {
        if (mMenuItemsActions == null) {
            return;
        }

        OrderAction action = mMenuItemsActions.get(itemTitle);
        if (action == null) {
            return;
        }

        if (action == OrderAction.Email) {
            requestEmailOrNumber(true);
        }

        if (action.isPrintAction()) {
            // Print actions always use RECEIPT_PRINT mode. Only the receipt type differs, starting
            // from merchant copy.
            ReceiptSettings.ReceiptType receiptType = ReceiptSettings.ReceiptType.MERCHANT_COPY;

            if (action == OrderAction.PrintCustomerCopy) {
                receiptType = ReceiptSettings.ReceiptType.CUSTOMER_COPY;
            }

            if (action == OrderAction.PrintGiftCopy) {
                receiptType = ReceiptSettings.ReceiptType.GIFT_COPY;
            }

            if (action == OrderAction.PrintStarterCopy) {
                receiptType = ReceiptSettings.ReceiptType.STARTER_COPY;
            }

            if (action == OrderAction.PrintPreviewCopy) {
                receiptType = ReceiptSettings.ReceiptType.PREVIEW_COPY;
            }

            if (action == OrderAction.PrintCreditCardSlips) {
                receiptType = ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP;
            }

            if (action == OrderAction.PrintGiftCardSlips) {
                receiptType = ReceiptSettings.ReceiptType.GIFT_CARD_SLIP;
            }

            ReceiptSettings.RenderMode printMode = ReceiptSettings.RenderMode.RECEIPT_PRINT;
            ReceiptSettings settings = new ReceiptSettings(printMode, receiptType);

            printReceiptForOrder(mOrder, settings, getFragmentManager());
        }

        if (action == OrderAction.SendToKitchen) {
            printReceiptForOrder(mOrder, ReceiptSettings.RenderMode.KITCHEN_PRINT, getFragmentManager());
        }

        if (action == OrderAction.Text) {
            requestEmailOrNumber(false);
        }

        if (action == OrderAction.Refund) {
            onRefund();
        }

        // Marks the order and its children as inserted through Diagnostics, then closes the
        // dialog.
        if (action == OrderAction.ResendOrder) {
            Diagnostics.markOrderWithChildrenAsInserted(mOrder);
            dismiss();
        }
    }

    /**
     * The dialog closes whether or not a listener received the request.
     */
    private void onRefund() {
        if (getListener() != null) {
            getListener().onOrderRefundRequested(mOrder);
        }
        dismiss();
    }

    /**
     * Asks for an email address or phone number. The success result is posted through a Handler
     * bound to the looper of the calling thread, so it is handled as a later message, not inside
     * the callback.
     */
    private void requestEmailOrNumber(final boolean isEmail) {
        ICAlertDialog.requestEmailOrPhone(mOrder, isEmail,
                new Callback<String>() {
                    @Override
                    public void onSuccess(final String emailOrPhoneNumber) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (isEmail) {
                                    onEmailEntered(emailOrPhoneNumber);
                                } else {
                                    onPhoneNumberEntered(emailOrPhoneNumber);
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * Rejects bad addresses with a toast. Otherwise it saves an email receipt record with the
     * company admin email as sender (null without a current company) and both order ids. Only the
     * record is saved here, and the toast reports that sending is scheduled.
     */
    public void onEmailEntered(String email) {
        if (!LocalizationManager.validateEmail(email)) {
            ICAlertDialog.toastError(R.string.email_format_incorrect);
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        DBOrderEmailReceipt emailReceipt = new DBOrderEmailReceipt();
        emailReceipt.toEmail = email;
        emailReceipt.fromEmail = company != null ? company.adminEmail : null;
        emailReceipt.orderId = mOrder.id;
        emailReceipt.orderMobileId = mOrder.mobileId;
        emailReceipt.saveWithoutRelations();
        ICAlertDialog.toastMessage(R.string.receipt_sending_scheduled);
    }

    /**
     * checkPhone returns the number to store, or null when it is invalid. The returned value is
     * saved, not the raw input.
     */
    public void onPhoneNumberEntered(String phoneNumber) {
        String validatedPhoneNumber = DBOrderSmsReceipt.checkPhone(phoneNumber);
        boolean phoneNumberIsValid = validatedPhoneNumber != null;

        if (!phoneNumberIsValid) {
            ICAlertDialog.toastError(R.string.phone_format_incorrect);
            return;
        }

        DBOrderSmsReceipt smsReceipt = new DBOrderSmsReceipt();
        smsReceipt.phoneNumber = validatedPhoneNumber;
        smsReceipt.orderId = mOrder.id;
        smsReceipt.orderMobileId = mOrder.mobileId;
        smsReceipt.saveWithoutRelations();
        ICAlertDialog.toastMessage(R.string.receipt_sending_scheduled);
    }

    /**
     * Takes effect only if called before setup, where the flag is read.
     */
    public void showActionButton(boolean show) {
        mShowActionButton = show;
    }
}
