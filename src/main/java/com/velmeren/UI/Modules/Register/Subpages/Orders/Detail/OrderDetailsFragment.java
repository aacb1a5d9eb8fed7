/*
 * Renders an order as a receipt: the order number, one row per order item, and a footer filled
 * from the order. Each setter stores its value and redraws. Drawing waits until a view exists and
 * an order is set, so setters may be called before the fragment is shown, and onViewCreated then
 * draws whatever was stored. Only the receipt container is handed out as the printable view.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.Detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;

/**
 * An order as a receipt: its items, then its totals and payments in the footer. Shown on
 * screen or rendered for printing.
 */
public class OrderDetailsFragment extends PrintableFormFragment {
    public static class VisibilitySettings {
        /**
         * When true, the order number is hidden.
         */
        public boolean showInCompactMode = false;
    }

    private DBOrder mOrder;
    private ReceiptSettings mReceiptSettings;
    /**
     * Never null: the setter replaces null with default settings.
     */
    private VisibilitySettings mVisibilitySettings = new VisibilitySettings();

    private View mReceiptView;
    private TextView mOrderNumberTextView;
    private LinearLayout mItemsContainer;
    private OrderDetailsFooter mFooter;

    public void setOrder(DBOrder order) {
        mOrder = order;
        invalidateView();
    }

    public void setReceiptSettings(ReceiptSettings receiptSettings) {
        mReceiptSettings = receiptSettings;
        invalidateView();
    }

    public void setVisibilitySettings(VisibilitySettings visibilitySettings) {
        mVisibilitySettings = visibilitySettings != null ? visibilitySettings : new VisibilitySettings();
        invalidateView();
    }

    @Override
    protected View getPrintableView() {
        return mReceiptView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_details, container, false);
        mReceiptView = view.findViewById(R.id.receipt_container);
        mOrderNumberTextView = view.findViewById(R.id.order_number_text_view);
        mItemsContainer = view.findViewById(R.id.order_items_container);
        mFooter = view.findViewById(R.id.order_details_footer);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    private void invalidateView() {
        if (getView() == null || mOrder == null) {
            return;
        }

        mOrderNumberTextView.setText(mOrder.getDisplayOrderId());
        mOrderNumberTextView.setVisibility(mVisibilitySettings.showInCompactMode ? View.GONE : View.VISIBLE);

        // Rows are cleared first so repeated redraws do not append duplicates.
        mItemsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (DBOrderItem item : mOrder.getItems()) {
            View row = inflater.inflate(R.layout.item_order_details_line, mItemsContainer, false);
            ((TextView) row.findViewById(R.id.name_text_view)).setText(
                    String.format("%s x %s", Money.formatDecimal(item.quantity), item.name));
            ((TextView) row.findViewById(R.id.total_text_view)).setText(Money.formatCurrency(item.total));
            mItemsContainer.addView(row);
        }

        // Without receipt settings, the footer keeps the settings it already had.
        if (mReceiptSettings != null) {
            mFooter.setReceiptSettings(mReceiptSettings);
        }
        // The footer is refilled on every redraw from footer info built from the order.
        mFooter.fillWithOrderFooterInfo(OrderDetailsFooter.OrderFooterInfo.create(mOrder));
    }
}
