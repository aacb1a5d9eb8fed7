/*
 * Host-view screen for assigning a guest and a number of covers to a table before opening it. It
 * holds the table, an optional customer and the covers quantity, and setTable resets the covers to
 * the table's capacity. A horizontal list shows one button per cover up to capacity, plus an extra
 * last button when a larger custom quantity has been entered through a numpad popover. Search,
 * cancel and open-table clicks go to the EventListener, which reads the result back through the
 * getters. invalidateView pushes state into the views only once they exist, and runs again on
 * resume.
 */
package com.velmeren.UI.Modules.HostView.AssignGuest;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Numpad.NumpadDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class AssignGuestAndCoversFragment extends ICFragment implements View.OnClickListener, NumpadFragment.EventListener {

    private View mRootView;

    private DBRestaurantObject mTable;
    private DBCustomer mCustomer;
    private int mCoversQuantity;

    private TextView mTableNameTextView;
    private AppCompatEditText mGuestNameEditText;
    private View mSearchCustomerView;
    private View mCustomCoversView;
    private RecyclerView mCoversRecyclerView;
    private View mCancelButton;
    private View mOpenTableButton;
    private NumpadDialog mNumpadDialog;
    private CoversAdapter mCoversAdapter;

    private View mTopLayout;
    private View mBottomLayout;
    private View mImageLayout;

    /**
     * Callbacks for the three actions the fragment does not handle itself; the host reads the
     * table, customer, covers and guest name through the getters.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onSearchCustomer();
        void onOpenTable();
        void onCancel();
    }

    @Override
    public EventListener getListener() {
        // The cast assumes whatever listener was set implements this interface.
        return (EventListener)super.getListener();
    }

    public void setTable(DBRestaurantObject table) {
        mTable = table;
        // Selecting a table preselects its full capacity as the covers.
        setCoversQuantity(table.capacity);
        invalidateView();
    }

    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
        // a customer set or cleared by the caller replaces the name; a resume keeps what was typed
        if (getView() != null) mGuestNameEditText.setText(customer == null ? null : customer.fullName);
        invalidateView();
    }

    /**
     * Refreshes the selection highlight and scrolls the selected button into view. Example:
     * capacity 4 and quantity 6 give 5 items (4 + 1); since 6 > 5, the scroll goes to index 4, the
     * custom button. Quantity 3 scrolls to index 2. Before an adapter exists, only the value is
     * stored.
     */
    public void setCoversQuantity(int coversQuantity) {
        mCoversQuantity = coversQuantity;

        if (mCoversAdapter != null) {
            mCoversAdapter.notifyDataSetChanged();

            int count = mCoversAdapter.getItemCount();
            int lastVisibleIndex = mCoversQuantity > count ? (count - 1) : (mCoversQuantity - 1);
            mCoversRecyclerView.scrollToPosition(lastVisibleIndex);
        }
    }

    public int getCoversQuantity() {
        return mCoversQuantity;
    }

    public DBRestaurantObject getTable() {
        return mTable;
    }

    public DBCustomer getCustomer() {
        return mCustomer;
    }

    /**
     * Returns the typed text, which may differ from the customer's full name; the view must
     * already exist.
     */
    public String getGuestName() {
        return mGuestNameEditText.getText().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restaurant_assign_guest, container, false);

        mRootView = view.findViewById(R.id.root_view);
        mTableNameTextView = (TextView)view.findViewById(R.id.table_name);
        mGuestNameEditText = (AppCompatEditText)view.findViewById(R.id.guest_name_edit_text);
        mSearchCustomerView = view.findViewById(R.id.search_customer_view);
        mCustomCoversView = view.findViewById(R.id.custom_covers_view);
        mCoversRecyclerView = (RecyclerView)view.findViewById(R.id.covers_recycler_view);
        mCancelButton = view.findViewById(R.id.cancel_button);
        mOpenTableButton = view.findViewById(R.id.open_table_button);
        mTopLayout = view.findViewById(R.id.top_layout);
        mBottomLayout = view.findViewById(R.id.bottom_layout);
        mImageLayout = view.findViewById(R.id.image_layout);

        mCustomCoversView.setOnClickListener(this);
        mSearchCustomerView.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mOpenTableButton.setOnClickListener(this);
        mCoversRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        // once laid out, size the image layout to fill the space between the top and bottom layouts
        mImageLayout.setVisibility(View.INVISIBLE);
        mImageLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so the resize below runs only once, not on
                // every layout pass.
                mImageLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int height = mRootView.getHeight() - (mTopLayout.getHeight() + mBottomLayout.getHeight());
                ViewGroup.LayoutParams params = mImageLayout.getLayoutParams();
                params.height = height;
                mImageLayout.setLayoutParams(params);
                mImageLayout.requestLayout();
                // The layout becomes visible only after its computed height is applied.
                mImageLayout.setVisibility(View.VISIBLE);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scrolls so the preselected covers button, at index quantity - 1, is visible.
        mCoversRecyclerView.scrollToPosition(mCoversQuantity - 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateView();
    }

    /**
     * Setters may be called before the view exists; their values are applied here later, on
     * resume. A fresh adapter sized by the table's capacity is created each time, and a null table
     * clears the list. The name field is overwritten only when a customer is set, so a typed guest
     * name survives.
     */
    private void invalidateView() {
        if (getView() == null) return;

        mTableNameTextView.setText(mTable == null ? null : mTable.name);
        if (mCustomer != null) mGuestNameEditText.setText(mCustomer.fullName);
        mCoversAdapter = mTable == null ? null : new CoversAdapter(mTable.capacity);
        mCoversRecyclerView.setAdapter(mCoversAdapter);
    }

    @Override
    public void onClick(View view) {
        // Custom covers is handled locally even without a listener; the other buttons need one.
        if (view == mCustomCoversView) {
            showCustomCovers();
        }

        if (getListener() == null) return;

        if (view == mSearchCustomerView) {
            getListener().onSearchCustomer();
        }

        if (view == mCancelButton) {
            getListener().onCancel();
        }

        if (view == mOpenTableButton) {
            getListener().onOpenTable();
        }
    }

    private void showCustomCovers() {
        mNumpadDialog = new NumpadDialog();
        mNumpadDialog.getNumpadFragment().setListener(this);
        mNumpadDialog.getNumpadFragment().setTitle(LocalizationManager.getString(R.string.restaurant_select_covers));
        mNumpadDialog.getNumpadFragment().setStyle(NumpadFragment.Style.QUANTITY);
        mNumpadDialog.getNumpadFragment().setShowPlusMinusButton(false);

        // The anchor rectangle is built from the button's on-screen position and size, so the
        // numpad popover appears next to it.
        int[] location = new int[2];
        mCustomCoversView.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + mCustomCoversView.getWidth(), location[1] + mCustomCoversView.getHeight());
        mNumpadDialog.showFromRect(anchorRect, getChildFragmentManager(), getActivity());
    }

    /**
     * Intermediate numpad values are ignored; only Enter applies a value.
     */
    @Override
    public void onNumpadValueChanged(NumpadFragment fragment, Number newNumber) {
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment fragment) {
        // The entered number is truncated to an int and becomes the covers; the popover is then
        // dismissed and its reference cleared.
        setCoversQuantity(fragment.getValue().intValue());
        mNumpadDialog.dismiss();
        mNumpadDialog = null;
    }

    /**
     * mCount is the table capacity. One extra item appears while the covers exceed it.
     */
    private class CoversAdapter extends RecyclerView.Adapter<CoverVH> {

        private final int mCount;

        private CoversAdapter(int count) {
            mCount = count;
        }

        @Override
        public CoverVH onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.item_restaurant_cover, parent, false);
            return new CoverVH(view);
        }

        @Override
        public void onBindViewHolder(CoverVH holder, int position) {
            final int count = getItemCount();
            final int lastIndex = count - 1;
            // The last item shows the custom quantity when the covers exceed capacity; every other
            // item shows position + 1. Example: capacity 4 and covers 7 give 5 items, with
            // positions 0–3 showing 1–4 and position 4 showing 7, selected. Covers 3 give 4 items,
            // with position 2 selected.
            int selectedQuantity = (position == lastIndex && mCoversQuantity > count) ? mCoversQuantity : position + 1;

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)holder.itemView.getLayoutParams();
            int margin = getResources().getDimensionPixelSize(R.dimen.small_content_padding);
            // Every item gets a left margin, but only the last gets a right one, so spacing stays
            // even at the end of the row.
            params.setMargins(margin, 0, position == lastIndex ? margin : 0, 0);
            holder.itemView.setLayoutParams(params);

            holder.quantityTextView.setSelected(selectedQuantity == mCoversQuantity);
            holder.quantityTextView.setText(String.valueOf(selectedQuantity));
            holder.quantityTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping goes through setCoversQuantity, which re-binds the whole list so the
                    // highlight moves to the tapped item.
                    setCoversQuantity(selectedQuantity);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Adds the custom item only while the covers exceed capacity; for example, capacity 4
            // and covers 4 give 4 items.
            return mCoversQuantity > mCount ? mCount + 1 : mCount;
        }
    }

    private static class CoverVH extends RecyclerView.ViewHolder {

        public final TextView quantityTextView;

        public CoverVH(View itemView) {
            super(itemView);
            quantityTextView = (TextView)itemView.findViewById(R.id.quantity_text_view);
        }
    }
}
