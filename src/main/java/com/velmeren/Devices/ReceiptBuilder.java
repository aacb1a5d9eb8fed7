/*
 * Turns an order into plain text lines sized to a printer's character width: either a customer
 * receipt with prices and a total, or a kitchen ticket without prices. getLines takes the render
 * mode, printer, item list and force flag from ReceiptSettings, and Printer.printReceipt sends the
 * result. The kitchen ticket header choice is kept in Settings as an enum ordinal.
 */
package com.velmeren.Devices;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An order as plain text lines, for printers that print in line mode.
 */
public class ReceiptBuilder {

    private static final String DEFAULT_KITCHEN_RECEIPT_HEADER_KEY = "DEFAULT_KITCHEN_RECEIPT_HEADER_TYPE";
    // dots a character takes on the printer (ESC/POS font A)
    private static final int CHARACTER_WIDTH = 12;

    public enum KitchenReceiptHeaderType {
        ORDER_NUMBER(R.string.kitchen_receipt_header_order_number),
        ORDER_REFERENCE(R.string.kitchen_receipt_header_order_reference),
        CUSTOMER_NAME(R.string.kitchen_receipt_header_customer_name);

        private final int mTitleId;

        KitchenReceiptHeaderType(int titleId) {
            mTitleId = titleId;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleId);
        }
    }

    public static KitchenReceiptHeaderType getDefaultKitchenReceiptHeaderType() {
        // Stored as an ordinal, so reordering the enum changes what saved values mean; an absent
        // or out-of-range value gives ORDER_NUMBER.
        int index = Settings.getInt(DEFAULT_KITCHEN_RECEIPT_HEADER_KEY, 0);
        KitchenReceiptHeaderType[] values = KitchenReceiptHeaderType.values();
        return index >= 0 && index < values.length ? values[index] : KitchenReceiptHeaderType.ORDER_NUMBER;
    }

    public static void setDefaultChargeButtonAction(KitchenReceiptHeaderType headerType) {
        // Null stores ORDER_NUMBER's ordinal.
        Settings.putInt(DEFAULT_KITCHEN_RECEIPT_HEADER_KEY,
                headerType != null ? headerType.ordinal() : KitchenReceiptHeaderType.ORDER_NUMBER.ordinal());
    }

    // an unsaved order of two items, for a test print
    public static DBOrder createSampleOrder() {
        DBOrder order = DBOrder.createEmptyOrder();
        String[] names = {"Sample item", "Another sample item"};
        double[] prices = {9.99, 4.50};
        for (int i = 0; i < names.length; i++) {
            // Ids are 1 and 2; an item whose addItem throws is logged and left out, so the sample
            // can hold fewer than two items.
            DBOrderItem item = new DBOrderItem(i + 1);
            item.name = names[i];
            item.price = prices[i];
            try {
                order.addItem(item);
            } catch (Exception e) {
                LogManager.log(e, "Failed to add sample item");
            }
        }
        return order;
    }

    private final DBOrder mOrder;
    private final ReceiptSettings mSettings;

    public ReceiptBuilder(DBOrder order, ReceiptSettings settings) {
        mOrder = order;
        mSettings = settings;
    }

    public List<String> getLines() {
        boolean isKitchenPrint = mSettings.getRenderMode() == ReceiptSettings.RenderMode.KITCHEN_PRINT;
        Printer printer = mSettings.getPrinter();
        // Columns are dots divided by 12, with a floor of 16: 576 dots give 48, 384 give 32 and
        // 150 give 16. With no printer or no width, lines are 42 wide.
        int width = printer != null && printer.getPrintableWidth() != null
                ? Math.max(16, printer.getPrintableWidth() / CHARACTER_WIDTH) : 42;

        List<String> lines = new ArrayList<>();
        lines.add(isKitchenPrint ? getKitchenHeader() : LocalizationManager.getString(R.string.receipt_order_number, mOrder.getDisplayOrderId()));
        // Stamped with the print time in US format, not with the order's time.
        lines.add(new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US).format(new Date()));
        lines.add(divider(width));

        // An explicit item list from the settings takes precedence over the order's own items.
        List<DBOrderItem> items = mSettings.getOrderItems() != null ? mSettings.getOrderItems() : mOrder.getItems();
        for (DBOrderItem item : items) {
            if (item.isDeleted) {
                continue;
            }
            // Kitchen tickets drop items this printer does not take, unless force print is set.
            if (isKitchenPrint && !mSettings.isForcePrint() && !item.isPrintableToKitchen(printer)) {
                continue;
            }
            String name = String.format("%sx %s", Money.formatDecimal(item.quantity),
                    isKitchenPrint ? item.getKitchenName() : item.name);
            // Receipt lines right-align quantity times price; kitchen lines show only the quantity
            // and the kitchen name.
            lines.add(isKitchenPrint ? name : columns(name, Money.formatCurrency(item.price * item.quantity), width));
            String modifiers = item.getMenuModifiersDescription(mSettings);
            if (!TextUtils.isEmpty(modifiers)) {
                lines.add("   " + modifiers);
            }
        }
        lines.add(divider(width));

        if (isKitchenPrint) {
            String notes = mOrder.getKitchenNotes();
            if (!TextUtils.isEmpty(notes)) {
                lines.add(notes);
            }
        } else {
            // The total is the order's stored total, not a sum of the lines printed above.
            lines.add(columns(LocalizationManager.getString(R.string.receipt_total), Money.formatCurrency(mOrder.total), width));
        }
        return lines;
    }

    private String getKitchenHeader() {
        // For the reference and customer choices, an empty value falls through to the order-number
        // line below.
        switch (getDefaultKitchenReceiptHeaderType()) {
            case ORDER_REFERENCE:
                if (!TextUtils.isEmpty(mOrder.getOrderReference())) {
                    return mOrder.getOrderReference();
                }
                break;
            case CUSTOMER_NAME:
                DBCustomer customer = mOrder.getCustomer();
                if (customer != null && !TextUtils.isEmpty(customer.getFullName())) {
                    return customer.getFullName();
                }
                break;
            default:
                break;
        }
        return LocalizationManager.getString(R.string.receipt_order_number, mOrder.getDisplayOrderId());
    }

    private static String divider(int width) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < width; i++) {
            builder.append('-');
        }
        return builder.toString();
    }

    private static String columns(String left, String right, int width) {
        // Pads so the right text ends at the width: a 14-character left and a 5-character right at
        // width 32 get 13 spaces. A pair that is too long still gets one space and runs past the
        // width.
        int spaces = Math.max(1, width - left.length() - right.length());
        StringBuilder builder = new StringBuilder(left);
        for (int i = 0; i < spaces; i++) {
            builder.append(' ');
        }
        return builder.append(right).toString();
    }
}
