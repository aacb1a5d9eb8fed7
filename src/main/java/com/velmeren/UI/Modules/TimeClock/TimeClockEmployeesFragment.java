/*
 * Reuses the customer list to show time clock employees, sorted by full name without regard to
 * case. A tap loads the DBEmployee for that row, remembers it as the selection and reports it
 * through the customer-selected callback. When employee data changes, the current selection is
 * re-applied and reported again, and the list is reloaded. The search filter, footer and
 * long-press action of the parent list are turned off.
 */
package com.velmeren.UI.Modules.TimeClock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;

public class TimeClockEmployeesFragment extends CustomerListFragment {
    private BroadcastReceiver mModuleDataChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-applies and re-reports the stored selection so the listener sees fresh data, then
            // reloads the cursor to show the changes.
            selectCustomer(mSelectedCustomer);

            if (getListener() != null) {
                getListener().onCustomerListCustomerSelected(TimeClockEmployeesFragment.this, mSelectedCustomer);
            }

            reloadData();
        }
    };

    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        // Rows come from DBEmployee.timeClockEmployeesSelection(), ordered by fullName with
        // NOCASE, so "adams" sorts before "Baker".
        return new CursorFragment.CursorRequest(DBEmployee.class, null, DBEmployee.timeClockEmployeesSelection(), null, "fullName COLLATE NOCASE");
    }

    @Override
    protected Cursor getDataCursor(String selection) {
        // Every search selection is applied on top of the same employee request.
        return loadDataWithSelection(getCursorRequest(), selection);
    }

    @Override
    protected String getSearchHint(){
        return LocalizationManager.getString(R.string.search_employees);
    }

    @Override
    protected void createAndSetFooterView() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setShowSearchFilter(false);

        // Long press is turned off, and the click handler below replaces the parent's.
        listView.setOnItemLongClickListener(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getListener() == null) return;

                Cursor cursor = getCursor();
                // Skips taps when there is no usable cursor or the position can no longer be
                // reached.
                if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) return;

                DBEmployee employee = DBEmployee.load(DBEmployee.class, cursor.getInt(cursor.getColumnIndex("_id")));
                // Stored so the data-change receiver can re-select this employee later.
                mSelectedCustomer = employee;
                getListener().onCustomerListCustomerSelected(TimeClockEmployeesFragment.this, employee);
            }
        });
    }

    @Override
    protected void observeBroadcasts(boolean isObserved) {
        super.observeBroadcasts(isObserved);
        // Only employee changes trigger the reload; time clock changes are not observed here.
        BroadcastManager.observeBroadcast(isObserved,
                SyncableEntity.getDataDidChangeEventName(DBEmployee.class),
                mModuleDataChanged);
    }
}
