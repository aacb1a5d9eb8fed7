/*
 * Looks up a SKU through the authenticated catalog/products/scan request and lists the store name,
 * phone and stock of each returned entry. The view has three states. DEFAULT shows the field and
 * search button, LOADING shows only the progress bar with the field locked, and RESULTS shows the
 * list or a no-products message. Every search, typed or set through setSearchQuery, goes through
 * the button's onClick, which validates the field, stops any running task and starts a new one.
 * Task callbacks then switch the state and fill the list, and a finished task's result is shown
 * only if it is still the current task.
 */
package com.velmeren.UI.Modules.Register.Subpages.SearchInventory;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchInventoryFragment extends FormFragment implements View.OnClickListener,
        WebTask.WebTaskListener
{
    /**
     * Holds a query that arrived before the view existed; it is cleared once that search is
     * launched.
     */
    private String mSearchQuery;

    private enum State { DEFAULT, LOADING, RESULTS };
    private State mState;
    private State getState() { return mState; }
    /**
     * Each state change redraws all visibilities, so it needs the views bound in onCreateView.
     */
    private void setState(State state) {
        mState = state;
        invalidateView();
    }

    // <editor-fold desc="Public implementation">

    public String getSearchQuery() {
        return mSearchQuery;
    }

    /**
     * With a view present and a non-empty query, the search runs immediately and the stored query
     * is dropped. Otherwise the query waits for onCreateView; null or an empty string is only
     * stored.
     */
    public void setSearchQuery(String searchQuery) {
        mSearchQuery = searchQuery;
        if (getView() != null && !TextUtils.isEmpty(searchQuery)) {
            searchFor(getSearchQuery());
            mSearchQuery = null;
        }
    }

    // </editor-fold>

    // <editor-fold desc="Fragment lifecycle">

    private ListView mListView;
    private TextInputFormItem mSkuFormItem;
    private Button mSearchButton;
    private ProgressBar mProgressBar;
    private TextView mNoProductsTextView;
    private View mListHeader;
    private View mHeaderSeparator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_inventory, container, false);

        mListView = (ListView) view.findViewById(R.id.list_view);
        mSkuFormItem = (TextInputFormItem) view.findViewById(R.id.sku_input_form_item);
        mSearchButton = (Button) view.findViewById(R.id.search_button);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mNoProductsTextView = (TextView) view.findViewById(R.id.no_products_text_view);
        mListHeader = view.findViewById(R.id.list_header);
        mHeaderSeparator = view.findViewById(R.id.list_separator);

        // The non-empty validator makes onClick refuse to search while the field is blank.
        mSkuFormItem.addValidator(new NonEmptyStringValidator());
        mSearchButton.setOnClickListener(this);

        // DEFAULT is applied before a pending query runs, so searchFor starts from the default
        // layout.
        setState(State.DEFAULT);

        if (!TextUtils.isEmpty(getSearchQuery())) {
            searchFor(getSearchQuery());
            // Clears the pending query; the null argument skips setSearchQuery's immediate-search
            // branch.
            setSearchQuery(null);
        }

        return view;
    }

    /**
     * The request is stopped first, so a late result cannot refill the list after it is cleared.
     * The state is set last, so invalidateView counts the emptied list.
     */
    protected void resetToInitialState() {
        finishSearchIfNeeded();
        mSkuFormItem.setValue(null);
        mListView.setAdapter(null);
        setState(State.DEFAULT);
    }

    /**
     * Nulling the field also makes onTaskFinished ignore any result the stopped task still
     * delivers.
     */
    protected void finishSearchIfNeeded() {
        if (mSearchTask != null) {
            mSearchTask.stop();
            mSearchTask = null;
        }
    }

    // </editor-fold>

    //<editor-fold desc="Private implementation">

    private void invalidateView() {
        // Example: RESULTS with zero rows shows the no-products text and the empty list view,
        // hides the header and separator, and keeps the button and field usable.
        boolean isLoading = getState() == State.LOADING;
        boolean isDefault = getState() == State.DEFAULT;
        boolean isResults = getState() == State.RESULTS;
        boolean listIsEmpty = mListView.getCount() == 0;

        mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mSearchButton.setVisibility((isDefault || isResults) ? View.VISIBLE : View.GONE);

        mNoProductsTextView.setVisibility((isResults && listIsEmpty) ? View.VISIBLE : View.GONE);

        mListHeader.setVisibility((isResults && !listIsEmpty) ? View.VISIBLE : View.GONE);
        mHeaderSeparator.setVisibility((isResults && !listIsEmpty) ? View.VISIBLE : View.GONE);
        mListView.setVisibility(isResults ? View.VISIBLE : View.GONE);

        mSkuFormItem.setInEditableState(isDefault || isResults);
    }

    /**
     * Goes through the button, so a programmatic search gets the same validation and task handling
     * as a tap.
     */
    private void searchFor(String sku) {
        mSkuFormItem.setValue(sku);
        mSearchButton.performClick();
    }

    //</editor-fold>

    //<editor-fold desc="Event handling">

    @Override
    public void onClick(View button) {
        if (!validateItemValues()) {
            return;
        }

        // An earlier task is stopped before the new one replaces it, so only the latest search can
        // update the view.
        finishSearchIfNeeded();
        String sku = mSkuFormItem.getValue();
        Map<String, Object> data = new HashMap<>();
        data.put("sku", sku);
        mSearchTask = new SearchTask(0, "catalog/products/scan", data);
        mSearchTask.setListener(this);
        mSearchTask.execute();
    }

    //</editor-fold>

    //<editor-fold desc="Search task">

    private SearchTask mSearchTask;

    @Override
    public void onTaskStarted(WebTask task) {
        setState(State.LOADING);
    }

    @Override
    public void onTaskFinished(WebTask task) {
        // Results from a task that was stopped or replaced are dropped.
        if (mSearchTask == null || task != mSearchTask) { return; }
        // The adapter is set before the state change, so invalidateView sees the new row count.
        SearchResultsAdapter adapter = new SearchResultsAdapter(mSearchTask.getResponseModels());
        mListView.setAdapter(adapter);
        setState(State.RESULTS);
        mSearchTask = null;
    }

    @Override
    public void onTaskFailed(WebTask task, Exception e) {
        // Failure clears the current task, returns to DEFAULT so the field and button are usable
        // again, and shows the exception message.
        mSearchTask = null;
        setState(State.DEFAULT);
        ICAlertDialog.error(e.getMessage());
    }

    @Override public void onTaskProgressChanged(WebTask task, float progressPercent) { }
    @Override public void onTaskDataPageChanged(WebTask task, int page, int numPages) { }

    private class SearchTask extends AuthenticatedJsonTask {
        private List<ResponseModel> mModels = new ArrayList<>();

        public SearchTask(int method, String url, Map<String, Object> data) {
            super(method, url, data);
        }

        public List<ResponseModel> getResponseModels() {
            return mModels;
        }

        @Override
        protected void onReceivedValidJson(JSONObject json) {
            JSONArray dataArray = json.optJSONArray("data");
            if (dataArray == null) {
                notifyListenerOfFinish();
                return;
            }

            for (int index = 0; index < dataArray.length(); index++) {
                JSONObject jsonModel = dataArray.optJSONObject(index);
                if (jsonModel == null) { continue; }

                ResponseModel model = new ResponseModel();
                model.stock = jsonModel.optInt("stock");
                model.storeName = jsonModel.optString("storeName");
                model.phone = jsonModel.optString("phone");

                mModels.add(model);
            }
            notifyListenerOfFinish();
        }
    }

    /**
     * One row of the results list, filled from one entry of the data array.
     */
    private class ResponseModel {
        private int stock;
        private String storeName;
        private String phone;
    }

    private class SearchResultsAdapter extends BaseAdapter {

        private final List<ResponseModel> mModels;

        public SearchResultsAdapter(List<ResponseModel> models) {
            this.mModels = models;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return mModels.size();
        }

        @Override
        public ResponseModel getItem(int position) {
            return mModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the holder that inflateViews stored as the view's tag.
            if (convertView == null) {
                convertView = inflateViews(parent);
            }
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            final ResponseModel model = getItem(position);

            holder.stockTextView.setText(String.valueOf(model.stock));
            holder.storeNameTextView.setText(model.storeName);
            holder.phoneTextView.setText(model.phone);

            return convertView;
        }

        private View inflateViews(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_of_inventory_search, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.stockTextView = (TextView) view.findViewById(R.id.stock_text_view);
            holder.storeNameTextView = (TextView) view.findViewById(R.id.store_name_text_view);
            holder.phoneTextView = (TextView) view.findViewById(R.id.phone_text_view);
            view.setTag(holder);
            return view;
        }

        protected class ViewHolder {
            public TextView storeNameTextView;
            public TextView phoneTextView;
            public TextView stockTextView;
        }
    }

    //</editor-fold>
}
