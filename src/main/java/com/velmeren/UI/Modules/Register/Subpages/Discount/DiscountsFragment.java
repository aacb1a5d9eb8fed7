/*
 * Shows the register's discounts from a database cursor in a grid and lets the user apply them to
 * the whole order or to single order items. Order-level choices are kept in mSelectedDiscounts and
 * item-level choices in mDiscountsForOrderItems, which setOrder seeds from each item's applied
 * discounts; callers read both through the getters. Taps, long presses, the plus/minus buttons and
 * popups change these collections, then invalidateView makes the adapter rebind, and bindView
 * works out checked state, quantity and highlighting from them again. When simple discounts are
 * enabled the adapter adds a manual-discount cell after the cursor rows, and searching by coupon
 * code can select a single match on its own.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.SearchableCursorFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class DiscountsFragment extends SearchableCursorFragment implements SearchLayout.SearchListener {
    private DBOrder mOrder;
    /**
     * Order-level selection. With stacking on, the same discount can appear several times and each
     * copy counts as one more application. selectDiscounts and selectDiscount replace this list
     * with a new one instead of mutating it.
     */
    private List<DBDiscount> mSelectedDiscounts = new ArrayList<>();
    /**
     * Per-item discount lists keyed by order item; repeated copies of a discount stand for its
     * quantity on that item. setOrder fills it and the order-items popup listener edits it.
     */
    private Map<DBOrderItem, List<DBDiscount>> mDiscountsForOrderItems = new HashMap<>();
    /**
     * Cache of parsed button colors per discount. It is replaced by an empty map when the discount
     * table broadcasts a change.
     */
    private Map<DBDiscount, Integer> mDiscountColors = new HashMap<>();
    /**
     * When true, the adapter adds one extra cell at the end for the manual discount, and taps on
     * the last position are treated as that cell.
     */
    private boolean mShowSimpleDiscount;
    /**
     * onCreateView reads this again, so the value set at construction only applies until the view
     * is created.
     */
    private boolean mAllowDiscountStacking = DBCompany.isDiscountStackingAllowed();
    /**
     * Decides whether long press works, which conflicting level hasAppliedDiscounts checks, and
     * whether the item-level icon is shown. A null level behaves like the order level in
     * hasAppliedDiscounts.
     */
    private DBOrderDiscount.AssignmentType mDiscountLevel;

    private GridView mDiscountsGridView;
    private EditText mSearchEditText;
    private TextView mTopHintTextView;

    private boolean mDisableDiscountSelection;

    /**
     * Returns the live list, so a caller that adds to it (as the simple-discount listener does)
     * changes the selection directly.
     */
    public List<DBDiscount> getDiscounts() {
        return mSelectedDiscounts;
    }

    public Map<DBOrderItem, List<DBDiscount>> getOrderItemsDiscounts() {
        return mDiscountsForOrderItems;
    }

    /**
     * Passes updateOnDismiss on unchanged, and only when a host listener is attached.
     */
    private void onDiscountsChanged(boolean updateOnDismiss) {
        if (getListener() != null) {
            getListener().onDiscountsChanged(updateOnDismiss);
        }
    }

    /**
     * selectDiscounts copies the argument, so later changes to the caller's list do not affect
     * this fragment.
     */
    public void setSelectedDiscounts(List<DBDiscount> selectedDiscounts) {
        selectDiscounts(selectedDiscounts);
        invalidateView();
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    /**
     * Rebuilds the item map from scratch, so items that left the order do not keep stale entries;
     * a null order leaves the map empty.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;
        if (order == null) {
            mDiscountsForOrderItems.clear();
        } else {
            mDiscountsForOrderItems.clear();
            for (DBOrderItem item : mOrder.getItems()) {
                mDiscountsForOrderItems.put(item, item.getAppliedDiscounts());
            }
        }

        invalidateView();
    }

    public void setDisableDiscountSelection(boolean disableDiscountSelection) {
        mDisableDiscountSelection = disableDiscountSelection;
        // Disabling selection also hides the manual-discount cell. Enabling it again does not
        // bring the cell back, because only onCreateView sets the flag to true.
        mShowSimpleDiscount = mShowSimpleDiscount && !disableDiscountSelection;
        invalidateView();
    }

    public boolean isDiscountSelectionDisabled() {
        return mDisableDiscountSelection;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both company flags are read each time the view is built, so a new view picks up changed
        // company settings.
        DBCompany company = DBCompany.currentCompany();
        mShowSimpleDiscount = company != null && company.enableSimpleDiscount;
        mAllowDiscountStacking = DBCompany.isDiscountStackingAllowed();

        View view = inflater.inflate(R.layout.fragment_discount, container, false);

        mDiscountsGridView = view.findViewById(R.id.discountsGridView);
        // Single choice mode keeps the grid to at most one checked cell when stacking is off. The
        // real selection stays in mSelectedDiscounts and bindView applies it to the grid again.
        mDiscountsGridView.setChoiceMode(mAllowDiscountStacking ?
                AbsListView.CHOICE_MODE_MULTIPLE :
                AbsListView.CHOICE_MODE_SINGLE);

        SearchLayout searchLayout = view.findViewById(R.id.searchLayout);
        mSearchEditText = view.findViewById(R.id.searchEditText);
        mTopHintTextView = view.findViewById(R.id.topHintTextView);

        mDiscountsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The flag has to be checked first, because the last position is an ordinary
                // discount row when no manual cell was added.
                if (mShowSimpleDiscount && isLastItemPosition(position)) {
                    //if the last item was selected - removing "System discount" if already selected
                    // or open simple discount dialog
                    for (DBDiscount systemDiscount : mSelectedDiscounts) {
                        if (systemDiscount.isSystemDiscount()) {
                            mSelectedDiscounts.remove(systemDiscount);
                            onDiscountsChanged(true);
                            invalidateView();
                            return;
                        }
                    }

                    showSimpleDiscountIfPermissible(false);
                } else {
                    // Tapping a selected discount removes every copy of it, so [A, A, B] becomes
                    // [B]. Tapping an unselected one goes through selectDiscount, which applies
                    // the stacking rule.
                    DBDiscount discount = getDiscountFromCursor(position);
                    if (mSelectedDiscounts.contains(discount)) {
                        int ind;
                        while ((ind = mSelectedDiscounts.lastIndexOf(discount)) >= 0) {
                            mSelectedDiscounts.remove(ind);
                        }
                    } else {
                        selectDiscount(discount);
                    }

                    // The listener is notified after either branch, including when selectDiscount
                    // refused the discount and only showed an error.
                    onDiscountsChanged(true);
                    invalidateView();
                }
            }
        });

        mDiscountsGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long press only works in order-level mode. Returning false leaves the long press
                // unconsumed.
                if (mDiscountLevel != DBOrderDiscount.AssignmentType.AssignedToOrder) {
                    return false;
                } else if (mShowSimpleDiscount && isLastItemPosition(position)) {
                    // On the manual cell, looks for a system discount already on any order item.
                    // If one is found, the item popup opens for it; otherwise the manual dialog
                    // opens in item mode after the permission check.
                    DBDiscount discount = null;
                    for (List<DBDiscount> discounts : mDiscountsForOrderItems.values()) {
                        discount = ListHelper.firstOrDefault(discounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                            @Override
                            public Boolean getItem(DBDiscount item) {
                                return item.isSystemDiscount();
                            }
                        });

                        if (discount != null) {
                            break;
                        }
                    }

                    if (discount != null) {
                        selectOrderItemsForDiscount(discount);
                    } else {
                        showSimpleDiscountIfPermissible(true);
                    }

                    return true;
                } else {
                    // Null only when no cursor is loaded, and then the long press is not consumed.
                    final DBDiscount selectedDiscount = getDiscountFromCursor(position);
                    if (selectedDiscount == null) {
                        return false;
                    }

                    selectOrderItemsForDiscount(selectedDiscount);

                    return true;
                }
            }
        });

        mDiscountsGridView.setLongClickable(true);

        searchLayout.setSearchListener(this);

        return view;
    }

    /**
     * With stacking on, one more copy is appended. With stacking off, a discount is refused with
     * an error if the other level already has discounts (hasAppliedDiscounts). For example, in
     * order-level mode with any item carrying a discount, the selection stays unchanged.
     */
    private void selectDiscount(DBDiscount discount) {
        if (mAllowDiscountStacking) {
            mSelectedDiscounts.add(discount);
        } else {
            if (hasAppliedDiscounts()) {
                ICAlertDialog.error(R.string.discount_stacking_disabled_error_message);
            } else {
                // A new one-element list replaces the old one, so any earlier list a caller got
                // from getDiscounts keeps its contents.
                mSelectedDiscounts = new ArrayList<>(Arrays.asList(discount));
            }
        }
    }

    /**
     * Opens a popup listing the order items that accept this discount, each with the number of
     * copies it already has, and writes the chosen counts back into mDiscountsForOrderItems.
     */
    private void selectOrderItemsForDiscount(final DBDiscount selectedDiscount) {
        List<DBOrderItem> acceptableOrderItems = getOrderItemsForDiscount(selectedDiscount);
        // If no product item accepts the discount, no popup is shown.
        if (acceptableOrderItems.isEmpty()) {
            return;
        }

        // LinkedHashMap keeps the popup rows in the order's item order.
        final Map<DBOrderItem, Integer> orderItems = new LinkedHashMap<>();
        for (DBOrderItem item : acceptableOrderItems) {
            List<DBDiscount> allDiscounts = mDiscountsForOrderItems.get(item);
            // Copies are matched by id, and their count becomes the starting quantity shown for
            // that item.
            List<DBDiscount> sameDiscounts = ListHelper.filter(allDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount item) {
                    return Objects.equals(item.id, selectedDiscount.id);
                }
            });

            orderItems.put(item, sameDiscounts.size());
        }

        OrderItemsPopup.EventListener eventListener = new OrderItemsPopup.EventListener() {
            @Override
            public void onItemsSelected(Map<DBOrderItem, Integer> selectedOrderItems) {
                // Assigning the discount to items takes one copy out of the order-level selection
                // (List.remove(Object) removes only the first match).
                if (mSelectedDiscounts.remove(selectedDiscount)) {
                    invalidateView();
                }

                // Every item in the map is visited, not only those shown in the popup. Items
                // missing from the result, or all items when the result is null, lose every copy
                // of this discount.
                for (DBOrderItem item : mDiscountsForOrderItems.keySet()) {
                    List<DBDiscount> appliedDiscounts = mDiscountsForOrderItems.get(item);
                    if (selectedOrderItems == null || !selectedOrderItems.containsKey(item)) {
                        //removing discount
                        appliedDiscounts = ListHelper.filter(appliedDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                            @Override
                            public Boolean getItem(DBDiscount discount2) {
                                return !(discount2.id.equals(selectedDiscount.id));
                            }
                        });

                        mDiscountsForOrderItems.put(item, appliedDiscounts);
                        continue;
                    }

                    // Steps the old count toward the new count one copy at a time. New copies are
                    // inserted at the last existing copy, so copies of a discount stay together.
                    // For example, old 1 and new 3 means two inserts; old 3 and new 1 removes the
                    // last copy twice.
                    int newQuantity = selectedOrderItems.get(item);
                    int oldQuantity = orderItems.get(item);
                    while (newQuantity != oldQuantity) {
                        if (newQuantity > oldQuantity) {
                            int ind = appliedDiscounts.lastIndexOf(selectedDiscount);
                            if (ind >= 0) {
                                appliedDiscounts.add(ind, selectedDiscount);
                            } else {
                                appliedDiscounts.add(selectedDiscount);
                            }
                            oldQuantity++;
                        } else {
                            int ind = appliedDiscounts.lastIndexOf(selectedDiscount);
                            appliedDiscounts.remove(ind);
                            oldQuantity--;
                        }
                    }
                }

                invalidateView();
            }
        };

        // Maximum passed to the popup: 1 when stacking is off, for system discounts, and for
        // price-override amount types; -1 in every other case, a value the popup interprets.
        int quantity = !mAllowDiscountStacking || selectedDiscount.isSystemDiscount() ||
                DBDiscount.AmountType.isPriceOverrideType(selectedDiscount.amountType) ?
                1 : -1;

        // With stacking off, the limit drops to 0 whenever any order-level discount is selected or
        // any item already carries a discount.
        if (!mAllowDiscountStacking && (mSelectedDiscounts.size() > 0 || isItemLevelDiscountApplied())) {
            quantity = 0;
        }

        OrderItemsPopup popup = new OrderItemsPopup();
        popup.setOrderItems(orderItems);
        popup.setEventListener(eventListener);
        popup.setMaxQuantity(quantity);
        popup.show(getChildFragmentManager(), "Select order items for discount");
    }

    /**
     * Checks the level opposite to the current one: item mode looks at the saved order's
     * discounts, and order mode (or no level) looks at the item map.
     */
    private boolean hasAppliedDiscounts() {
        if (mDiscountLevel == DBOrderDiscount.AssignmentType.AssignedToItem) {
            return isOrderLevelDiscountApplied();
        } else {
            return isItemLevelDiscountApplied();
        }
    }

    /**
     * Reads the discounts saved on the order, not the pending mSelectedDiscounts.
     */
    private boolean isOrderLevelDiscountApplied() {
        DBOrder order = getOrder();
        return order != null && !order.getAppliedDiscounts().isEmpty();
    }

    /**
     * True as soon as any item's list is non-empty; an empty map gives false.
     */
    public boolean isItemLevelDiscountApplied() {
        return ListHelper.firstOrDefault(getOrderItemsDiscounts().values(), new ListHelper.ItemDelegate<List<DBDiscount>, Boolean>() {
            @Override
            public Boolean getItem(List<DBDiscount> item) {
                return item.size() > 0;
            }
        }) != null;
    }

    /**
     * The manual discount flow runs only after PincodeDialog grants permission for the current
     * user with the given code and messages. On error the view just rebinds, so the grid's checked
     * cells match the selection again.
     */
    private void showSimpleDiscountIfPermissible(final boolean orderItem) {
        PincodeDialog.runActionWithPermission(
                DBEmployee.getCurrentUser(),
                1048,
                R.string.enter_managers_pincode_to_apply_manual_discount,
                R.string.user_has_no_permissions_to_apply_manual_discount,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee employee) {
                        showSimpleDiscount(orderItem);
                    }

                    @Override
                    public void onError(Exception error) {
                        invalidateView();
                    }
                },
                getFragmentManager()
        );
    }

    /**
     * Applies the same stacking guard as selectDiscount before the dialog opens.
     */
    private void showSimpleDiscount(final boolean orderItem) {
        if (!mAllowDiscountStacking && hasAppliedDiscounts()) {
            ICAlertDialog.error(R.string.discount_stacking_disabled_error_message);
            return;
        }

        DiscountPopupFragment.EventListener eventListener = new DiscountPopupFragment.EventListener() {
            @Override
            public void onDiscountsSelected(List<DBDiscount> selectedDiscounts, Map<DBOrderItem, List<DBDiscount>> itemsDiscounts) {
                // In item mode only the first returned discount is used, so the popup is expected
                // to return at least one.
                if (orderItem) {
                    selectOrderItemsForDiscount(selectedDiscounts.get(0));
                } else {
                    if (mAllowDiscountStacking) {
                        // getDiscounts returns the live list, so addAll changes
                        // mSelectedDiscounts, and selectDiscounts then copies the result into a
                        // new list.
                        List<DBDiscount> discounts = getDiscounts();
                        discounts.addAll(selectedDiscounts);
                        selectDiscounts(discounts);
                    } else {
                        selectDiscounts(selectedDiscounts);
                    }
                }
            }

            @Override
            public void onDiscountsChanged(boolean updateOnDismiss) {
                if (getListener() != null) {
                    getListener().onDiscountsChanged(updateOnDismiss);
                }
            }
        };

        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // On dismiss the current selection is applied again, which clears the grid's
                // choices when nothing is selected. No rebind happens here.
                selectDiscounts(getDiscounts());
            }
        };

        SimpleDiscountPopupFragment.show(getChildFragmentManager(), getDiscounts(), eventListener, onDismissListener);
    }

    /**
     * Only items with a productId that accept the discount are offered. An order must be set
     * before this is called.
     */
    private List<DBOrderItem> getOrderItemsForDiscount(final DBDiscount selectedDiscount) {
        return ListHelper.filter(getOrder().getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem orderItem) {
                return orderItem.productId != null && orderItem.isDiscountApplicable(selectedDiscount);
            }
        });
    }

    /**
     * Moves the shared cursor to the position, so the position must be a real row; callers handle
     * the manual cell before calling this.
     */
    private DBDiscount getDiscountFromCursor(int position) {
        Cursor cursor = getCursor();
        if (cursor == null) {
            return null;
        }

        cursor.moveToPosition(position);
        return getDiscountFromCursor(cursor);
    }

    /**
     * The cursor holds only _id (see getCursorRequest), so each call loads the full entity by id.
     */
    private DBDiscount getDiscountFromCursor(Cursor cursor) {
        int discountId = cursor.getInt(cursor.getColumnIndex("_id"));
        return SyncableEntity.findByField(DBDiscount.class, "_id", discountId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    /**
     * Does nothing before the view exists. Choices are cleared before notifyDataSetChanged so that
     * bindView checks only the cells that are still selected.
     */
    public void invalidateView() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        DBOrder order = getOrder();
        // The hint shows only when the order has items; INVISIBLE keeps its space in the layout.
        mTopHintTextView.setVisibility((order != null && !order.getItems().isEmpty()) ? View.VISIBLE : View.INVISIBLE);
        mDiscountsGridView.setVisibility(mDisableDiscountSelection ? View.GONE : View.VISIBLE);

        if (mDisableDiscountSelection){
            mTopHintTextView.setText(R.string.discount_code_enter_hint);
        }

        CursorAdapter adapter = getCursorAdapter();
        if (adapter != null) {
            mDiscountsGridView.clearChoices();
            adapter.notifyDataSetChanged();
        }
    }

    // SearchListener

    @Override
    public TextView getSearchTextView() {
        return mSearchEditText;
    }

    @Override
    protected String searchSelectionFromSearchString(String searchString) {
        // Empty text returns null, meaning no extra filter is added.
        if (TextUtils.isEmpty(searchString)) {
            return null;
        }

        String searchFieldName = "discountName";
        // quotes are doubled so the text stays a SQL string literal
        String escapedSearchString = searchString.replace("'", "''");

        // Substring match on name or coupon code. The %% sequences become literal %, so "10"
        // produces discountName LIKE '%10%' OR couponCode LIKE '%10%'.
        return String.format("%s LIKE '%%%s%%' OR %s LIKE '%%%s%%'",
                searchFieldName, escapedSearchString, "couponCode", escapedSearchString);
    }

    // end SearchListener

    // CursorFragment

    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        // One timestamp is used for both bounds. Rows must be not deleted, not automated,
        // available on the register and not marketing-only. A null or zero start or end date means
        // that side of the date window is open.
        long now = DateUtil.timeInMillis();
        @SuppressLint("DefaultLocale")
        String selectionString =
                String.format(Locale.getDefault(),
                        "isDeleted == 0 " +
                                "AND isAutomationEnabled == 0 " +
                                "AND availableOnRegister == 1 " +
                                "AND onlyForMarketing = 0 " +
                                "AND (ifnull(expStartDate, 0) == 0 OR expStartDate <= %d) " +
                                "AND (ifnull(expEndDate, 0) == 0 OR expEndDate >= %d)", now, now);

        // Only the id is fetched; getDiscountFromCursor turns each row into an entity.
        String[] projection = new String[] {"_id"};
        // Sorts by name without regard to case.
        String orderBy = "discountName COLLATE NOCASE";

        return new CursorFragment.CursorRequest(DBDiscount.class,
                projection, selectionString, null, orderBy);
    }

    @Override
    protected CursorAdapter createCursorAdapter() {
        return new DiscountsCursorAdapter(this, getActivity(), null);
    }

    @Override
    protected AdapterView getAdapterView() {
        return mDiscountsGridView;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_discount, parent, false);
    }

    /**
     * Copies the argument and clears grid choices only when the result is empty. It does not
     * rebind, so callers call invalidateView when the view has to show the change.
     */
    private void selectDiscounts(List<DBDiscount> discounts) {
        mSelectedDiscounts = new ArrayList<>(discounts);
        if (mDiscountsGridView == null) {
            return;
        }

        if (mSelectedDiscounts.isEmpty()) {
            mDiscountsGridView.clearChoices();
        }
    }

    @Override
    protected void onDataDidChange() {
        super.onDataDidChange();

        if (!Settings.getBool("SELF_ORDERING_ACTIVE")) return;
        Cursor cursor = getCursor();

        //In self serving mode if one discount was selected by search - apply
        if (cursor == null || cursor.isClosed() || cursor.getCount() != 1) {
            return;
        }

        // Positions the cursor on its single row so getDiscountFromCursor reads it.
        cursor.moveToFirst();

        String searchText = getSearchText();
        if (searchText == null) {
            searchText = "";
        }

        DBDiscount discount = getDiscountFromCursor(cursor);
        // toLowerCase uses the default locale for both sides.
        if (discount != null && discount.couponCode != null
                && Objects.equals(discount.couponCode.toLowerCase(), searchText.toLowerCase())) {
            if (getListener() != null) {
                getListener().applyDiscount(discount);
            }
        }
    }

    @Override
    protected void bindView(View view, Context context, final Cursor cursor) {
        // The holder is stored in the view tag, so the view lookups happen once per recycled cell.
        DiscountVH discountVH = (DiscountVH) view.getTag();
        if (discountVH == null) {
            discountVH = new DiscountVH(view);
            view.setTag(discountVH);
        }

        final DBDiscount discount = getDiscountFromCursor(cursor);
        if (discount == null) {
            return;
        }

        bindDiscount(discount, discountVH);

        // Checked state is worked out from the selection on every bind, because invalidateView
        // cleared the grid's choices.
        boolean isChecked = mSelectedDiscounts.contains(discount);
        mDiscountsGridView.setItemChecked(cursor.getPosition(), isChecked);
    }

    private void bindDiscount(final DBDiscount discount, final DiscountVH discountVH) {
        final String expiresForText = LocalizationManager.getString(R.string.discount_expires);
        // The first three characters of the localized "expires" string followed by the formatted
        // end date; that string must have at least three characters.
        String expDate = String.format(
                "%s %s",
                expiresForText.substring(0, 3),
                LocalizationManager.formatDate(discount.expEndDate, 131072));

        discountVH.nameTextView.setText(discount.getFormattedName());
        discountVH.amountTextView.setText(discount.getFormattedAmount());
        discountVH.expDateTextView.setText(expDate);
        discountVH.expDateTextView.setVisibility(View.VISIBLE);
        discountVH.amountTextView.setVisibility(View.VISIBLE);

        discountVH.buttonsContainer.setVisibility(mAllowDiscountStacking ? View.VISIBLE : View.GONE);

        // Plus inserts another copy next to the last one. If the discount is not selected yet, it
        // goes through selectDiscount so the stacking rule still applies.
        discountVH.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int ind = mSelectedDiscounts.lastIndexOf(discount);
                if (ind >= 0) {
                    mSelectedDiscounts.add(ind, discount);
                } else {
                    selectDiscount(discount);
                }

                invalidateView();
            }
        });

        // Minus removes the last copy of this discount. Its container is hidden unless the
        // discount is selected.
        discountVH.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int ind = mSelectedDiscounts.lastIndexOf(discount);
                mSelectedDiscounts.remove(ind);

                invalidateView();
            }
        });

        // The +/- selector shows only with stacking on, for a selected discount that is not a
        // price-override type.
        boolean showQuantitySelector = mAllowDiscountStacking && mSelectedDiscounts.contains(discount) &&
                !DBDiscount.AmountType.isPriceOverrideType(discount.amountType);
        discountVH.buttonsContainer.setVisibility(showQuantitySelector ? View.VISIBLE : View.GONE);

        // The quantity is the number of selected copies with the same id, so [A, B, A] shows 2 on
        // A's cell.
        List<DBDiscount> discountCopies = ListHelper.filter(mSelectedDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBDiscount item) {
                return item.id != null && item.id.equals(discount.id);
            }
        });
        discountVH.quantityTextView.setText(String.format(Locale.getDefault(), "%d", discountCopies.size()));

        boolean isSelectedForOrderItems = false;

        // In order-level mode, a discount already carried by any order item gets the check icon
        // and the blue background. In item mode the icon is hidden.
        if (mDiscountLevel == DBOrderDiscount.AssignmentType.AssignedToOrder) {
            //for order-level discount, needs to highlight what discounts were applied for order items
            for (List<DBDiscount> discounts: mDiscountsForOrderItems.values()) {
                if (discounts.contains(discount)) {
                    isSelectedForOrderItems = true;
                    break;
                }
            }
        }

        discountVH.itemLevelIconView.setText(isSelectedForOrderItems ?
                R.string.ic_playlist_add_check : R.string.ic_touch_app);

        discountVH.discountContaiverView.setBackgroundResource(isSelectedForOrderItems ?
                R.drawable.drawable_selector_colored_background_blue_item :
                R.drawable.drawable_selector_colored_background_light_item);

        discountVH.itemLevelIconView.setVisibility(
                mDiscountLevel == DBOrderDiscount.AssignmentType.AssignedToItem ?
                        View.INVISIBLE :
                        View.VISIBLE);

        // White means no color was set or parsing failed, so the color strip is hidden.
        int discountColor = getButtonColor(discount);
        discountVH.discountColorView.setVisibility(discountColor == Color.WHITE ?
                View.INVISIBLE : View.VISIBLE);
        discountVH.discountColorView.setBackgroundColor(discountColor);
    }

    /**
     * Results are cached per discount; a discount without buttonColor is not cached and gets white
     * each time. Only the low 24 bits are formatted as #RRGGBB, so alpha is dropped: 0x80FF0000
     * becomes "#FF0000", which is opaque red. If parsing fails, white is cached.
     */
    private Integer getButtonColor(DBDiscount discount) {
        if (mDiscountColors.containsKey(discount)) {
            return mDiscountColors.get(discount);
        }

        int color = Color.WHITE;

        if (discount != null && discount.buttonColor != null) {
            try {
                @SuppressLint("DefaultLocale")
                String rgb = String.format("#%06X", (0xFFFFFF & discount.buttonColor));
                color = Color.parseColor(rgb);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            mDiscountColors.put(discount, color);
        }

        return color;
    }

    @Override
    protected void observeBroadcasts(boolean start) {
        // Besides the base broadcasts, starts or stops listening for discount table changes
        // depending on start.
        super.observeBroadcasts(start);

        BroadcastManager.observeBroadcast(start,
                SyncableEntity.getDataDidChangeEventName(DBDiscount.class),
                mDiscountDataDidChangeReceiver);
    }

    private BroadcastReceiver mDiscountDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A fresh map makes the next bind read colors again, including any changed in the
            // database.
            mDiscountColors = new HashMap<>();
        }
    };
    //end CursorFragment

    @Override
    public void onSearch() {
        // Coupon search needs an exact couponCode match, unlike the LIKE filter in
        // searchSelectionFromSearchString. Single quotes are doubled, and empty text gives an
        // empty selection.
        if (getAdapterView() == null) {
            return;
        }
        CursorFragment.CursorRequest request = getCursorRequest();

        String searchString = mSearchEditText.getText().toString();
        String searchSelection = "";
        if (!TextUtils.isEmpty(searchString)) {
            searchSelection = String.format("%s = '%s'", "couponCode", searchString.replace("'", "''"));
        }

        Cursor cursor = loadDataWithSelection(request, searchSelection);
        // The single match is selected before the adapter gets the cursor. bindView positions the
        // cursor for each row itself.
        onSearchResultsLoaded(cursor);

        // CursorAdapter.changeCursor also closes the previous cursor.
        getCursorAdapter().changeCursor(cursor);
    }

    /**
     * A discount is selected only when exactly one row is found and it is not already selected.
     * selectDiscount can still refuse it when stacking is off, but the listener is notified either
     * way.
     */
    private void onSearchResultsLoaded(Cursor cursor) {
        //if exactly one discount is found by search and it is not selected yet - select it
        if (cursor == null || cursor.isClosed() || cursor.getCount() != 1 || !cursor.moveToFirst()) {
            return;
        }

        final DBDiscount discount = getDiscountFromCursor(cursor);
        if (mSelectedDiscounts.contains(discount)) {
            return;
        }

        selectDiscount(discount);
        onDiscountsChanged(true);
    }

    // DiscountsCursorAdapter

    public class DiscountsCursorAdapter extends CursorFragment.CustomCursorAdapter {

        public DiscountsCursorAdapter(CursorFragment fragment, Context context, Cursor c) {
            super(fragment, context, c);
        }

        @Override
        public int getCount() {
            // The extra row belongs to the manual cell, which has no cursor row behind it.
            int count = super.getCount();

            return mShowSimpleDiscount ? count + 1 : count;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The manual cell is built without the cursor. It is checked when any system discount
            // is in the selection, and its icon shows the check when any item carries a system
            // discount.
            if (mShowSimpleDiscount && isLastItemPosition(position)) {
                DiscountVH discountVH;
                if (convertView == null) {
                    convertView = createItemView(parent.getContext(), null, parent);
                    discountVH = new DiscountVH(convertView);
                    convertView.setTag(discountVH);
                } else {
                    discountVH = (DiscountVH) convertView.getTag();
                }

                discountVH.nameTextView.setText(R.string.manual_discount);
                discountVH.expDateTextView.setVisibility(View.GONE);
                discountVH.amountTextView.setVisibility(View.INVISIBLE);
                discountVH.buttonsContainer.setVisibility(View.GONE);
                discountVH.discountColorView.setVisibility(View.INVISIBLE);

                boolean isSelected = false;
                for (DBDiscount discount : mSelectedDiscounts) {
                    if (discount.isSystemDiscount()) {
                        isSelected = true;
                        break;
                    }
                }

                mDiscountsGridView.setItemChecked(position, isSelected);

                isSelected = false;
                for (List<DBDiscount> discounts : mDiscountsForOrderItems.values()) {
                    DBDiscount discount = ListHelper.firstOrDefault(discounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                        @Override
                        public Boolean getItem(DBDiscount item) {
                            return item.isSystemDiscount();
                        }
                    });

                    if (discount != null) {
                        isSelected = true;
                        break;
                    }
                }

                discountVH.itemLevelIconView.setText(isSelected ?
                        R.string.ic_playlist_add_check : R.string.ic_touch_app);

                discountVH.itemLevelIconView.setVisibility(
                        mDiscountLevel == DBOrderDiscount.AssignmentType.AssignedToItem ?
                                View.INVISIBLE :
                                View.VISIBLE);

                return convertView;
            }

            return super.getView(position, convertView, parent);
        }
    }

    // end DiscountsCursorAdapter

    private boolean isLastItemPosition(int position) {
        // The count includes the manual cell when it is shown, so callers check
        // mShowSimpleDiscount before treating this position as the manual cell.
        return position == getCursorAdapter().getCount() - 1;
    }

    // DiscountVH

    private class DiscountVH {
        /**
         * The field name is used as it stands; it holds the cell background that bindDiscount
         * switches between blue and light.
         */
        final View discountContaiverView;
        final TextView nameTextView;
        final TextView expDateTextView;
        final TextView amountTextView;
        final MaterialGlyphView itemLevelIconView;

        final TextView quantityTextView;
        final ViewGroup buttonsContainer;
        final View plusButton;
        final View minusButton;

        final View discountColorView;

        public DiscountVH(View view) {
            this.discountContaiverView = view.findViewById(R.id.discount_container_view);
            this.nameTextView = view.findViewById(R.id.discountNameTextView);
            this.expDateTextView = view.findViewById(R.id.discountExpDateTextView);
            this.amountTextView = view.findViewById(R.id.discountAmountTextView);
            this.itemLevelIconView = view.findViewById(R.id.itemLevelDiscountIcon);
            this.quantityTextView = view.findViewById(R.id.quantityTextView);
            this.buttonsContainer = view.findViewById(R.id.buttons_container);
            this.plusButton = view.findViewById(R.id.plusButton);
            this.minusButton = view.findViewById(R.id.minusButton);
            this.discountColorView = view.findViewById(R.id.discount_color_view);
        }
    }

    // end DiscountVH

    public void setDiscountLevel(DBOrderDiscount.AssignmentType discountLevel) {
        this.mDiscountLevel = discountLevel;
    }

    public DBOrderDiscount.AssignmentType getDiscountLevel() {
        return this.mDiscountLevel;
    }

    // Listener
    @Override
    public EventListener getListener() {
        // The host listener must implement EventListener, or this cast fails.
        return (EventListener) super.getListener();
    }

    /**
     * applyDiscount receives a coupon match found in self-ordering mode; onDiscountsChanged is
     * sent after the selection changes.
     */
    public interface EventListener extends ICFragment.EventListener {
        void applyDiscount(DBDiscount discount);
        void onDiscountsChanged(boolean updateOnDismiss);
    }
    // end Listener
}
