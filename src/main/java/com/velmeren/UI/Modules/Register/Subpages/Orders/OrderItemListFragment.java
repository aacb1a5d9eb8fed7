/*
 * Lists order items joined with their orders, newest order first, and can limit them to one
 * customer and to a typed search. With an empty search the rows come from getDataCursor. With
 * search text they come from searchCursorFromRequest, whose LIKE filters match order id, SKU or
 * item name. A layout listener keeps a flag saying whether the on-screen keyboard is visible, and
 * search results are loaded only while that flag is set. Broadcasts for order saves, deletions,
 * data changes, sync stop and search completion all trigger a reload. Each row's buy-again button
 * looks up the product by SKU and broadcasts a request to open the register module with it.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.RemoteSearch.RemoteSearchCursorFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Date;

public class OrderItemListFragment extends RemoteSearchCursorFragment {
    /**
     * Broadcast name used both to listen for finished order searches and as the key for
     * mOrderSearchFinishedObserver.
     */
    private static final String ORDER_SEARCH_FINISHED = "ORDER_SEARCH_FINISHED";

    private DBCustomer mCustomer;
    private EditText mSearchEditText;
    /**
     * Written by checkKeyboard on every global layout and read by shouldLoadSearchResults.
     */
    private boolean mIsSoftwareKeyboardVisible;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    @Override public TextView getSearchTextView() {
        return this.mSearchEditText;
    }

    @Override
    protected AdapterView getAdapterView() {
        return this.listView;
    }

    /**
     * Treats the keyboard as visible when the window's visible frame is more than 100 dp shorter
     * than the root view. For example, at density 2.0 the threshold is 200 px: a 1920 px root with
     * a 1100 px visible frame differs by 820 px, so the flag is set. It returns early and leaves
     * the flag unchanged if the view is already gone.
     */
    private void checkKeyboard() {
        final View rootView = this.getView();
        if (rootView == null) {
            return;
        }

        Rect r = new Rect();
        rootView.getRootView().getWindowVisibleDisplayFrame(r);

        int screenHeight = rootView.getRootView().getHeight();
        this.mIsSoftwareKeyboardVisible = (screenHeight - (r.bottom - r.top)) > 100 * ICDevice.getScreenDensity();
    }

    @Override
    protected void observeBroadcasts(boolean shouldObserve) {
        // The same flag registers or unregisters all three receivers, so they stay paired with the
        // parent's own observers.
        super.observeBroadcasts(shouldObserve);

        BroadcastManager.observeBroadcast(shouldObserve, ORDER_SEARCH_FINISHED, this.mOrderSearchFinishedObserver);
        BroadcastManager.observeBroadcast(shouldObserve, "SYNC_DID_STOP", this.mSyncDidFinishObserver);
        BroadcastManager.observeBroadcasts(shouldObserve, this.mOrderDataDidChangeReceiver,
                "ORDER_DID_SAVE",
                "ORDER_DELETED",
                SyncableEntity.getDataDidChangeEventName(DBOrder.class),
                SyncableEntity.getDataDidChangeEventName(DBOrderItem.class));
    }

    public DBCustomer getCustomer() {
        return this.mCustomer;
    }

    public void setCustomer(DBCustomer customer) {
        // Before the fragment is attached the customer is only stored and is used by the next
        // query. Once attached, the search text is cleared and the list reloads for the new
        // customer.
        this.mCustomer = customer;
        if (this.getActivity() != null) {
            this.mSearchEditText.setText("");
            this.reloadData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_item_list, container, false);

        // The listener is kept in a field so onDestroyView can remove it.
        this.mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkKeyboard();
            }
        };
        rootView.getRootView().getViewTreeObserver().addOnGlobalLayoutListener(this.mGlobalLayoutListener);

        this.mSearchEditText = (EditText)rootView.findViewById(R.id.searchEditText);
        this.listView = (AbsListView)rootView.findViewById(R.id.orderItemListView);

        this.mSearchEditText.setSingleLine();
        this.mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.mSearchEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                receivedEditorAction(v, actionId, event);
                // Returning true consumes every editor action, including ones receivedEditorAction
                // ignores.
                return true;
            }
        });
        this.listView.setLongClickable(false);

        return rootView;
    }

    private void receivedEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
        // Done only hides the keyboard. A search reload happens only on the key-down of an Enter
        // key event, so the matching key-up does not run it a second time.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard();
        } else {
            if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                reloadSearchResults();
            }
        }
    }

    // Override methods of CursorFragment

    @Override
    protected Cursor searchCursorFromRequest(CursorFragment.CursorRequest request, String searchQuery) {
        final String searchString = this.getSafeSearchString(searchQuery);
        DBCustomer customer = this.getCustomer();
        String customerWhere = "";
        if (customer != null) {
            // The customer columns are read from DBOrderItem when the customer has a parent and
            // from DBOrder otherwise. The %3$s index fills in the table name, and each plain %s
            // takes the next ordinary argument. For a customer with mobileId 7 and id 42 this
            // gives " AND (DBOrder.customerMobileId = 7 OR DBOrder.customerId = 42)".
            String customerTableName = customer.hasParent() ? DBOrderItem.class.getSimpleName() : DBOrder.class.getSimpleName();
            customerWhere = String.format(" AND (%3$s.customerMobileId = %s OR %3$s.customerId = %s)",
                    String.valueOf(customer.mobileId),
                    String.valueOf(customer.id),
                    customerTableName);
        }
        final String orderByClause = " ORDER BY DBOrder.createdOn DESC";
        final boolean hasSearch = !TextUtils.isEmpty(searchString);
        // The join matches either the server id or the mobile id, so items of orders not yet
        // synced still join their order. The search clause matches order ids and SKUs by prefix
        // and names by substring: "12" matches order 1234, SKU "12-A" and an item named "Box 12".
        final String whereClause = hasSearch ?
                new StringBuilder("SELECT DBOrder.createdOn as orderCreatedDate, DBOrder.id, DBOrder.mobileId, DBOrderItem.* FROM DBOrder INNER JOIN DBOrderItem ON (DBOrder.id == DBOrderItem.orderId OR DBOrder.mobileId == DBOrderItem.orderMobileId) WHERE DBOrder.isDeleted = 0")
                    .append(" AND (DBOrderItem.orderId LIKE ? || '%' OR DBOrderItem.sku LIKE ? || '%' OR DBOrderItem.name LIKE '%' || ? || '%')")
                    .toString() :
                "SELECT DBOrder.createdOn as orderCreatedDate, DBOrder.id, DBOrder.mobileId, DBOrderItem.* FROM DBOrder INNER JOIN DBOrderItem ON (DBOrder.id == DBOrderItem.orderId OR DBOrder.mobileId == DBOrderItem.orderMobileId) WHERE DBOrder.isDeleted = 0";

        final String sql = whereClause + customerWhere + orderByClause;
        // The whether-to-filter decision uses the safe search string, while the three placeholders
        // are each bound to the raw searchQuery.
        final String[] selectionArgs = hasSearch ?
                new String[] { searchQuery, searchQuery, searchQuery } : null;

        return ActiveAndroid.getDatabase().rawQuery(sql, selectionArgs);
    }

    @Override
    protected String searchSelectionFromSearchString(String searchString) {
        // Returning null adds no selection, because the filtering is written into the raw SQL.
        return null;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated against listView with attach false, so the layout parameters come from the list
        // but the list adds the view itself.
        return LayoutInflater.from(context).inflate(R.layout.item_order_item_list, this.listView, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        TextView orderItemCreatedOn = (TextView) view.findViewById(R.id.order_item_created_on);
        TextView orderItemInfo = (TextView) view.findViewById(R.id.order_item_info);
        TextView orderItemQuantity = (TextView) view.findViewById(R.id.order_item_quantity);
        TextView orderItemTotal = (TextView) view.findViewById(R.id.order_item_total);
        Button buyAgainButton = (Button) view.findViewById(R.id.buyAgainButton);

        final String itemSKU = cursor.getString(cursor.getColumnIndex("sku"));
        final String itemName = cursor.getString(cursor.getColumnIndex("name"));
        final long orderId = cursor.getLong(cursor.getColumnIndex("orderId"));
        final long orderMobileId = cursor.getLong(cursor.getColumnIndex("orderMobileId"));
        final int itemQuantity = cursor.getInt(cursor.getColumnIndex("quantity"));
        final double itemTotal = cursor.getDouble(cursor.getColumnIndex("total"));
        // orderCreatedDate is the alias set in the query. It is read as epoch milliseconds for the
        // Date below.
        final long createdOn = cursor.getLong(cursor.getColumnIndex("orderCreatedDate"));

        final Date createdOnDate = new Date(createdOn);
        final String formattedDate = LocalizationManager.formatDate(createdOnDate, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE);
        final String formattedTime = LocalizationManager.formatDate(createdOnDate, DateUtils.FORMAT_SHOW_TIME);
        final String infoText = String.format("%s\nSku: %s", itemName.toUpperCase(), itemSKU);

        orderItemCreatedOn.setText(String.format("%s, %s   #%s", formattedDate, formattedTime,
                String.valueOf(orderId > 0 ? orderId : orderMobileId)));
        orderItemInfo.setText(infoText);
        orderItemQuantity.setText(String.valueOf(itemQuantity));
        orderItemTotal.setText(Money.formatCurrency(itemTotal));

        buyAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Search for DBProductService that contains the sku
                DBProductService productService = DBProductService.findBySku(itemSKU, null);
                // With no product for the SKU, the error is logged and toasted and nothing is
                // broadcast.
                if (productService == null) {
                    String message = LocalizationManager.getString(R.string.product_with_sku_not_found_format, itemSKU);
                    LogManager.log(message);
                    ICAlertDialog.toastError(message);
                    return;
                }

                IntentBuilder.activateModule(com.velmeren.Configuration.Module.getTypeForCompany(com.velmeren.Configuration.Module.Type.REGISTER))
                        .putUserInfo("productService", productService)
                        .broadcast();
            }
        });
    }

    @Override
    protected boolean shouldLoadSearchResults() {
        // Search results load only while the keyboard is detected visible.
        return this.mIsSoftwareKeyboardVisible;
    }

    @Override protected void onSearchQueryChanged(String searchQuery) {
        // The button state is refreshed first so it matches the new text. Empty text falls back to
        // the unfiltered list instead of running a search.
        this.invalidateRemoteSearchView();

        if (TextUtils.isEmpty(searchQuery)) {
            this.reloadData();
        } else {
            super.onSearchQueryChanged(searchQuery);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.invalidateRemoteSearchView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The adapter gives up its cursor while the fragment is paused, and the next load supplies
        // a new one.
        this.getCursorAdapter().changeCursor(null);
    }

    @Override
    public void onDestroyView() {
        View view = this.getView();
        if (view != null && this.mGlobalLayoutListener != null) {
            ViewTreeObserver observer = view.getViewTreeObserver();
            // Removing a listener from an observer that is no longer alive throws, so the removal
            // is skipped in that case. The field is still cleared.
            if (observer.isAlive()) {
                observer.removeGlobalOnLayoutListener(this.mGlobalLayoutListener);
            }
        }
        this.mGlobalLayoutListener = null;
        super.onDestroyView();
    }

    @Override
    public void reloadData() {
        super.reloadData();
        this.invalidateView();
    }

    @Override protected void invalidateView() {
        super.invalidateView();
        AdapterView adapterView = this.getAdapterView();
        if (adapterView == null) {
            return;
        }
        // While loading, the list is disabled and drawn at half opacity.
        boolean isLoading = this.getState() == State.Loading;

        adapterView.setEnabled(!isLoading);
        adapterView.setAlpha(isLoading ? 0.5f : 1.0f);
    }

    private void invalidateRemoteSearchView() {
        // The search button is enabled only at three or more characters: "ab" disables it, "abc"
        // enables it.
        boolean isSearchMinimumLengthError = this.getSearchTextView().getText().length() < 3;

        this.setSearchButtonEnabled(!isSearchMinimumLengthError);
    }

    @Override
    public void onSearchButtonPressed() {

    }

    // BroadcastReceivers

    private BroadcastReceiver mOrderDataDidChangeReceiver = new ICFragment.UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            // Any order save, deletion or change to order or item data reloads the list.
            reloadData();
        }
    };

    private BroadcastReceiver mOrderSearchFinishedObserver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state goes back to Default before results reload. An error sent with the intent
            // is logged and shown after the reload has been requested.
            setState(State.Default);
            reloadSearchResults();

            Exception error = (Exception) intent.getSerializableExtra("error");
            if (error != null) {
                LogManager.log("Error in the order items list: %s",
                        error.getMessage());
                setErrorMessage(error.getMessage());
            }
        }
    };

    private BroadcastReceiver mSyncDidFinishObserver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When sync stops, the state is reset and the list reloads so it picks up synced rows.
            setState(State.Default);
            reloadData();
        }
    };

    protected void reloadSearchResults() {
        // Empty text reloads the full list. Otherwise the current text is passed through
        // onSearchQueryChanged and the loading appearance is refreshed.
        boolean isEmptySearchQuery = this.getSearchTextView().getText().length() == 0;
        if (isEmptySearchQuery) {
            this.reloadData();
        } else {
            this.onSearchQueryChanged(this.getSearchText());
            this.invalidateView();
        }
    }

    @Override protected Cursor getDataCursor(String searchQuery) {
        DBCustomer customer = this.getCustomer();
        String customerWhere = "";
        if (customer != null) {
            // Unlike the search query, this filter always uses DBOrder's customer columns.
            customerWhere = String.format(" AND (DBOrder.customerMobileId = %s OR DBOrder.customerId = %s)",
                    String.valueOf(customer.mobileId),
                    String.valueOf(customer.id));
        }
        final String orderByClause = " ORDER BY DBOrder.createdOn DESC";
        final String whereClause = "SELECT DBOrder.createdOn as orderCreatedDate, DBOrder.id,  DBOrder.mobileId, DBOrder.customerMobileId, DBOrder.customerId, DBOrderItem.* FROM DBOrder INNER JOIN DBOrderItem ON (DBOrder.id == DBOrderItem.orderId OR DBOrder.mobileId == DBOrderItem.orderMobileId) WHERE DBOrder.isDeleted = 0";
        final String sql = whereClause + customerWhere + orderByClause;


        return ActiveAndroid.getDatabase().rawQuery(sql, null);
    }

    @Override protected CursorFragment.CursorRequest getCursorRequest() {
        // Returning null supplies no cursor request, since the rows come from getDataCursor and
        // searchCursorFromRequest.
        return null;
    }
}
