/*
 * Lists the employee's time clock records, newest clock-in first, as start–end text rows.
 * setEmployee and onCreateView both call reloadData, which runs the query only once the list view
 * exists. So an employee set before the view is created still shows when it appears.
 */
package com.velmeren.UI.Modules.TimeClock;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The employee's clock in and clock out times, the latest first.
 */
public class TimeClockHistoryFragment extends ICFragment implements TimeClockSubPage {
    private DBEmployee mEmployee;
    private ListView mListView;

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void setEmployee(DBEmployee employee) {
        mEmployee = employee;
        reloadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_clock_history, container, false);
        mListView = (ListView) view.findViewById(R.id.time_clock_history_list_view);
        reloadData();
        return view;
    }

    @Override
    public void reloadData() {
        // Without a list view there is nothing to fill; onCreateView calls this again.
        if (mListView == null) {
            return;
        }

        List<String> rows = new ArrayList<>();
        // With no employee, or an employee not saved yet (id null), the list is empty.
        if (mEmployee != null && mEmployee.id != null) {
            // Records marked deleted are left out.
            List<DBTimeClock> timeClocks = new Select().from(DBTimeClock.class)
                    .where("employeeId = ? AND isDeleted = 0", mEmployee.id)
                    .orderBy("clockInTime DESC")
                    .execute();

            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            for (DBTimeClock timeClock : timeClocks) {
                // A missing time shows as empty text, so an open record reads as its clock-in
                // time, a dash, and nothing after it.
                String clockIn = timeClock.clockInTime == null ? "" : format.format(timeClock.clockInTime);
                String clockOut = timeClock.clockOutTime == null ? "" : format.format(timeClock.clockOutTime);
                rows.add(String.format("%s \u2013 %s", clockIn, clockOut));
            }
        }

        // A new adapter replaces the old one on each reload.
        mListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }
}
