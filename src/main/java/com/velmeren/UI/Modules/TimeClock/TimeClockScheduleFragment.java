/*
 * A schedule tab that keeps the employee it is given; it inflates no view, and reloadData
 * refreshes nothing.
 */
package com.velmeren.UI.Modules.TimeClock;

import android.app.Fragment;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class TimeClockScheduleFragment extends ICFragment implements TimeClockSubPage {
    private DBEmployee mEmployee;

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void setEmployee(DBEmployee employee) {
        mEmployee = employee;
    }

    @Override
    public void reloadData() {
    }
}
