package com.velmeren.UI.Modules.TimeClock;

import android.app.Fragment;

import com.velmeren.DB.Models.DBEmployee;

/** A tab of the time clock details for the selected employee. */
public interface TimeClockSubPage {
    Fragment getFragment();

    void setEmployee(DBEmployee employee);

    void reloadData();
}
