/*
 * Base for cursor-backed lists of one customer's records, with a progress bar shown while a remote
 * sync runs. Subclasses append getCustomerQuerySelection to their SQL and bind
 * getCustomerQuerySelectionArgs. Together these match the customer and, for a customer without a
 * parent, its children. startRemoteDataSync records which customer was refreshed, raises
 * mIsRefreshing and queues the scenario. A SYNC_DID_STOP broadcast clears the flag, hides the bar
 * and reloads the data. skipDataRefresh lets subclasses avoid starting a sync while one runs or
 * repeating one for the same customer.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.UI.Components.CursorFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class CustomerDataListBaseFragment extends CursorFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private DBCustomer mCustomer;
    /**
     * mobileId of the customer given to the last startRemoteDataSync call; skipDataRefresh
     * compares against it so each customer is fetched once.
     */
    private Long mRefreshedCustomerMobileId;
    /**
     * True from startRemoteDataSync until any SYNC_DID_STOP broadcast arrives; invalidateProgress
     * turns it into the progress bar's visibility.
     */
    private boolean mIsRefreshing;

    private ListView mListView;
    private TextView mEmptyTextView;
    private ProgressBar mProgressBar;

    protected abstract int getEmptyViewTextId();

    public abstract void requestRemoteDataIfNeeded();

    public DBCustomer getCustomer() {
        return mCustomer;
    }

    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
        // Before the view exists only the field changes; the reload waits until there is a view to
        // show it in.
        if (getView() != null) {
            reloadData();
        }
    }

    protected String getCustomerQuerySelection() {
        if (getCustomer() == null) {
            // The leading " AND " means callers append this to an existing WHERE condition; with
            // no customer, "AND 0" makes the whole condition false, so the list is empty.
            return " AND 0";
        }

        StringBuilder marks = new StringBuilder();
        // Marks are counted from the argument array so the two stay in step: a customer with two
        // children, all with mobileIds, gives three args and "IN (?,?,?)".
        int count = getCustomerQuerySelectionArgs().length;
        for (int i = 0; i < count; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        return " AND DBCustomer.mobileId IN (" + marks + ")";
    }

    // The values for the marks of getCustomerQuerySelection().
    protected String[] getCustomerQuerySelectionArgs() {
        DBCustomer customer = getCustomer();
        if (customer == null) {
            return new String[0];
        }

        List<Long> mobileIds = new ArrayList<>();
        mobileIds.add(customer.mobileId);
        // Children are included only for a customer with no parent, so a sub contact lists only
        // its own records.
        if (!customer.hasParent()) {
            for (DBCustomer child : customer.getChildren()) {
                mobileIds.add(child.mobileId);
            }
        }

        List<String> args = new ArrayList<>();
        for (Long mobileId : mobileIds) {
            // Null mobileIds are dropped here, and the mark count follows this filtered array.
            if (mobileId != null) {
                args.add(String.valueOf(mobileId));
            }
        }
        return args.toArray(new String[0]);
    }

    protected boolean skipDataRefresh() {
        DBCustomer customer = getCustomer();
        // True while any sync runs, when there is no customer or server id, or when this
        // customer's mobileId was already refreshed.
        return mIsRefreshing || customer == null || customer.id == null
                || customer.mobileId.equals(mRefreshedCustomerMobileId);
    }

    protected void startRemoteDataSync(SyncScenario scenario) {
        // The id is recorded when the sync starts and never cleared, so skipDataRefresh keeps
        // skipping this customer even if that sync did not succeed.
        mRefreshedCustomerMobileId = getCustomer() == null ? null : getCustomer().mobileId;
        mIsRefreshing = true;
        invalidateProgress();
        SyncManager.getInstance().addSyncScenario(scenario);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_data_list_base, container, false);
        mListView = view.findViewById(R.id.list_view);
        mEmptyTextView = view.findViewById(R.id.empty_text_view);
        mProgressBar = view.findViewById(R.id.progress_bar);

        mEmptyTextView.setText(getEmptyViewTextId());
        mListView.setEmptyView(mEmptyTextView);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        // A sync may have started before the view existed; invalidateProgress does nothing while
        // mProgressBar is null, so the bar state is applied here.
        invalidateProgress();
        return view;
    }

    @Override
    protected AdapterView getAdapterView() {
        return mListView;
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        // The receiver reacts to every SYNC_DID_STOP, not only to the scenario started by this
        // fragment.
        BroadcastManager.observeBroadcast(observe, "SYNC_DID_STOP", mSyncDidStopReceiver);
    }

    private final BroadcastReceiver mSyncDidStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mIsRefreshing = false;
            invalidateProgress();
            reloadData();
        }
    };

    private void invalidateProgress() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(mIsRefreshing ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) { }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }
}
