/*
 * Clocks the selected employee in or out with one button and shows the time of the last change. A
 * click either closes the employee's last record with the current time or saves a new record with
 * the current time as clock-in. It then broadcasts the change, refreshes the view and notifies the
 * listener. setEmployee and reloadData only refresh the view, which does nothing before
 * onCreateView binds it.
 */
package com.velmeren.UI.Modules.TimeClock;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.text.DateFormat;

/**
 * Clocks the employee in, or out of the open time clock record.
 */
public class TimeClockInOutFragment extends ICFragment implements TimeClockSubPage {

    /**
     * Told after each clock in or out, once the record is saved and the view refreshed.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onClockInOutFinished();
    }

    private DBEmployee mEmployee;
    private Button mClockInOutButton;
    private TextView mLastClockTextView;

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void setEmployee(DBEmployee employee) {
        mEmployee = employee;
        invalidateView();
    }

    @Override
    public void reloadData() {
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_clock_in_out, container, false);

        mClockInOutButton = (Button) view.findViewById(R.id.clock_in_out_button);
        mLastClockTextView = (TextView) view.findViewById(R.id.last_clock_text_view);

        mClockInOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clockInOut();
            }
        });

        invalidateView();
        return view;
    }

    private void clockInOut() {
        if (mEmployee == null) {
            return;
        }

        // Clocking out changes the last record in place. Clocking in always adds a new record for
        // the session's company.
        if (mEmployee.isClockedIn()) {
            DBTimeClock timeClock = mEmployee.getLastTimeClock();
            timeClock.clockOutTime = DateUtil.sqlNow();
            timeClock.saveWithoutRelations();
        } else {
            DBTimeClock timeClock = new DBTimeClock();
            timeClock.companyId = UserSession.getInstance().getCurrentCompanyId();
            timeClock.employeeId = mEmployee.id;
            timeClock.clockInTime = DateUtil.sqlNow();
            timeClock.saveWithoutRelations();
        }

        // The broadcast lets other observers of DBTimeClock records refresh.
        BroadcastManager.broadcastEntityChanges(DBTimeClock.class);
        invalidateView();

        if (getListener() != null) {
            getListener().onClockInOutFinished();
        }
    }

    private void invalidateView() {
        if (mClockInOutButton == null) {
            return;
        }

        // The button stays disabled until an employee is set, and then reads clock out or clock in
        // from isClockedIn.
        mClockInOutButton.setEnabled(mEmployee != null);
        boolean isClockedIn = mEmployee != null && mEmployee.isClockedIn();
        mClockInOutButton.setText(isClockedIn ? R.string.clock_out : R.string.clock_in);

        DBTimeClock lastTimeClock = mEmployee == null ? null : mEmployee.getLastTimeClock();
        String lastClockText = null;
        if (lastTimeClock != null) {
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            // The clock-out time is shown when set, otherwise the clock-in time, so an open record
            // shows when the shift began.
            lastClockText = lastTimeClock.clockOutTime != null
                    ? format.format(lastTimeClock.clockOutTime)
                    : format.format(lastTimeClock.clockInTime);
        }
        // A null text, when there is no employee or no record, clears the label.
        mLastClockTextView.setText(lastClockText);
    }

    @Override
    public EventListener getListener() {
        // The cast assumes the listener set on this fragment implements this EventListener.
        return (EventListener) super.getListener();
    }
}
