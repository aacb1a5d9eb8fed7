/*
 * The time clock detail screen. A header shows the selected employee's name, clock status, phone
 * and avatar, and a tab strip plus view pager holds three sub-pages: clock in/out, schedule and
 * history. setEmployee updates the header and hands the employee to every sub-page. Employee or
 * time clock data-change broadcasts refresh only the header. The clock in/out page reports
 * completion through this fragment to its own listener. The sub-page list is rebuilt each time the
 * view is created, and the tab order must match the list order because the pager maps tab
 * positions onto list indexes.
 */
package com.velmeren.UI.Modules.TimeClock;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.legacy.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Listeners.SimpleTabSelectedListener;
import com.velmeren.UI.Shared.Controls.ICViewPager;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.ImageTextPlaceholderView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class TimeClockDetails extends ICFragment implements TimeClockInOutFragment.EventListener
{

    /**
     * Listener the host implements to learn that a clock in or out has finished.
     */
    public interface EventListener extends ICFragment.EventListener
    {
        void onClockInOutFinished();
    }

    private ImageTextPlaceholderView mEmployeeIconImageView;
    private TextView mCurrentStatusTextView;
    private TextView mEmployeeNameTextView;
    private TextView mEmployeePhoneTextView;
    private TextView mWelcomeTextView;
    private DBEmployee mEmployee;
    /**
     * The index here is the pager position, and it must line up with the tab order in initTabs.
     */
    private List<TimeClockSubPage> mSubPages = new ArrayList<>();

    private ICViewPager mViewPager;
    private TabLayout mTabLayout;

    private View mMenuButton;

    public List<TimeClockSubPage> getSubPages(){
        return mSubPages;
    }

    @Override
    public EventListener getListener() {
        // Assumes whatever listener was set implements this fragment's EventListener.
        return (EventListener)super.getListener();
    }

    public DBEmployee getEmployee(){
        return mEmployee;
    }

    public void setEmployee(DBEmployee employee){
        mEmployee = employee;
        invalidateView();

        // Every sub-page gets the same employee, so all three tabs show the one chosen in the
        // header.
        for(TimeClockSubPage subPage : getSubPages()){
            subPage.setEmployee(mEmployee);
        }
    }

    public void reloadData(){
        for(TimeClockSubPage subPage : getSubPages()){
            subPage.reloadData();
        }
    }

    // region Broadcasts
    private BroadcastReceiver mModuleDataChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    @Override
    protected void observeBroadcasts(boolean isObserved) {
        super.observeBroadcasts(isObserved);

        BroadcastManager.observeBroadcasts(isObserved,
                mModuleDataChanged,
                SyncableEntity.getDataDidChangeEventName(DBEmployee.class),
                SyncableEntity.getDataDidChangeEventName(DBTimeClock.class));
    }
    // endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_clock_details, container, false);
        mTabLayout = view.findViewById(R.id.tab_layout);
        mViewPager = view.findViewById(R.id.view_pager);
        mMenuButton = view.findViewById(R.id.time_clock_menu);
        mEmployeeIconImageView = view.findViewById(R.id.employee_icon);
        mCurrentStatusTextView = view.findViewById(R.id.clock_in_status);
        mEmployeeNameTextView = view.findViewById(R.id.employee_name_text_view);
        mEmployeePhoneTextView = view.findViewById(R.id.employee_phone);
        mWelcomeTextView = view.findViewById(R.id.welcome_text);

        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DBEmployee employee = getEmployee();
                // With no employee selected the menu button does nothing.
                if (employee == null) {
                    return;
                }
                // The negative y offset of the button's height lifts the popup so its top lines up
                // with the button's top instead of its bottom.
                new EmployeeMenuPopUpWindow(getActivity(), employee, getChildFragmentManager())
                        .showAsDropDown(mMenuButton, 0, -mMenuButton.getHeight());
            }
        });

        // invalidateView needs the text views found above. The sub-pages must exist before
        // initTabs sets the adapter, whose getCount reads the list.
        invalidateView();
        setUpSupPages();
        initTabs();
        return view;
    }

    private void setUpSupPages(){
        // Cleared so a recreated view does not append a second set of pages; each call makes new
        // fragment instances.
        getSubPages().clear();
        DBEmployee employee = getEmployee();

        TimeClockInOutFragment fragment = new TimeClockInOutFragment();
        fragment.setEmployee(employee);
        // Only the clock in/out page reports back, which lets onClockInOutFinished pass the event
        // on.
        fragment.setListener(this);
        getSubPages().add(fragment);

        TimeClockScheduleFragment timeClockScheduleFragment = new TimeClockScheduleFragment();
        timeClockScheduleFragment.setEmployee(employee);
        getSubPages().add(timeClockScheduleFragment);

        TimeClockHistoryFragment timeClockHistoryFragment = new TimeClockHistoryFragment();
        timeClockHistoryFragment.setEmployee(employee);
        getSubPages().add(timeClockHistoryFragment);
    }

    private void initTabs(){
        setupTab(R.string.ic_timer, R.string.clock_in_out);
        setupTab(R.string.ic_today, R.string.schedule);
        setupTab(R.string.ic_history, R.string.clock_in_history);

        // Tab taps move the pager to the same position.
        mTabLayout.addOnTabSelectedListener(new SimpleTabSelectedListener(){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }
        });

        // The child fragment manager is used because the pages live inside this fragment. Each
        // position returns the matching sub-page's fragment.
        mViewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return getSubPages().get(position).getFragment();
            }

            @Override
            public int getCount() {
                return getSubPages().size();
            }
        });
    }

    private void setupTab(int resIconId, int resTitleId){
        TabLayout.Tab tab = mTabLayout.newTab();
        // Inflated with no parent because the tab itself hosts this view as its custom view.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.tab_customer_details, null);
        tab.setCustomView(view);
        MaterialGlyphView iconView = (MaterialGlyphView)view.findViewById(R.id.tab_icon);
        TextView titleView = (TextView)view.findViewById(R.id.tab_name);
        iconView.setText(resIconId);
        titleView.setText(LocalizationManager.getString(resTitleId));
        mTabLayout.addTab(tab);
    }

    private void invalidateView(){
        // With no employee the name and status are null, which clears those text views.
        boolean isEmployeeSelected = mEmployee != null;
        boolean isClockedIn = isEmployeeSelected && mEmployee.isClockedIn();
        String employeeName = isEmployeeSelected ? mEmployee.fullName : null;
        String employeeStatus = isEmployeeSelected ? mEmployee.getTimeClockStatus().getTitle() : null;
        // Clocked-in employees get the complete-status color; everyone else gets the accent color.
        int statusColorId = isClockedIn ? R.color.order_status_complete : R.color.ic_theme_accent_color;

        mEmployeeNameTextView.setText(employeeName);
        mCurrentStatusTextView.setText(employeeStatus);
        mCurrentStatusTextView.setTextColor(getResources().getColor(statusColorId));

        if (isEmployeeSelected) {
            // The cell phone is preferred over the main phone. If both are empty the phone row is
            // hidden; for example, an empty cell phone with phone "5550100" shows the formatted
            // main phone.
            String phone = !TextUtils.isEmpty(mEmployee.cellPhone) ? mEmployee.cellPhone : mEmployee.phone;
            boolean showPhoneTextView = !TextUtils.isEmpty(phone);
            if (showPhoneTextView) {
                mEmployeePhoneTextView.setText(LocalizationManager.formatPhoneNumber(phone));
            }
            mEmployeePhoneTextView.setVisibility(showPhoneTextView ? View.VISIBLE : View.GONE);
        } else {
            mEmployeePhoneTextView.setVisibility(View.GONE);
        }
        // The welcome text stands in for the header only while no employee is selected.
        mWelcomeTextView.setVisibility(isEmployeeSelected ? View.GONE : View.VISIBLE);

        loadEmployeeAvatar(mEmployee);
    }

    private void loadEmployeeAvatar(DBEmployee employee){
        // Clears the previous avatar first, and a null employee gets an empty placeholder, so
        // nothing from the last employee remains.
        mEmployeeIconImageView.getImageView().setImageUrl(null, null);
        if (employee == null) {
            mEmployeeIconImageView.setPlaceholderText("");
            return;
        }
        if (employee.imageUrl != null) {
            mEmployeeIconImageView.getImageView().setImageUrl(employee.imageUrl, ImageLoadingManager.getImageLoader());
        }
        mEmployeeIconImageView.setPlaceholderText(employee.getInitials());
    }

    // region TimeClockInOutFragment.EventListener
    @Override
    public void onClockInOutFinished() {
        // The event is dropped if no listener is attached.
        if(getListener() == null) return;
        getListener().onClockInOutFinished();
    }
    // endregion
}
