/*
 * Tab listing the customer's active memberships from the local database, one text row each. When
 * the tab becomes visible it queues a membership refresh with the server. A sub contact's refresh
 * uses its parent's id, so one request covers the whole family. Rows are rebuilt when membership
 * data changes or when any sync stops.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Synchronization.SyncManager;

import java.util.ArrayList;
import java.util.List;

public class CustomerMembershipsSubFragment extends CustomerRowsSubPageFragment {
    /**
     * Id of the last customer a refresh was queued for. It blocks further requests for that id for
     * the life of the fragment, whatever the outcome of the earlier sync.
     */
    private Integer mRequestedCustomerId;

    @Override
    protected int getEmptyViewTextId() {
        return R.string.customer_memberships_empty;
    }

    @Override
    protected List<String> loadRows(DBCustomer customer) {
        List<String> rows = new ArrayList<>();
        for (DBMembershipInfo membership : DBMembershipInfo.getActiveForCustomer(customer, null)) {
            String finishDate = membership.finishDate == null ? "" : LocalizationManager.formatDate(membership.finishDate, 524292);
            // Row fields are name, status, finish date and formatted balance, separated by two
            // spaces, with a missing status or date left blank.
            rows.add(String.format("%s  %s  %s  %s", membership.name,
                    membership.status == null ? "" : membership.status, finishDate, Money.formatCurrency(membership.balance)));
        }
        return rows;
    }

    @Override
    protected void requestRemoteDataIfNeeded() {
        DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }

        // A sub contact uses its parent's id: a child with parentCustomerId 42 queues a refresh
        // for 42.
        Integer customerId = customer.hasParent() ? customer.parentCustomerId : customer.id;
        if (customerId == null || customerId.equals(mRequestedCustomerId)) {
            return;
        }

        // Stored before queuing, so a second call for the same id returns early even while the
        // sync is still running.
        mRequestedCustomerId = customerId;
        SyncManager.getInstance().addSyncScenario(ICSyncScenario.membershipInfoRefreshSyncScenario(customerId));
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        // One receiver serves both events; either one rebuilds the rows from the database.
        BroadcastManager.observeBroadcasts(observe, mDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBMembershipInfo.class), "SYNC_DID_STOP");
    }

    private final BroadcastReceiver mDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };
}
