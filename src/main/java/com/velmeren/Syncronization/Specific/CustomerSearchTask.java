/*
 * Runs a server-side customer search and reports its lifecycle to an optional Callback as well as
 * to the base listener. Callers build the parameter map with prepareParams from the query text and
 * a SearchFilter, then pass it to the constructor. Start maps to onProgress, finish to onSuccess
 * and errors to onError. Each runs after the base notification.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.HashMap;
import java.util.Map;

public class CustomerSearchTask extends EntitiesSearchTask {
    /**
     * value is what goes out as filterType. All uses -1 and is never sent. titleResId is the label
     * and searchHint a hint resource.
     */
    public enum SearchFilter {
        All(-1, R.string.ic_filter_list, R.string.booking_categories_all),
        Phone(0, R.string.ic_contact_phone, R.string.customer_search_phone),
        Name(1, R.string.ic_font_download, R.string.customer_search_name),
        Email(2, R.string.ic_email , R.string.customer_search_email),
        CustomerCode(3, R.string.ic_closed_caption, R.string.customer_search_customer_code);

        public final int value;
        public final int titleResId;
        public final int searchHint;

        SearchFilter(int val, int resId, int hintResId) {
            value = val;
            titleResId = resId;
            searchHint = hintResId;
        }

        @Override
        public String toString() {
            // The constant shows its localized title wherever it is rendered as text.
            return LocalizationManager.getString(titleResId);
        }
    }

    private static final String mResourceUrl = "v1/customer/search";

    private Callback mCallback;

    public CustomerSearchTask(Map<String, Object> searchParams, Callback callback) {
        super(mResourceUrl, searchParams, DBCustomer.class);
        mCallback = callback;
    }

    public static Map<String, Object> prepareParams(String query, SearchFilter searchFilter) {
        Map<String, Object> params = new HashMap<>();
        params.put("query", query);
        // All leaves filterType out, so the request carries only the query. Email adds filterType
        // 2.
        if (searchFilter != SearchFilter.All) {
            params.put("filterType", searchFilter.value);
        }
        return params;
    }

    @Override
    protected void notifyListenerOfStart() {
        super.notifyListenerOfStart();

        if (mCallback != null) {
            // Callbacks always receive null; the found customers are not passed through them.
            mCallback.onProgress(null);
        }
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();

        if (mCallback != null) {
            mCallback.onSuccess(null);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);

        if (mCallback != null) {
            mCallback.onError(e);
        }
    }
}
