/*
 * Shopping-cart screen for self ordering: it lists the order's items vertically with subtotal,
 * tax, discount and customer total, and routes button and row clicks to the host's EventListener.
 * setOrder stores the order and refreshes, but it may arrive before onCreateView, so
 * invalidateView is also called at the end of view creation and returns early until both the order
 * and the views exist. Each refresh builds a fresh OrderItemsAdapter, which reads the order's item
 * list and binds each row with its name, quantity, total and modifiers. Row taps and remove taps
 * pass the tapped item to the listener, and changes to the order itself are left to that listener.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

public class SelfOrderingShoppingCartFragment extends ICFragment implements View.OnClickListener {
    private View mCloseShoppingCartButton;
    private View mClearOrderButton;
    private View mDiscountsButton;
    private View mCheckOutButton;

    private TextView mOrderSubtotalTextView;
    private TextView mOrderDiscountLabelTextView;
    private TextView mOrderDiscountTextView;
    private TextView mOrderTaxTextView;
    private TextView mOrderTotalTextView;
    private RecyclerView mOrderItemsRecyclerView;
    private View mContainerView;

    private DBOrder mOrder;

    //region Interfaces

    public interface EventListener extends ICFragment.EventListener {
        void onCloseShoppingCart();
        void onClearOrder();
        void onShowDiscounts();
        void onCheckOut(DBOrder order);
        void onClickOrderItem(DBOrderItem orderItem);
        void onDeleteOrderItem(DBOrderItem orderItem);
    }

    @Override
    public EventListener getListener() {
        // A listener of any other type makes this cast throw ClassCastException.
        return (EventListener) super.getListener();
    }

    private class OrderItemsAdapter extends RecyclerView.Adapter<OrderItemsAdapter.ViewHolder> {
        /**
         * DISPLAY-mode settings are passed to getMenuModifiersDescription when each row's modifier
         * text is built.
         */
        private final ReceiptSettings mReceiptSettings = new ReceiptSettings(ReceiptSettings.RenderMode.DISPLAY);
        private final DBOrder mOrder;
        /**
         * Filled by the data observer registered in the constructor; it stays null until the first
         * change notification.
         */
        private List<DBOrderItem> mOrderItems;

        public OrderItemsAdapter(final DBOrder order) {
            mOrder = order;
            // The observer must be registered before notifyDataSetChanged, because that call fires
            // onChanged synchronously, which loads mOrderItems; without it, getItemCount would
            // dereference null. Any later notifyDataSetChanged on this adapter re-reads the
            // order's list the same way.
            registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    mOrderItems = order.getItems();
                }
            });
            this.notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View view = inflater.inflate(R.layout.item_so_order_item, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final DBOrderItem item = mOrderItems.get(position);

            holder.mItemTitleTextView.setText(item.getDisplayName());
            holder.mItemQuantityTextView.setText(item.formatQuantity());
            // A zero total is treated as not yet computed and is recalculated before display, so
            // an item whose true total is 0 is recalculated on every bind.
            if (item.total == 0) {
                item.recalculateTotal(true);
            }
            holder.mItemTotalTextView.setText(Money.formatCurrency(item.getVisibleTotal()));
            String modifiers = item.getMenuModifiersDescription(mReceiptSettings);
            holder.mModifiersTextView.setText(modifiers);
            // The modifier line is hidden when the description is null or empty.
            holder.mModifiersTextView.setVisibility(TextUtils.isEmpty(modifiers) ? View.GONE : View.VISIBLE);

            // Listeners are set anew on every bind so that a recycled holder reports the item it
            // now shows, not one it showed earlier.
            holder.mRemoveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is checked at click time, since it may have been detached after
                    // the row was bound.
                    if (getListener() != null) {
                        getListener().onDeleteOrderItem(item);
                    }
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getListener() != null) {
                        getListener().onClickOrderItem(item);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mOrderItems.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView mItemTitleTextView;
            final TextView mItemQuantityTextView;
            final TextView mItemTotalTextView;
            final View mRemoveButton;
            final TextView mModifiersTextView;

            ViewHolder(View itemView) {
                super(itemView);
                mItemTitleTextView = itemView.findViewById(R.id.order_item_title);
                mItemQuantityTextView = itemView.findViewById(R.id.order_item_quantity);
                mItemTotalTextView = itemView.findViewById(R.id.order_item_total);
                mRemoveButton = itemView.findViewById(R.id.order_item_remove_button);
                mModifiersTextView = itemView.findViewById(R.id.order_item_modifiers);
            }
        }
    }

    //endregion

    //region Lifecycle

    public void setOrder(DBOrder order){
        mOrder = order;
        // Refreshes at once if the view exists; otherwise the invalidateView call in onCreateView
        // picks up the stored order.
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_so_shopping_cart, container, false);

        mOrderItemsRecyclerView = view.findViewById(R.id.order_items_recycler_view);
        mOrderSubtotalTextView = view.findViewById(R.id.order_subtotal);
        mOrderDiscountLabelTextView = view.findViewById(R.id.order_discount_label);
        mOrderDiscountTextView = view.findViewById(R.id.order_discount);
        mOrderTaxTextView = view.findViewById(R.id.order_tax);
        mOrderTotalTextView = view.findViewById(R.id.order_total);

        mContainerView = view.findViewById(R.id.container);

        mOrderItemsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        mCloseShoppingCartButton = view.findViewById(R.id.close_button);
        mClearOrderButton = view.findViewById(R.id.clear_order_button);
        mDiscountsButton = view.findViewById(R.id.add_discount_button);
        mCheckOutButton = view.findViewById(R.id.check_out_button);

        mCloseShoppingCartButton.setOnClickListener(this);
        mClearOrderButton.setOnClickListener(this);
        mDiscountsButton.setOnClickListener(this);
        mCheckOutButton.setOnClickListener(this);
        // The container gets a click listener, but no branch in onClick matches it, so taps on it
        // pass the listener check and then do nothing.
        mContainerView.setOnClickListener(this);

        invalidateView();

        return view;
    }

    //endregion


    //region Business logic

    @Override
    public void onClick(View view) {
        if (getListener() == null) {
            return;
        }

        if (view == mCloseShoppingCartButton) {
            getListener().onCloseShoppingCart();
        }
        if (view == mClearOrderButton) {
            getListener().onClearOrder();
        }
        if (view == mDiscountsButton) {
            getListener().onShowDiscounts();
        }
        if (view == mCheckOutButton) {
            // Passes the order held by this fragment, which is null if setOrder was never called.
            getListener().onCheckOut(mOrder);
        }
    }

    public void invalidateView() {
        // mOrderItemsRecyclerView is set only in onCreateView, so it serves as the view-created
        // check for all the other views too.
        if (mOrder == null || mOrderItemsRecyclerView == null) {
            return;
        }

        mOrderSubtotalTextView.setText(Money.formatCurrency(mOrder.getSubTotalExclTax()));
        mOrderTaxTextView.setText(Money.formatCurrency(mOrder.getTaxAmount()));
        mOrderDiscountTextView.setText(Money.formatCurrency(mOrder.getDiscount()));
        mOrderTotalTextView.setText(Money.formatCurrency(mOrder.getCustomerTotal()));

        // The discount value and its label appear only for a non-zero discount; the label copies
        // the value's visibility.
        mOrderDiscountTextView.setVisibility(mOrder.getDiscount() != 0 ? View.VISIBLE : View.GONE);
        mOrderDiscountLabelTextView.setVisibility(mOrderDiscountTextView.getVisibility());

        // A new adapter on every refresh re-reads the order's current items and replaces the
        // previous binding.
        mOrderItemsRecyclerView.setAdapter(new OrderItemsAdapter(mOrder));

        // The discounts button is hidden on every refresh, whatever the order holds.
        mDiscountsButton.setVisibility(View.GONE);
    }

    //endregion
}
