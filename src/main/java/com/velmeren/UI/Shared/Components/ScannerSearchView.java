/*
 * Search field with a button that turns typed or scanned input into an action on the current
 * order. Input goes through processSearchInput, which first tries marketing-campaign barcodes and
 * then customer QR codes, each broadcast to the register module. Otherwise it strips any embedded
 * price with parseSearchString and queries products or menu products. A single strict match is
 * broadcast straight to the order as SCANNED_PRODUCT_ADD_TO_ORDER_REQUEST; other matches open a
 * SearchResultsPopupFragment, and none triggers a shake, an error sound and an alert. After an add
 * or a dismissal the field is cleared and focus returns to it for the next entry.
 */
package com.velmeren.UI.Shared.Components;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.DB.SearchResultItem;
import com.velmeren.Helpers.AudioManager;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.List;

public class ScannerSearchView extends RelativeLayout {
    /**
     * Digit layouts read by parseSearchString, where C marks item-code digits, V one verification
     * digit that is skipped, and P price digits in cents. Only the counts of C and P and whether V
     * appears are used; the other letters just pad the length.
     */
    public static final String DEFAULT_EAN_13_PATTERN = "02CCCCVPPPPPZ";
    public static final String DEFAULT_UPC_A_PATTERN = "2CCCCCVPPPPZ";

    /**
     * Both markers must wrap a scanned value for parseCustomerQrCode to treat it as a customer QR
     * code.
     */
    public static final String CUSTOMER_QR_CODE_START = "FP^";
    public static final String CUSTOMER_QR_CODE_END = "^FP";

    /**
     * Action and extra keys of the broadcast sent by addProductToOrder; the menu item id and price
     * extras are added only when present.
     */
    public static final String SCANNED_PRODUCT_ADD_TO_ORDER_REQUEST = "SCANNED_PRODUCT_ADD_TO_ORDER_REQUEST";
    public static final String SCANNED_PRODUCT_ITEM_ID = "SCANNED_PRODUCT_ITEM_ID";
    public static final String SCANNED_PRODUCT_MENU_ITEM_ID = "SCANNED_PRODUCT_MENU_ITEM_ID";
    public static final String SCANNED_PRODUCT_ITEM_PRICE = "SCANNED_PRODUCT_ITEM_PRICE";

    private ClearableEditText mSearchEditText;
    private Button mSearchButton;
    /**
     * Popup shown for a list of results, or null. It stays non-null while open so only one popup
     * exists at a time, and its dismiss callback resets it.
     */
    private SearchResultsPopupFragment mSearchResultsPopup;

    public ScannerSearchView(Context context) {
        super(context);
        instanceInitialize(context, null);
    }

    public ScannerSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        instanceInitialize(context, attrs);
    }

    public ScannerSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        instanceInitialize(context, attrs);
    }

    /**
     * Default layout inflated into this view; the styled attribute at index 1 can override it, and
     * subclasses may return another layout.
     */
    protected int getLayoutResource() {
        return R.layout.scanner_search_view;
    }

    private void instanceInitialize(Context context, AttributeSet attrs) {
        int color = -1;
        int layoutResource = getLayoutResource();

        // Index 0 of the styleable is read as a text and border color and index 1 as a layout
        // override; -1 remains the marker for no color override.
        TypedArray theme = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScannerSearchView, 0, 0);
        try {
            color = theme.getColor(0, color);
            layoutResource = theme.getResourceId(1, layoutResource);
        } finally {
            // Recycled in finally so the typed array is released even if reading an attribute
            // throws.
            theme.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(layoutResource, this, true);
        }

        // Both ids must exist in whichever layout was inflated, since the listeners below use
        // these views without null checks.
        mSearchEditText = findViewById(R.id.searchEditText);
        mSearchButton = findViewById(R.id.search_button);

        mSearchEditText.setShowClearIconWhenNotInFocus(true);

        mSearchEditText.setSingleLine();
        mSearchEditText.setImeActionLabel(LocalizationManager.getString(R.string.app_general_search), EditorInfo.IME_ACTION_DONE);

        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Reports every editor action as handled so no default handling runs; only
            // IME_ACTION_DONE leads anywhere, via receivedEditorAction.
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                receivedEditorAction(v, actionId, event);
                return true;
            }
        });

        this.mSearchButton.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                // Button presses search loosely (forceStrictSearch false), so typed text can match
                // part of a name or the start of an sku.
                processSearchInput(mSearchEditText.getText().toString(), false);
            }
        });

        mSearchEditText.setListener(new ClearableEditText.Listener() {
            @Override
            public void didClearText() {
                // Emptying the text here also fires afterTextChanged below, which refocuses the
                // field.
                clearSearch();
            }
        });

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit that leaves the field empty, including clearSearch and the setText
                // calls in processSearchInput, puts focus back on the field.
                if (s.length() == 0) {
                    focusOnSearch();
                }
            }
        });

        // Recolors only when the attribute supplied a color; the bottom_border view must exist in
        // the inflated layout.
        if (color != -1) {
            mSearchEditText.setHintTextColor(color);
            mSearchEditText.setTextColor(color);
            mSearchButton.setTextColor(color);
            findViewById(R.id.bottom_border).setBackgroundColor(color);
        }
    }

    public void clearSearch() {
        this.mSearchEditText.getText().clear();
    }

    public void focusOnSearch() {
        // Skips the request when the field already has focus; posting to the main looper defers it
        // until the current event, such as a text change or dialog dismissal, has finished.
        if (mSearchEditText != null && !mSearchEditText.hasFocus()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mSearchEditText.requestFocus();
                    mSearchEditText.setActivated(true);
                }
            });
        }
    }

    /**
     * Handles codes of the form C:<campaignId>[:<discountCode>]. For example C:12:SAVE10
     * broadcasts campaign 12 with discount code SAVE10, and C:12 sends a null discount code.
     * Returns false for any other prefix and for a non-numeric or empty id, such as C: alone,
     * whose split yields one empty component that Integer.valueOf rejects.
     */
    public static boolean parseMarketingCampaignBarcode(String barcode) {
        if (!barcode.startsWith("C:")) {
            return false;
        }

        try {
            String[] components = barcode.substring(2).split(":");

            Integer campaignId = components.length > 0 ? Integer.valueOf(components[0]) : null;
            String discountCode = components.length > 1 ? components[1] : null;

            IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                    .putUserInfo("marketingCampaignId", campaignId)
                    .putUserInfo("discountCode", discountCode)
                    .broadcast();

            return true;
        } catch (NumberFormatException e) {
            LogManager.log("Failed to process barcode. Wrong format: %s ", barcode);
        }

        return false;
    }

    /**
     * The whole string, markers included, is forwarded unparsed to the register module; any
     * content between the markers is accepted.
     */
    public static boolean parseCustomerQrCode(String barcode) {
        if (!barcode.startsWith(CUSTOMER_QR_CODE_START) || !barcode.endsWith(CUSTOMER_QR_CODE_END)) {
            return false;
        }

        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                .putUserInfo("customerQrCode", barcode)
                .broadcast();

        return true;
    }

    /**
     * Runs one search pass. With forceStrictSearch true, only an exact sku or productCode match
     * counts, and a single hit goes straight to the order. With false, matching is partial and
     * results go to the popup, unless an embedded price forces strict mode.
     */
    private void processSearchInput(String searchString, boolean forceStrictSearch) {
        searchString = searchString.trim();
        if (searchString.length() == 0) {
            return;
        }

        // Special barcodes are checked before any product query; a recognized one has already been
        // broadcast by its parser, so the field is only cleared.
        if (parseMarketingCampaignBarcode(searchString)) {
            this.mSearchEditText.setText("");
            return;
        }

        if (parseCustomerQrCode(searchString)) {
            this.mSearchEditText.setText("");
            return;
        }

        // For a price-embedded barcode this replaces the input with the extracted item code; other
        // input comes back unchanged with a null price.
        Pair<String, Double> searchInfo = parseSearchString(searchString);
        searchString = searchInfo.first;

        Double itemPrice = searchInfo.second;
        // A price can only come from a recognized barcode, so its presence switches to exact
        // item-code matching however the search was triggered.
        boolean searchByBarcodeAndPrice = itemPrice != null && !itemPrice.isNaN();

        String selectionSql = "(sku = ? OR productCode = ?)";
        String[] selectionArgs = new String[]{searchString, searchString};

        if (searchByBarcodeAndPrice) {
            forceStrictSearch = true;
        } else if (!forceStrictSearch) {
            // Loose search: the name may contain the text anywhere, but the sku must start with
            // it, so input abc gives arguments %abc% and abc%. Values stay bound arguments rather
            // than being joined into the SQL.
            selectionSql = "(name LIKE ? OR sku LIKE ?)";

            selectionArgs[0] = "%" + searchString + "%";
            selectionArgs[1] = searchString + "%";
        }

        List<? extends SearchResultItem> searchResults;
        // Priced barcodes query products including their combinations, and all other searches
        // query menu product items. The returned subclass decides which conversion branch runs
        // below.
        if (searchByBarcodeAndPrice) {
            searchResults = DBProductService.searchProductsWithCombinations(selectionSql, selectionArgs);
        } else {
            searchResults = DBMenuProduct.searchMenuProductItems(selectionSql, selectionArgs);
        }

        boolean noItemFound = true;
        List<SearchResultItem> results = new ArrayList<>();
        // Items whose menu is unavailable are dropped, while items with no menu are kept.
        // noItemFound follows the filtered list, so matches that all sit on unavailable menus
        // count as not found.
        if (searchResults != null) {
            for (SearchResultItem item: searchResults) {
                DBMenu menu = item.getMenu();
                if (menu == null || menu.isMenuAvailable()) {
                    results.add(item);
                    noItemFound = false;
                }
            }
        }

        // Exactly one available match in strict mode is added directly, carrying any embedded
        // price. An item of neither known subclass leaves productService null, so
        // addProductToOrder does nothing and the text stays in the field.
        if (noItemFound == false && results.size() == 1 && forceStrictSearch) {
            SearchResultItem firstResult = results.get(0);

            DBProductService productService = null;
            if (firstResult instanceof DBProductService.SearchItem) {
                productService = DBProductService.createFromSearchItem((DBProductService.SearchItem)firstResult);
            } else if (firstResult instanceof DBMenuProduct.MenuProductItem) {
                productService = DBProductService.createFromMenuProductItem((DBMenuProduct.MenuProductItem)firstResult);
            }

            addProductToOrder(productService, itemPrice);

            return;
        }

        if (noItemFound) {
            // The alert shows the searched code after price extraction, not the raw scan;
            // dismissing it clears and refocuses the field.
            mSearchEditText.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.default_shake));
            AudioManager.scanError();

            ICAlertDialog.error(String.format("Item with code '%s' not found", searchString)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    clearSearch();
                    focusOnSearch();
                }
            });
        } else {
            // Several matches, or a single match in loose mode, are offered in the popup.
            showSearchResultsPopUp(results);
        }
    }

    /**
     * Broadcasts the add request and readies the field for the next entry; a null product returns
     * early without clearing the field.
     */
    private void addProductToOrder(DBProductService productService, Double itemPrice) {
        if (productService == null) {
            return;
        }

        Intent intent = new Intent(SCANNED_PRODUCT_ADD_TO_ORDER_REQUEST);
        intent.putExtra(SCANNED_PRODUCT_ITEM_ID, productService.id);
        if (productService.menuProduct != null) {
            intent.putExtra(SCANNED_PRODUCT_MENU_ITEM_ID, productService.menuProduct.id);
        }

        // The price extra is omitted unless a real number was parsed, so receivers can tell an
        // embedded price from none.
        if (itemPrice != null && !itemPrice.isNaN()) {
            intent.putExtra(SCANNED_PRODUCT_ITEM_PRICE, itemPrice);
        }

        BroadcastManager.sendBroadcast(intent);

        this.clearSearch();

        // Refocus is posted 300 ms later on the calling thread's looper rather than run
        // immediately after the clear.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                focusOnSearch();
            }
        }, 300);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // An Enter key release anywhere in this view runs a strict search on the current text and
        // is not passed on to child views; key-down and all other events go through normally.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            this.processSearchInput(this.mSearchEditText.getText().toString(), true);
            return false;
        }

        return super.dispatchKeyEvent(event);
    }

    private void receivedEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's Done action behaves exactly like the search button, so it runs a loose
        // search.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            this.mSearchButton.callOnClick();
        }
    }

    // Extracts item code and embedded price from price-embedded UPC-A / EAN-13 barcodes.
    // Returns the original input and no price when no price could be parsed.
    public static Pair<String, Double> parseSearchString(final String searchStringLocalized) {
        // Detection and extraction use the digit form returned by
        // LocalizationManager.getNumericString, while the fallback result keeps the input as
        // typed.
        String searchString = LocalizationManager.getNumericString(searchStringLocalized);
        String resultString = searchStringLocalized;

        Double embeddedPrice = null;

        // Only 12-digit strings starting with 2 count as UPC-A and only 13-digit strings starting
        // with 02 or 20 as EAN-13; a 12-digit string starting with 20 is treated as UPC-A.
        boolean potentialUPC12Barcode = !TextUtils.isEmpty(searchString) && searchString.startsWith("2") && searchString.length() == 12;
        boolean potentialEAN13Barcode = !TextUtils.isEmpty(searchString) && (searchString.startsWith("02") || searchString.startsWith("20")) && searchString.length() == 13;
        if (potentialUPC12Barcode || potentialEAN13Barcode) {
            String pattern = potentialEAN13Barcode ? DEFAULT_EAN_13_PATTERN : DEFAULT_UPC_A_PATTERN;
            // One configured pattern serves both barcode types; a setting shorter than 12
            // characters falls back to the default for the detected type.
            String priceBarcodePattern = Settings.getString("PRICE_EMBEDDED_BARCODE_PATTERN", pattern);
            if (priceBarcodePattern.length() < 12) {
                priceBarcodePattern = pattern;
            }
            // Field widths are counted from the pattern letters. EAN-13 default: 4 C, a V and 5 P
            // give item code 2..6 and price 7..12, so 0212345004997 yields item 1234 and 499
            // cents, 4.99. UPC-A default: 5 C, a V and 4 P give item 1..6 and price 7..11, so
            // 212345602509 yields item 12345 and 2.50.
            int itemCodeLength = priceBarcodePattern.length() - priceBarcodePattern.replaceAll("C", "").length();
            int priceDigitsLength = priceBarcodePattern.length() - priceBarcodePattern.replaceAll("P", "").length();
            int checkDigitCount = priceBarcodePattern.contains("V") ? 1 : 0;

            // The item code starts after the two-digit EAN-13 prefix or the one-digit UPC-A
            // prefix; the pattern's own leading characters are not consulted.
            int beginItemCodeIndex = potentialEAN13Barcode ? 2 : 1;
            int endItemCodeIndex = beginItemCodeIndex + itemCodeLength;
            int priceBeginIndex = endItemCodeIndex + checkDigitCount;
            int priceEndIndex = priceBeginIndex + priceDigitsLength;

            // Out-of-range indices from a custom pattern or non-digit price characters throw; the
            // stack trace is printed and the input comes back unchanged with a null price. The
            // item code ends before the price does, so once the price parses, the item-code
            // substring cannot fail.
            try {
                embeddedPrice = Money.roundToCents(Integer.parseInt(searchString.substring(priceBeginIndex, priceEndIndex)) / 100d);
                resultString = searchString.substring(beginItemCodeIndex, endItemCodeIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new Pair<>(resultString, embeddedPrice);
    }

    /**
     * At most one popup is open at a time. When the context is not an Activity, no fragment
     * manager is found and nothing is shown, leaving the text in the field.
     */
    private void showSearchResultsPopUp(List<? extends SearchResultItem> items) {
        if (items != null && mSearchResultsPopup == null) {
            FragmentManager fragmentManager = null;
            try {
                fragmentManager = ((Activity)this.getContext()).getFragmentManager();
            } catch (ClassCastException ignored) {}

            if (fragmentManager != null) {
                mSearchResultsPopup = new SearchResultsPopupFragment();

                int[] editViewLocation = new int[2];
                mSearchEditText.getLocationOnScreen(editViewLocation);
                // The field's on-screen position anchors the popup next to it.
                mSearchResultsPopup.setAnchorLocation(editViewLocation);
                mSearchResultsPopup.setSearchResultItems(items);
                mSearchResultsPopup.setCancelable(true);
                mSearchResultsPopup.setListener(new SearchResultsPopupFragment.EventListener() {
                    @Override
                    public void onProductServiceSelected(DBProductService productService) {
                        // A product picked from the popup is added with no price extra, even if
                        // the search carried an embedded price.
                        addProductToOrder(productService, null);
                    }

                    @Override
                    public void onDialogDismissed() {
                        // Dropping the reference lets the next search open a new popup; clearing
                        // the text also refocuses the field through afterTextChanged.
                        mSearchResultsPopup = null;
                        clearSearch();
                    }
                });
                mSearchResultsPopup.show(fragmentManager, "searchResultsPopup");
            }
        }
    }
}
