/*
 * Shows the register's product grid or list, filtered by category, free-text search and
 * caller-supplied SQL filters, and handles barcode-scanner input typed or scanned into the search
 * field. Text changes are debounced into onSearchQueryChanged, which leads to getDataCursor
 * building a SQL selection, while bindView fills each cell from the cursor row. Scanned codes go
 * through processScannerInput, which tries special barcode formats, marked-card prefixes, then a
 * local product lookup with an optional server search. A chosen product is reported through
 * EventListener.onProductServiceSelected. Broadcast receivers and a global layout listener keep
 * the data, cell size, keyboard state and visibility flag current, and delayed runnables on the
 * main handler keep the search field focused.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory.Items;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.AudioManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.ProductsSearchTask;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.MultipleMatchesFoundPopupFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.SmartShelves;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.ScannerSearchView;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.ImageLoadingManager;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.SearchableCursorFragment;
import com.pax.poslink.peripheries.POSLinkScanner;
import com.pax.poslink.peripheries.ProcessResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the form listener only for the sort-option segmented control; the other FormItem
 * callbacks are empty or just restore search focus.
 */
public class InventoryItemsFragment extends SearchableCursorFragment implements FormItem.EventListener {
    /**
     * Milliseconds used both to debounce search text changes and to delay refocusing the search
     * field.
     */
    private static final int FOCUS_DELAY = 300;

    /**
     * Receives each product the user picks, whether by tapping a cell, scanning a code or choosing
     * from the multiple-matches popup.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onProductServiceSelected(InventoryItemsFragment sender, DBProductService productService);
    }

    /**
     * Receives the trimmed scanned text when it starts with one of the configured marked-card
     * prefixes, instead of a product lookup.
     */
    public interface MarkedCardSearchTextEnteredEventListener {
        void onMarkedCardSearchTextEntered(String text);
    }

    /**
     * Narrows the inherited listener to this fragment's EventListener; the cast throws if a
     * listener of another type was set.
     */
    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /**
     * Bound to the main looper so the debounce and refocus runnables run on the UI thread whatever
     * thread posts them.
     */
    private Handler mDelayedHandler = new Handler(Looper.getMainLooper());

    /**
     * Null means no category filter; otherwise getDataCursor limits rows to products whose
     * categoryPath contains this id as a path segment.
     */
    private Integer mCategoryId;
    /**
     * When false the whole search container is hidden and focusOnSearch does nothing.
     */
    private boolean mShowSearch = true;
    /**
     * Toggled by the sort button; invalidateView forces it back to false whenever smart shelves
     * are disabled.
     */
    private boolean mSortOptionsShown;

    private Button mSortOptionsButton;
    private SegmentedControlFormItem mSortOptionsItem;
    private ViewGroup mSearchContainer;
    protected ClearableEditText mSearchEditText;

    /**
     * Extra SQL condition ANDed onto the barcode lookup in processScannerInput only.
     */
    private String mAdditionalScanFilter;
    /**
     * Extra SQL condition for browsing; getDataCursor uses it when there is no search text, and
     * also with search text when no search filter is set.
     */
    private String mAdditionalDisplayFilter;
    /**
     * Extra SQL condition that replaces the display filter while search text is present.
     */
    private String mAdditionalSearchFilter;

    /**
     * Marked-card matching runs only when this is true and mMarkedCardPrefixes is non-empty.
     */
    private boolean mMarkedCardSearchingEnabled;
    /**
     * Comma-separated prefixes, for example "AB,CD"; a scan of "CD123" matches the second one.
     */
    private String mMarkedCardPrefixes;
    private MarkedCardSearchTextEnteredEventListener mMarkedCardSearchTextEnteredEventListener;

    private Button mScannerButton;
    protected GridView mGridView;

    private boolean mShowImages;

    public void setMarkedCardSearchTextEnteredEventListener(MarkedCardSearchTextEnteredEventListener listener) {
        this.mMarkedCardSearchTextEnteredEventListener = listener;
    }

    public void enabledMarkedCardSearching(boolean enabledMarkedCardSearching, String markedCardPrefixes) {
        this.mMarkedCardSearchingEnabled = enabledMarkedCardSearching;
        this.mMarkedCardPrefixes = markedCardPrefixes;
    }

    public void setAdditionalScanFilter(String additionalScanFilter) {
        this.mAdditionalScanFilter = additionalScanFilter;
    }

    public void setAdditionalDisplayFilter(String additionalDisplayFilter) {
        this.mAdditionalDisplayFilter = additionalDisplayFilter;
    }

    public void setAdditionalSearchFilter(String additionalSearchFilter) {
        this.mAdditionalSearchFilter = additionalSearchFilter;
    }

    /**
     * Returns early for an equal id or two nulls, so setting the same category twice keeps the
     * current search text and data.
     */
    public void setCategoryId(Integer categoryId) {
        if ((mCategoryId != null && mCategoryId.equals(categoryId)) || (mCategoryId == null && categoryId == null)) {
            // No need to reload the data
            return;
        }

        this.mCategoryId = categoryId;
        // Before onCreateView there is no search field, so only the id is stored and later loads
        // use it.
        if (this.mSearchEditText == null) {
            return; // the view loads this category's items when it is created
        }

        // Clearing the search text also runs the text watcher, which schedules a debounced search
        // refresh after reloadData.
        this.mSearchEditText.getText().clear();
        this.reloadData();
    }

    /**
     * Adds three receivers to the inherited ones: product data changes reload the rows, the
     * layout-changed event resizes cells, and company changes recompute image visibility and
     * reload.
     */
    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBProductService.class), mProductServicesChangedReceiver);
        BroadcastManager.observeBroadcast(observe, "APP_ITEMS_LAYOUT_CHANGED", mItemsLayoutSettingsChangedReceiver);
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBCompany.class), mCompanyChangedReceiver);
    }

    /**
     * Safe to call before the view exists; it does nothing until mGridView is set.
     */
    public void setupInventoryItemSize() {
        if (mGridView != null) {
            // Cell width comes from the current SmartShelves item size, so calling this again
            // after that setting changes resizes the columns.
            int itemSize = getResources().getDimensionPixelSize(SmartShelves.getItemSize().getSize());
            mGridView.setColumnWidth(itemSize);
            // Setting the adapter again makes the grid inflate fresh cells through createItemView,
            // which reads the new item size.
            mGridView.setAdapter(getCursorAdapter());
        }
    }

    private boolean mIsFragmentVisible;

    /**
     * Shows focus both through real focus and the activated state, so the field's look follows the
     * focus state.
     */
    public void focusOnSearch(final boolean focus) {
        // No-op before the view exists, after detaching from the activity, or when the search
        // container is hidden.
        if (mSearchEditText == null || getActivity() == null || !mShowSearch) {
            return;
        }

        // Posted through the activity so it can be called from broadcast or network callbacks off
        // the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (focus) {
                    mSearchEditText.requestFocus();
                    mSearchEditText.setActivated(true);
                }
                else {
                    mSearchEditText.clearFocus();
                    mSearchEditText.setActivated(false);
                }
            }
        });
    }

    /**
     * Each call posts a new runnable without removing earlier ones, so several quick calls each
     * request focus once.
     */
    private void focusOnSearchWithDelay() {
        mDelayedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                focusOnSearch(true);
            }
        }, FOCUS_DELAY);
    }

    /**
     * The data is rebuilt on every resume because onPause drops the adapter's cursor.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Focus is requested after the delay, giving the resumed layout time to settle.
        focusOnSearchWithDelay();
        reloadData();
    }

    /**
     * Dropping focus first ends the activated state before the fragment leaves the screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        focusOnSearch(false);

        // Release the cursor while the fragment is paused
        this.getCursorAdapter().changeCursor(null);
    }

    /**
     * Wires the search field, scanner button, sort controls and grid, then registers a global
     * layout listener that onDestroyView removes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inventory_items, container, false);

        mGridView = (GridView) view.findViewById(R.id.inventoryItemsGrid);
        // Must run before setupInventoryItemSize, because that call sets the adapter and the cells
        // read mShowImages when they are created.
        this.setupItemsImagesVisibility();
        setupInventoryItemSize();

        mSearchEditText = (ClearableEditText) view.findViewById(R.id.searchEditText);
        mScannerButton = (Button) view.findViewById(R.id.scanner_button);
        mSortOptionsButton = (Button) view.findViewById(R.id.sort_options_button);
        mSortOptionsItem = (SegmentedControlFormItem) view.findViewById(R.id.sort_options_item);
        mSearchContainer = (ViewGroup) view.findViewById(R.id.search_container);

        mSearchEditText.setShowClearIconWhenNotInFocus(true);
        mSearchEditText.setSingleLine();
        mSearchEditText.setImeActionLabel(LocalizationManager.getString(R.string.close_keyboard), EditorInfo.IME_ACTION_DONE);

        // Every editor action is consumed by returning true; receivedEditorAction tells the Done
        // key apart from scanner Enter.
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The current text is passed as the scanned value, so a scanner that types into
                // the field and ends with Enter has its whole code processed.
                InventoryItemsFragment.this.receivedEditorAction(v.getText().toString(), actionId, event);
                return true;
            }
        });

        // Clearing through the clear icon reloads immediately rather than waiting for the
        // debounced refresh.
        mSearchEditText.setListener(new ClearableEditText.Listener() {
            @Override
            public void didClearText() {
                InventoryItemsFragment.this.reloadData();
            }
        });

        // Only afterTextChanged is used; the other two callbacks are required by the interface.
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing the pending runnable before reposting turns each keystroke into a
                // restart, so the query runs once, 300 ms after the last change; typing "cola"
                // quickly causes one search, not four.
                mDelayedHandler.removeCallbacks(mSearchResultsRefreshRunnable);
                mDelayedHandler.postDelayed(mSearchResultsRefreshRunnable, FOCUS_DELAY);
            }
        });

        // Keeps the field focused while the fragment is on screen, so scans typed as key input
        // land in it.
        mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Refocus is skipped when the fragment is not visible, so another visible screen
                // can hold focus.
                if (!hasFocus && mIsFragmentVisible) {
                    mDelayedHandler.removeCallbacks(mSearchFieldFocusRunnable);
                    mDelayedHandler.postDelayed(mSearchFieldFocusRunnable, FOCUS_DELAY);
                }
            }
        });

        // Only shown on PAX smart terminals; it opens the scanner and feeds every read code into
        // processScannerInput with server search allowed.
        mScannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null scanner means no scanner is available, and the tap is ignored.
                final POSLinkScanner posLinkScanner = POSLinkScanner.getPOSLinkScanner(getActivity(), "REAR");
                if (null == posLinkScanner) {
                    return;
                }
                ProcessResult result = posLinkScanner.open();
                // Any result code other than the one compared here stops the scan and shows the
                // scanner's message.
                if (!result.getCode().equals("000000")) {
                    ICAlertDialog.toastError(result.getMessage());
                    return;
                }

                // onRead can fire for each code read before onFinish closes the scanner.
                posLinkScanner.start(new POSLinkScanner.ScannerListener() {
                    @Override
                    public void onRead(String info) {
                        processScannerInput(info, true);
                    }

                    @Override
                    public void onFinish() {
                        posLinkScanner.close();
                    }
                });
            }
        });

        // On other devices the button is GONE, so it takes no room in the layout.
        mScannerButton.setVisibility(ICDevice.isPaxSmartPosTerminal() ? View.VISIBLE : View.GONE);

        mGridView.setOnItemClickListener(mOnItemClickListener);
        mSortOptionsButton.setOnClickListener(mSortOptionsButtonClickListener);

        // The control offers every SortOption value and starts from the persisted choice; changes
        // come back through onFormItemValueChanged.
        mSortOptionsItem.setOptionsModels(Arrays.asList(SmartShelves.SortOption.values()));
        mSortOptionsItem.setValue(SmartShelves.getSortOption());
        mSortOptionsItem.setListener(this);

        // Runs on every layout pass of the root view, which is where the window shrinks when the
        // soft keyboard opens.
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Updates mIsSoftwareKeyboardVisible, which receivedEditorAction and
                // shouldLoadSearchResults both read.
                checkKeyboard();
                Rect mainScreenSize = new Rect();
                // getGlobalVisibleRect is false when no part of the view is on screen, and that
                // gates the refocus logic.
                mIsFragmentVisible = view.getGlobalVisibleRect(mainScreenSize);
            }
        };
        // Registered on the root view's observer; onDestroyView removes it from the same observer.
        view.getRootView().getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        return view;
    }

    /**
     * The debounced search step: it reads the field, updates the hardware-input flag and passes
     * the text to the search.
     */
    private Runnable mSearchResultsRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            String val = mSearchEditText != null ? mSearchEditText.getText().toString() : "";
            // Any non-empty text counts as keyboard or scanner input, so shouldLoadSearchResults
            // allows a search even with the soft keyboard hidden; an empty field with the keyboard
            // closed does not.
            mIsHardwareKeyboardInput = !TextUtils.isEmpty(val);
            onSearchQueryChanged(val);
        }
    };

    /**
     * Clears the grid selection before the new query so the old selected position is not kept for
     * different rows.
     */
    @Override
    protected void onSearchQueryChanged(String query) {
        AdapterView adapterView = getAdapterView();
        if (adapterView != null) {
            adapterView.setSelection(-1);
        }
        super.onSearchQueryChanged(query);
    }

    /**
     * Must be called again when the company or view mode changes, since cells only read the flag
     * when created or bound.
     */
    public void setupItemsImagesVisibility() {
        DBCompany currentCompany = DBCompany.currentCompany();
        // && binds before ||, so images show when the current company enables them, or always in
        // list view even without a company.
        this.mShowImages = currentCompany != null && currentCompany.showCategoryAndProductImagesOnRegister || SmartShelves.getViewMode() == SmartShelves.ViewMode.List;
    }

    /**
     * Applies the current visibility settings as soon as the view exists, since setters called
     * earlier could not.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    /**
     * Held so the exact listener instance can be removed in onDestroyView.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    /**
     * Removes the layout listener before the view is torn down, so it no longer runs against a
     * destroyed view.
     */
    @Override
    public void onDestroyView() {
        View view = getView();
        if (view != null && mGlobalLayoutListener != null) {
            view.getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        }
        mGlobalLayoutListener = null;
        super.onDestroyView();
    }

    /**
     * Recomputes every visibility from mSortOptionsShown, mShowSearch and the SmartShelves and
     * app-config settings; it returns early until the view exists.
     */
    public void invalidateView() {
        if (getView() == null) {
            return;
        }

        // Resetting the flag means the sort options start hidden again after shelves are turned
        // back on.
        if (!SmartShelves.isEnabled()) {
            mSortOptionsShown = false;
        }

        boolean shelvesEnabled = SmartShelves.isEnabled();
        boolean showSortOptions = mSortOptionsShown && shelvesEnabled;
        // Self-checkout hides the sort button even when shelves are enabled.
        boolean selfCheckout = Settings.isAppConfig("selfCheckout") ? true : false;

        mGridView.setVisibility(shelvesEnabled ? View.VISIBLE : View.GONE);
        mGridView.setNumColumns(SmartShelves.getViewMode() == SmartShelves.ViewMode.Grid ? GridView.AUTO_FIT : 1);

        // INVISIBLE rather than GONE keeps the field's space, so the sort control can take its
        // place without the layout shifting.
        mSearchEditText.setVisibility(showSortOptions ? View.INVISIBLE : View.VISIBLE);
        mSortOptionsItem.setHidden(!showSortOptions);

        // Without shelves there is no grid to sort, so the button is removed.
        mSortOptionsButton.setVisibility(shelvesEnabled && !selfCheckout ? View.VISIBLE : View.GONE);

        mSearchContainer.setVisibility(mShowSearch ? View.VISIBLE : View.GONE);
    }

    /**
     * The Done key only hides the keyboard; Enter with the soft keyboard closed is treated as the
     * end of a scanned code.
     */
    private void receivedEditorAction(String searchString, int actionId, KeyEvent keyEvent) {
        // Done is the IME action set in onCreateView with the close-keyboard label.
        if (actionId == EditorInfo.IME_ACTION_DONE) {// done
            hideKeyboard();
        } else {
            // scanner input
            if ((keyEvent != null) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                    && !mIsSoftwareKeyboardVisible) {
                // Server search is allowed for typed scans; refocusing readies the field for the
                // next scan.
                processScannerInput(searchString, true);
                focusOnSearch(true);
            }
        }
    }

    /**
     * Set by checkKeyboard on each layout pass.
     */
    private boolean mIsSoftwareKeyboardVisible;
    /**
     * Set by the debounced search runnable whenever the field holds text.
     */
    private boolean mIsHardwareKeyboardInput;

    /**
     * With the keyboard closed and the field empty this is false, so an empty field with no typing
     * does not count as a search.
     */
    @Override
    protected boolean shouldLoadSearchResults() {
        // Either condition alone is enough to load search results.
        return mIsSoftwareKeyboardVisible || mIsHardwareKeyboardInput;
    }

    /**
     * Infers the soft keyboard from how much the visible window frame is shorter than the root
     * view.
     */
    private void checkKeyboard() {
        View view = getView();
        if (view == null) {
            return;
        }

        Rect r = new Rect();
        view.getRootView().getWindowVisibleDisplayFrame(r);
        int screenHeight = view.getRootView().getHeight();
        // For example, a root height of 1920 px with a visible frame from 0 to 1100 gives a
        // difference of 820 px.
        int heightDifference = screenHeight - (r.bottom - r.top);
        float mKeyboardOpenThreshold = ICDevice.getScreenDensity() * 100; // assume that keyboard is open if screen height is reduced by at least 100dp

        // With density 2.0 the threshold is 200 px, so a difference of 820 px marks the keyboard
        // visible, while a 50 px status-bar gap does not.
        mIsSoftwareKeyboardVisible = heightDifference > mKeyboardOpenThreshold;
    }

    /**
     * Tries, in order, marketing barcodes, customer QR codes, marked-card prefixes, then a product
     * lookup; the first match consumes the input. remoteSearchEnabled is false on the retry after
     * a server search, so no second prompt is shown.
     */
    private void processScannerInput(String searchValue, boolean remoteSearchEnabled) {

        // Sanitize incoming scanner input by trimming empty spaces.
        searchValue = searchValue.trim();
        // Input that is only whitespace is ignored, leaving the search field as it is.
        int searchValueLength = searchValue.length();
        if (searchValueLength == 0) {
            return;
        }

        // A marketing or customer code is handled by ScannerSearchView when the parse returns
        // true; only the search field is cleared here.
        if (ScannerSearchView.parseMarketingCampaignBarcode(searchValue)) {
            mSearchEditText.setText("");
            // no further action taken
            return;
        }

        if (ScannerSearchView.parseCustomerQrCode(searchValue)) {
            mSearchEditText.setText("");
            return;
        }

        // Marked-card matching runs before the product lookup, so a code that begins with a prefix
        // never reaches the product search.
        if (this.mMarkedCardSearchingEnabled && !TextUtils.isEmpty(this.mMarkedCardPrefixes)) {
            boolean isMarkedCardScanned = false;
            // Each prefix is tested with startsWith and the first match ends the loop; prefixes
            // keep any spaces around the commas.
            String[] prefixes = this.mMarkedCardPrefixes.split(",");
            for (String prefix : prefixes) {
                if (searchValue.startsWith(prefix)) {
                    isMarkedCardScanned = true;
                    break;
                }
            }

            if (isMarkedCardScanned) {
                mSearchEditText.setText("");
                if (mMarkedCardSearchTextEnteredEventListener != null) {
                    mMarkedCardSearchTextEnteredEventListener.onMarkedCardSearchTextEntered(searchValue);
                }
                return;
            }
        }

        // The scanned text may carry a price; the first element is the code used for lookup, the
        // second a price or null.
        Pair<String, Double> result = ScannerSearchView.parseSearchString(searchValue);
        final String scanCode = result.first;
        final String scannedValue = searchValue;

        Double predefinedPrice = result.second;

        // The third argument wraps the code in commas and wildcards, for example "%,123,%".
        String[] selectionArgs = {scanCode, scanCode, String.format("%%,%s,%%", scanCode)};
        // Matches the code exactly against sku or productCode, or as a whole entry in the
        // comma-separated tags: tags "a,123" become ",a,123," and match "%,123,%", but "1234" does
        // not.
        String selection = "(sku = ?" + " OR " + "productCode = ?" + " OR (',' || tags || ',') LIKE ?)";
        // The extra scan filter is appended as raw SQL after the bracketed condition.
        if (!TextUtils.isEmpty(this.mAdditionalScanFilter)) {
            selection = String.format("%s AND %s", selection, this.mAdditionalScanFilter);
        }
        // Null and an empty list both count as not found below.
        List<DBProductService.SearchItem> searchResult = DBProductService.searchProductsWithCombinations(selection, selectionArgs);

        // Exactly one match adds that product; zero or several matches play the error sound and
        // show a dialog or the picker.
        boolean productIsNotFound = searchResult == null || searchResult.size() == 0;

        // Together with the non-empty check, size <= 1 means exactly one match.
        if (!productIsNotFound && searchResult.size() <= 1) {
            DBProductService productService = DBProductService.createFromSearchItem(searchResult.get(0));

            // A NaN price is ignored as well as null, so the product keeps its normal price.
            if (predefinedPrice != null && !predefinedPrice.isNaN()) {
                // use the price parsed from the scanned code
                productService.predefinedPrice = predefinedPrice;
            }

            // Clears the search and refocuses only when a listener is set.
            addProductToOrder(productService);
        }
        else {
            // Play barcode scan error sound
            AudioManager.scanError();

            // Server search is offered only when nothing matched, this is not already the retry,
            // and ProductsSearchTask says the code needs it; several local matches always go to
            // the picker.
            if (productIsNotFound && remoteSearchEnabled && ProductsSearchTask.isRemoteSearchNeeded(scanCode)) {
                String header = String.format("Item with code '%s' not found", scanCode);
                String message = LocalizationManager.getString(R.string.register_inventory_remote_search_confirm);

                ICAlertDialog.confirm(header,
                        message,
                        R.string.search_on_server,
                        R.string.app_general_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ICProgressDialog.show(R.string.please_wait, R.string.register_inventory_remote_searching);

                                // On completion the data is reloaded and the original untrimmed
                                // value is processed again with server search off, so a product
                                // found on the server is added and a still missing one shows the
                                // not-found dialog.
                                new ProductsSearchTask(scanCode, new ProductsSearchTask.ProductsSearchCompletionListener() {
                                    @Override
                                    public void onProductsSearchCompleted(boolean success, String errorMessage) {
                                        InventoryItemsFragment.this.reloadData();
                                        InventoryItemsFragment.this.getCursorAdapter().notifyDataSetChanged();
                                        ICProgressDialog.dismiss();

                                        // Reprocessing uses scannedValue, not scanCode, so any
                                        // price embedded in the scan is parsed again.
                                        processScannerInput(scannedValue, false);

                                        focusOnSearch(true);

                                        if (!success) {
                                            ICAlertDialog.toastError(errorMessage);
                                        }
                                    }
                                }).execute();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSearchEditText.getText().clear();
                                focusOnSearch(true);
                            }
                        });
            }
            else {
                // Reached for a not-found code without server search, or for several matches.
                getCursorAdapter().notifyDataSetChanged();

                // Shaking the field marks a failed scan; several matches do not shake.
                if (productIsNotFound) {
                    mSearchEditText.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
                }

                // Same test as productIsNotFound; the not-found dialog clears and refocuses the
                // field when dismissed.
                if (searchResult == null || searchResult.size() == 0) {
                    // Product not found
                    AlertDialog errorDialog = ICAlertDialog.error(String.format("Item with code '%s' not found", scanCode));
                    errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mSearchEditText.getText().clear();
                            focusOnSearch(true);
                        }
                    });
                } else {
                    // Several matches are listed for the user; a choice goes through
                    // addProductToOrder just like a single match.
                    MultipleMatchesFoundPopupFragment popupFragment = new MultipleMatchesFoundPopupFragment();
                    popupFragment.setMessage(String.format("'%s'", scanCode));
                    popupFragment.setItems(searchResult);
                    popupFragment.setListener(new MultipleMatchesFoundPopupFragment.EventListener() {
                        @Override
                        public void onProductServiceSelected(DBProductService productService) {
                            addProductToOrder(productService);
                        }
                    });
                    // Shown through the fragment manager with the tag "ProductPicker".
                    popupFragment.show(getFragmentManager(), "ProductPicker");
                }
            }
        }
    }

    /**
     * Reports a product from a scan and resets the field for the next code; grid taps call the
     * listener directly and keep the search text.
     */
    private void addProductToOrder(DBProductService productService) {
        if (getListener() == null) {
            return; // No one is listening to us, ignore
        }

        // The listener gets the product before the field is cleared, so its handling happens while
        // the old search is still shown.
        getListener().onProductServiceSelected(InventoryItemsFragment.this, productService);

        // Clearing fires the text watcher, so the list returns to the unfiltered rows after the
        // debounce.
        mSearchEditText.getText().clear();
        focusOnSearchWithDelay();
    }

    /**
     * Product changes can come off the UI thread, so the reload is posted to the activity.
     */
    private final BroadcastReceiver mProductServicesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    InventoryItemsFragment.this.reloadData();
                    getCursorAdapter().notifyDataSetChanged();

                    // Focus is taken back only when the fragment is on screen.
                    if (mIsFragmentVisible) {
                        focusOnSearch(true);
                    }
                }
            });
        }
    };

    /**
     * Posted after the search field loses focus; it checks again, since focus may have returned
     * during the delay.
     */
    private Runnable mSearchFieldFocusRunnable = new Runnable() {
        @Override
        public void run() {
            // If another view still has focus when the fragment is visible, focus is pulled back
            // to the search field.
            if (!mSearchEditText.hasFocus() && mIsFragmentVisible) {
                focusOnSearch(true);
            }
        }
    };

    /**
     * Rebuilds a product from the tapped cursor row and reports it; nothing happens without a
     * listener.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (InventoryItemsFragment.this.getListener() == null) {
                return; // No one is listening to us, ignore
            }

            // The adapter returns its cursor moved to the tapped position, so the mapping reads
            // that row.
            Cursor productCursor = (Cursor) adapterView.getItemAtPosition(position);
            DBProductService.SearchItem searchItem = new DBProductService.SearchItem();
            // The same SearchItem mapping used for scan results, so taps and scans give the same
            // product shape.
            DBProductService productService = DBProductService.createFromSearchItem(searchItem.mapFromCursor(productCursor));

            InventoryItemsFragment.this.getListener().onProductServiceSelected(InventoryItemsFragment.this, productService);
        }
    };

    /**
     * Switches between the search field and the sort options; invalidateView applies the change.
     */
    private View.OnClickListener mSortOptionsButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mSortOptionsShown = !mSortOptionsShown;
            invalidateView();
        }
    };

    /**
     * Image visibility depends on the company setting, so it is recomputed before reloading.
     */
    private BroadcastReceiver mCompanyChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupItemsImagesVisibility();
            reloadData();
        }
    };

    /**
     * Only cell size changes here; createItemView applies it through the adapter reset in
     * setupInventoryItemSize.
     */
    private BroadcastReceiver mItemsLayoutSettingsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupInventoryItemSize();
        }
    };

    /**
     * No CursorRequest is given; this class builds its query itself in getDataCursor.
     */
    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        return null;
    }

    /**
     * Joins every condition with AND; for example, search text "cola" with only a display filter
     * "x = 1" and category 5 gives "quickCheckout = 1 AND x = 1 AND <search> AND categoryPath LIKE
     * '%/5/%'".
     */
    @Override
    protected Cursor getDataCursor(String searchString) {
        ArrayList<String> selectionList = new ArrayList<>();

        // Only quick-checkout products are ever listed.
        selectionList.add("quickCheckout = 1");

        // The search filter is preferred when there is search text; if it is empty, the display
        // filter is used instead so browsing rules still hold.
        if (!TextUtils.isEmpty(searchString)) {
            if (!TextUtils.isEmpty(this.mAdditionalSearchFilter)) {
                selectionList.add(this.mAdditionalSearchFilter);
            } else if (!TextUtils.isEmpty(this.mAdditionalDisplayFilter)) {
                selectionList.add(this.mAdditionalDisplayFilter);
            }
        } else if (!TextUtils.isEmpty(this.mAdditionalDisplayFilter)) {
            selectionList.add(this.mAdditionalDisplayFilter);
        }

        // The search string is appended as-is, so it must already be a SQL condition of the form
        // searchSelectionFromSearchString builds.
        if (!TextUtils.isEmpty(searchString)) {
            selectionList.add(searchString);
        }

        // Slashes on both sides match a whole path segment: id 5 matches "/2/5/" but not "/15/".
        if (mCategoryId != null) {
            String selection = String.format("categoryPath LIKE '%%/%s/%%'", String.valueOf(mCategoryId));
            selectionList.add(selection);
        }

        // Gift cards are hidden when the company has gift-card processing off; with no current
        // company no such filter is added.
        DBCompany company = DBCompany.currentCompany();
        if (company != null && !company.isGiftCardProcessingEnabled()) {
            selectionList.add("isGiftCard = 0");
        }

        // The delegate returns each string unchanged, so the join just puts " AND " between the
        // conditions.
        String selection = ListHelper.join(selectionList, " AND ", new ListHelper.ItemDelegate<String, Object>() {
            @Override
            public Object getItem(String element) {
                return element;
            }
        });

        // Rows are ordered by the persisted sort option, which onFormItemValueChanged updates.
        return DBProductService.getSearchProductsCursor(selection, SmartShelves.getSortOption().orderBy);
    }

    @Override
    public TextView getSearchTextView() {
        return mSearchEditText;
    }

    @Override
    protected AdapterView getAdapterView() {
        return mGridView;
    }

    /**
     * Returns null for empty text; otherwise a condition matching the text anywhere in name,
     * keywords or tags, or as the start of sku or productCode.
     */
    @Override
    protected String searchSelectionFromSearchString(String searchString) {
        if (TextUtils.isEmpty(searchString)) {
            return null;
        }

        // Escape quotes so the text stays inside the SQL string literals
        String escapedSearchString = searchString.replace("'", "''");
        // For "Joe's" the name part becomes name LIKE '%Joe''s%' and the sku part sku LIKE
        // 'Joe''s%'.
        return String.format("(%s LIKE %s OR %s LIKE %s OR %s LIKE %s OR %s LIKE %s OR %s LIKE %s)",
                "name",
                "'%" + escapedSearchString + "%'",
                "keywords",
                "'%" + escapedSearchString + "%'",
                "tags",
                "'%" + escapedSearchString + "%'",
                "sku",
                "'" + escapedSearchString + "%'",
                "productCode",
                "'" + escapedSearchString + "%'");
    }

    /**
     * Picks a grid or list layout from the current view mode and, in grid mode, sizes the cell
     * from the SmartShelves item size.
     */
    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        boolean isGridMode = SmartShelves.getViewMode() == SmartShelves.ViewMode.Grid;

        int inventoryItemResId = isGridMode ? R.layout.item_inventory_product_grid : R.layout.item_inventory_product_list;
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(inventoryItemResId, parent, false);

        // List cells keep their layout's own size.
        if (isGridMode) {
            int itemSize = getResources().getDimensionPixelSize(SmartShelves.getItemSize().getSize());

            // With images, only the image border is made square; the cell around it grows to fit
            // the title.
            if (mShowImages) {
                View categoryImageBorder = v.findViewById(R.id.categoryImageBorder);
                ViewGroup.LayoutParams viewLayout = categoryImageBorder.getLayoutParams();
                viewLayout.width = itemSize;
                viewLayout.height = itemSize;
                categoryImageBorder.setLayoutParams(viewLayout);
            } else {
                // Without images the cell is as wide as the item size, but its height is capped at
                // the Medium size; an item size larger than Medium gives a cell wider than it is
                // tall.
                ViewGroup.LayoutParams viewLayout = v.getLayoutParams();
                viewLayout.width = itemSize;
                viewLayout.height = Math.min(itemSize, getResources().getDimensionPixelSize(SmartShelves.GridItemSize.Medium.getSize()));
                v.setLayoutParams(viewLayout);
            }
        }

        // The holder is stored in the tag so bindView can reuse the looked-up child views.
        v.setTag(new ViewHolder(v));

        return v;
    }

    /**
     * Reads one product from the cursor and fills the holder, choosing between image mode and a
     * text-only tile.
     */
    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        DBProductService product = new DBProductService();
        // Looked up before loading so the category color can be used when the product has none of
        // its own.
        int buttonColorIdx = cursor.getColumnIndex("categoryButtonColor");
        product.loadFromCursor(cursor);

        if (mShowImages) {
            holder.mTitleTextView.setText(product.name);

            // Clearing the URL first stops a recycled cell from showing the previous product's
            // image.
            holder.mImageView.setImageUrl(null, null);

            if (product.imageUrl != null) {
                ImageLoader imageLoader = ImageLoadingManager.getImageLoader();
                holder.mImageView.setImageUrl(product.imageUrl, imageLoader);
                holder.mImageView.setVisibility(View.VISIBLE);
                holder.mImageOverlayText.setText(null);
            }
            else {
                holder.mImageView.setVisibility(View.GONE);
                holder.mImageOverlayText.setText(DBProductService.placeholderFromName(product.name));
            }
        }
        else {
            holder.mImageView.setVisibility(View.GONE);

            // Text-only tiles use a smaller font at the Small item size and a larger one at the
            // other sizes.
            int textSizeDimensionRes = SmartShelves.getItemSize() == SmartShelves.GridItemSize.Small ? R.dimen.fixed_medium_font_size : R.dimen.fixed_medium_font_size_2;
            holder.mImageOverlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(textSizeDimensionRes));

            holder.mImageOverlayText.setText(product.name);
        }

        // The sale badge follows isActiveSale on every bind, so recycled cells do not keep an old
        // badge.
        holder.mSaleLabelTextView.setVisibility(product.isActiveSale() ? View.VISIBLE : View.GONE);

        holder.mTitleTextView.setVisibility(mShowImages ? View.VISIBLE : View.GONE);

        if (holder.mDescriptionTextView != null) {
            holder.mDescriptionTextView.setText(product.getDetailedDescription());
        }

        if (holder.mPriceTextView != null) {
            holder.mPriceTextView.setText(Money.formatCurrency(product.getPrice().doubleValue()));
        }

        // A color is used only for tiles without an image; cells showing an image stay uncolored.
        Integer buttonColor = null;
        // Null or -1 from the product falls back to the category color column, when that column is
        // not null.
        if (!mShowImages || product.imageUrl == null) {
            buttonColor = product.buttonColor;
            if (buttonColor == null || buttonColor == -1) {
                if(!cursor.isNull(buttonColorIdx)) {
                    buttonColor = cursor.getInt(buttonColorIdx);
                }
            }
        }

        // -1 is treated as no color, the same as null, and removes the background.
        if ((buttonColor != null) && (buttonColor != -1)) {
            // Apply a fixed alpha of 0xB3 to the color
            String colorHexCode = String.format("#%06X", 0xFFFFFF & buttonColor);

            // For a color 0x12AB34 the hex string is "#12AB34", which becomes "#B312AB34".
            int backgroundColor = Color.parseColor(colorHexCode.replace("#", "#B3"));
            holder.mCategoryColorView.setBackgroundColor(backgroundColor);
        } else {
            // Clearing the background matters for recycled cells that were colored before.
            holder.mCategoryColorView.setBackground(null);
        }
    }

    /**
     * Child views of a cell; the description and price views can be null in layouts without them,
     * which bindView checks before use.
     */
    public static class ViewHolder {
        public final View mView;
        public final NetworkImageView mImageView;
        public final TextView mTitleTextView;
        public final TextView mSaleLabelTextView;
        public final TextView mImageOverlayText;
        public final TextView mDescriptionTextView;
        public final TextView mPriceTextView;
        public final View mCategoryColorView;

        public ViewHolder(View view) {
            mView = view;
            mImageView = (NetworkImageView) view.findViewById(R.id.itemImageView);
            mTitleTextView = (TextView) view.findViewById(R.id.titleTextView);
            mSaleLabelTextView = (TextView) view.findViewById(R.id.saleLabelTextView);
            mImageOverlayText = (TextView) view.findViewById(R.id.imageTextOverlay);
            mDescriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);
            mPriceTextView = (TextView) view.findViewById(R.id.priceTextView);
            mCategoryColorView = view.findViewById(R.id.categoryColorView);
        }
    }

    @Override
    public void onFormItemStartEditing(FormItem formItem) {
        // Not used
    }

    @Override
    public void onFormItemEndEditing(FormItem formItem) {
        // Not used
    }

    /**
     * Only the sort control reports here; the new option is saved and the rows are reloaded in
     * that order.
     */
    @Override
    public void onFormItemValueChanged(FormItem formItem, Object newValue) {
        if (formItem == mSortOptionsItem) {
            SmartShelves.setSortOption((SmartShelves.SortOption) newValue);
            reloadData();
        }
    }

    /**
     * When the sort control is hidden, focus goes back to the search field.
     */
    @Override
    public void onFormItemVisibilityChanged(FormItem formItem, boolean visible) {
        if (!visible) {
            focusOnSearch(true);
        }
    }

    /**
     * Clears the search and reloads the rows; before the view exists it does nothing.
     */
    public void resetToInitialState() {
        if (mSearchEditText != null) {
            mSearchEditText.setText("");
            reloadData();
        }
    }

    /**
     * Before the view exists invalidateView returns early, and onViewCreated applies the stored
     * value later.
     */
    public void setShowSearch(boolean show) {
        mShowSearch = show;
        invalidateView();
    }
}
