/*
 * Carries the options for one rendering of an order: the render mode, the receipt copy, an
 * optional subset of items, the target printer, a force flag and a print index. ReceiptBuilder
 * reads the mode, printer, items and force flag from it. The mode and copy type are fixed at
 * construction; the other fields are set afterwards. Receipt field visibility is looked up from
 * the current company's designer settings in the database on each call.
 */
package com.velmeren.Devices;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * How an order is rendered: on screen or for a printer, which copy, which of its items.
 */
public class ReceiptSettings {

    public enum RenderMode {
        DISPLAY,
        RECEIPT_DISPLAY,
        RECEIPT_PREVIEW,
        RECEIPT_PRINT,
        KITCHEN_PRINT,
        CHECK_PRINT;

        /**
         * The print and display groups are disjoint and together cover all six modes.
         */
        public static boolean isPrintMode(RenderMode mode) {
            return mode == RECEIPT_PRINT || mode == KITCHEN_PRINT || mode == CHECK_PRINT;
        }

        public static boolean isDisplayMode(RenderMode mode) {
            return mode == DISPLAY || mode == RECEIPT_DISPLAY || mode == RECEIPT_PREVIEW;
        }
    }

    public enum ReceiptType {
        MERCHANT_COPY(R.string.receipt_type_merchant_copy),
        CUSTOMER_COPY(R.string.receipt_type_customer_copy),
        GIFT_COPY(R.string.receipt_type_gift_copy),
        PREVIEW_COPY(R.string.receipt_type_preview_copy),
        STARTER_COPY(R.string.receipt_type_starter_copy),
        CREDIT_CARD_SLIP(R.string.receipt_type_credit_card_slip),
        GIFT_CARD_SLIP(R.string.receipt_type_gift_card_slip);

        private final int mTitleId;

        ReceiptType(int titleId) {
            mTitleId = titleId;
        }

        // the copy the customer signs for the merchant
        public boolean isSignatureLineRequired() {
            return this == MERCHANT_COPY || this == CREDIT_CARD_SLIP;
        }

        public static boolean isGiftReceipt(ReceiptType type) {
            return type == GIFT_COPY;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleId);
        }
    }

    private final RenderMode mRenderMode;
    private final ReceiptType mReceiptType;
    private List<DBOrderItem> mOrderItems;
    private Printer mPrinter;
    private boolean mForcePrint;
    private int mPrintIndex;

    public ReceiptSettings() {
        this(RenderMode.RECEIPT_DISPLAY);
    }

    public ReceiptSettings(RenderMode renderMode) {
        // The cast picks the ReceiptType constructor over the List one, which a bare null would
        // make ambiguous.
        this(renderMode, (ReceiptType) null);
    }

    public ReceiptSettings(RenderMode renderMode, ReceiptType receiptType) {
        mRenderMode = renderMode;
        // A null copy type becomes MERCHANT_COPY.
        mReceiptType = receiptType != null ? receiptType : ReceiptType.MERCHANT_COPY;
    }

    public ReceiptSettings(RenderMode renderMode, List<DBOrderItem> orderItems) {
        this(renderMode);
        setOrderItems(orderItems);
    }

    public static ReceiptSettings kitchenPrintSettings() {
        return new ReceiptSettings(RenderMode.KITCHEN_PRINT);
    }

    public RenderMode getRenderMode() {
        return mRenderMode;
    }

    public ReceiptType getReceiptType() {
        return mReceiptType;
    }

    // null: all the order's items
    public List<DBOrderItem> getOrderItems() {
        return mOrderItems;
    }

    public void setOrderItems(List<DBOrderItem> orderItems) {
        // Copies the list, so the caller's later adds or removes do not change it; the items
        // themselves are shared.
        mOrderItems = orderItems != null ? new ArrayList<>(orderItems) : null;
    }

    public int getPrintableItemsCount() {
        // Counts only an explicit list; when none is set it returns 0, not the order's item count.
        if (mOrderItems == null) {
            return 0;
        }
        double count = 0;
        for (DBOrderItem item : mOrderItems) {
            if (!item.isDeleted) {
                // Absolute quantities are summed and then rounded up: 1.5 and -2 give 3.5,
                // returned as 4.
                count += Math.abs(item.quantity);
            }
        }
        return (int) Math.ceil(count);
    }

    public Printer getPrinter() {
        return mPrinter;
    }

    public void setPrinter(Printer printer) {
        mPrinter = printer;
    }

    public boolean isForcePrint() {
        return mForcePrint;
    }

    public void setForcePrint(boolean forcePrint) {
        mForcePrint = forcePrint;
    }

    public int getPrintIndex() {
        return mPrintIndex;
    }

    public void setPrintIndex(int printIndex) {
        mPrintIndex = printIndex;
    }

    public boolean isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType fieldType) {
        DBCompany company = DBCompany.currentCompany();
        // With no current company, every field counts as visible.
        if (company == null) {
            return true;
        }
        // Queried on every call; a company with no designer row shows all fields.
        DBReceiptDesignerSettings designerSettings = new Select().from(DBReceiptDesignerSettings.class)
                .where("companyId = ?", company.id)
                .executeSingle();
        return designerSettings == null || designerSettings.isReceiptFieldVisible(fieldType);
    }

    @Override
    public String toString() {
        // Prints "all" when no item subset is set.
        return String.format("ReceiptSettings{mode=%s, type=%s, items=%s, printer=%s, force=%s, index=%s}",
                mRenderMode, mReceiptType.name(), mOrderItems == null ? "all" : mOrderItems.size(),
                mPrinter, mForcePrint, mPrintIndex);
    }
}
