/*
 * Watches the edit text, and once the trimmed text has at least three characters and the field has
 * focus, queries non-deleted customers whose address starts with it, sorted case-insensitively.
 * Results become Place objects, deduplicated by their lowercased text and capped at ten, and are
 * shown in a ListPopupWindow under the field. Choosing one writes the address without starting a
 * new search and passes the whole Place to the listener. A second listener is told whenever the
 * editable state differs from the last one reported.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An address line that suggests the addresses already known (those of the customers) starting
 * with the typed text; picking one hands the whole place (city, zip, country, state) to the listener.
 */
public class AddressAutocompleteFormItem extends TextInputFormItem implements TextWatcher, AdapterView.OnItemClickListener {
    private static final int MIN_QUERY_LENGTH = 3;
    private static final int MAX_SUGGESTIONS = 10;

    public interface EventListener {
        void onPlaceReceived(Place place);
    }

    public interface EditableStateChangeListener {
        void onEditableStateChanged(boolean isChangeable);
    }

    public static class Place {
        public String address;
        public String city;
        public String zip;
        public DBCountry country;
        public DBStateProvince state;

        @Override
        public String toString() {
            // Non-null parts are joined with ", "; for example address "1 Main St", no city and
            // zip "12345" give "1 Main St, 12345". The popup rows and the dedupe key both use this
            // text.
            StringBuilder text = new StringBuilder(address == null ? "" : address);
            if (city != null) text.append(", ").append(city);
            if (zip != null) text.append(", ").append(zip);
            return text.toString();
        }
    }

    private EventListener mAddressAutocompleteListener;
    private EditableStateChangeListener mEditableStateChangeListener;
    private ListPopupWindow mSuggestionsPopup;
    private final List<Place> mSuggestions = new ArrayList<>();
    private boolean mSettingText;
    /**
     * Null means nothing has been reported yet, so the next invalidateView always reports.
     */
    private Boolean mLastEditableState;

    public AddressAutocompleteFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        getEditText().addTextChangedListener(this);
    }

    public void setAddressAutocompleteListener(EventListener listener) {
        mAddressAutocompleteListener = listener;
    }

    public void setEditableStateChangeListener(EditableStateChangeListener listener) {
        mEditableStateChangeListener = listener;
        // Reset so the new listener receives the current state right away.
        mLastEditableState = null;
        invalidateView();
    }

    private List<Place> findPlaces(String query) {
        // The query is bound as a parameter and '%' is appended in SQL, making it a prefix match;
        // SQLite LIKE ignores case for ASCII letters.
        List<DBCustomer> customers = new Select().from(DBCustomer.class)
                .where("isDeleted = 0 AND address LIKE ? || '%'", query)
                .orderBy("address COLLATE NOCASE")
                .execute();

        Map<String, Place> places = new LinkedHashMap<>();
        for (DBCustomer customer : customers) {
            Place place = new Place();
            place.address = customer.address;
            place.city = customer.city;
            place.zip = customer.zipPostal;
            place.country = customer.getCountry();
            place.state = customer.getState();
            String key = place.toString().toLowerCase();
            // Only the first of duplicate places is kept, which is the first in address order.
            if (!places.containsKey(key)) places.put(key, place);
            // Stops once ten distinct places exist; any remaining rows are not turned into places.
            if (places.size() == MAX_SUGGESTIONS) break;
        }
        return new ArrayList<>(places.values());
    }

    private void showSuggestions(String query) {
        mSuggestions.clear();
        // Without focus the list stays empty and the popup is dismissed, so text set by code while
        // unfocused shows nothing.
        if (query != null && query.trim().length() >= MIN_QUERY_LENGTH && getEditText().hasFocus()) {
            mSuggestions.addAll(findPlaces(query.trim()));
        }

        if (mSuggestions.isEmpty()) {
            if (mSuggestionsPopup != null) mSuggestionsPopup.dismiss();
            return;
        }

        if (mSuggestionsPopup == null) {
            mSuggestionsPopup = new ListPopupWindow(getContext());
            mSuggestionsPopup.setAnchorView(getEditText());
            mSuggestionsPopup.setOnItemClickListener(this);
        }
        // The adapter gets a copy, so clearing mSuggestions at the start of the next search does
        // not alter the rows shown.
        mSuggestionsPopup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<>(mSuggestions)));
        mSuggestionsPopup.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mSuggestions, which matches the adapter rows built from it.
        Place place = mSuggestions.get(position);
        mSuggestionsPopup.dismiss();

        // The flag makes afterTextChanged skip the search for this programmatic text.
        mSettingText = true;
        setValue(place.address);
        mSettingText = false;

        if (mAddressAutocompleteListener != null) {
            mAddressAutocompleteListener.onPlaceReceived(place);
        }
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        boolean editable = isInEditableState();
        // Reported only on a change; for example going from editable to read-only reports false
        // once, and a repeat reports nothing.
        if (mEditableStateChangeListener != null && (mLastEditableState == null || mLastEditableState != editable)) {
            mLastEditableState = editable;
            mEditableStateChangeListener.onEditableStateChanged(editable);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // No search for text set from a picked suggestion or while the item is not editable.
        if (!mSettingText && isInEditableState()) {
            showSuggestions(s.toString());
        }
    }
}
