/*
 * Runs the booking calendar screen. It embeds a calendar child fragment and a navigation stack of
 * booking forms, wires the toolbar buttons, and answers sync and data-change broadcasts by
 * reloading the calendar, the working-hour window and the waitlist indicator. Booking actions
 * arrive through the calendar's listener callbacks: a tap, the more-options menu, a double tap on
 * empty space or a press on an employee header. Those callbacks lead to methods here that change a
 * status, cancel, rebook, transfer or open an edit form, and most of them end in reloadData.
 * Bookings queued for checkout, and deposit refunds or charges, go to the register module in an
 * activate-module broadcast. Most methods touch views bound in onCreateView, so they must not run
 * before it.
 */
package com.velmeren.UI.Modules.Booking;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingGroups;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBBookingRetentionType;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCompanyHour;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBRegisterTask;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.Helpers.Intents.ActivateModuleIntentBuilder;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Booking.New.AppointmentFragment;
import com.velmeren.UI.Modules.Booking.New.BaseNewBookingFragment;
import com.velmeren.UI.Modules.Booking.New.BlockTimeFragment;
import com.velmeren.UI.Modules.Booking.New.WaitlistFragment;
import com.velmeren.UI.Modules.Booking.Settings.BookingSettingsDialog;
import com.velmeren.UI.Modules.Booking.Settings.BookingSettingsFragment;
import com.velmeren.UI.Modules.Booking.Transfer.BookingTransferDialog;
import com.velmeren.UI.Modules.Booking.Waitlist.BookingWaitlistDialog;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Coordinates the booking screen. It implements the listener interfaces of the form items, the
 * new-booking forms, the calendar, the waitlist dialog, the settings fragment and the transfer
 * dialog, so every child component reports back to this one class, and each callback below turns
 * one of those events into data changes and a redraw.
 */
public class BookingFragment extends ModuleDetailFragment
        implements FormItem.EventListener,
        BaseNewBookingFragment.EventListener,
        BookingCalendarFragment.EventListener,
        BookingWaitlistDialog.EventListener,
        BookingSettingsFragment.EventListener,
        BookingTransferDialog.EventListener {

    /**
     * One action name serves as both the result action passed to
     * DBRegisterTask.createDownloadOrderTask and an action observed in observeBroadcasts, so the
     * download's completion broadcast reaches mDepositOrderForRefundDownloadedReceiver.
     */
    private static final String
        DEPOSIT_ORDER_FOR_REFUND_DOWNLOADED = "DEPOSIT_ORDER_FOR_REFUND_DOWNLOADED";

    /**
     * REFRESHING lasts from a refresh-button sync until a data-refresh or sync-stop broadcast, or
     * until onResume sees a stopped SyncManager. invalidateView shows the progress bar in its
     * place and hides the refresh button.
     */
    private enum State {
        DEFAULT,
        REFRESHING
    }

    /**
     * Each constant pairs a title resource with the form class that showBookingEditingFormWithType
     * creates by reflection. The declaration order matters because the type picker lists values()
     * in order and maps the clicked index back through values()[which].
     */
    public enum BookingType {
        BOOKING(R.string.book, AppointmentFragment.class),
        WAITLIST(R.string.book_waitlist, WaitlistFragment.class),
        BLOCK_TIME(R.string.book_block_time, BlockTimeFragment.class);

        private int mTitle;
        private Class<? extends BaseNewBookingFragment> mFragmentClass;

        /**
         * The form class needs a public no-argument constructor, because newInstance is the only
         * way it is created.
         */
        BookingType(int titleResourceId, Class<? extends BaseNewBookingFragment> fragmentClass) {
            mTitle = titleResourceId;
            mFragmentClass = fragmentClass;
        }

        public Class<? extends BaseNewBookingFragment> getFragmentClass() {
            return mFragmentClass;
        }

        /**
         * The localized title serves both as the row label in the type picker and as the form's
         * navigation title in onNewBookingTypeSelected.
         */
        @Override
        public String toString() {
            return LocalizationManager.getString(mTitle);
        }
    }

    /**
     * Menu entries for the more-options dialog. The ArrayAdapter renders each row through
     * toString, so the label comes from the localized resource and not from the constant name.
     */
    public enum BookingAction {
        CHECK_IN(R.string.booking_action_check_in),
        APPOINTMENT_STATUS(R.string.appointment_status),
        UNDO_CHECK_IN(R.string.booking_action_undo_check_in),
        CHECK_OUT(R.string.booking_action_check_out),
        ADD_TO_CHECK_OUT(R.string.booking_add_to_checkout),
        REMOVE_FROM_CHECK_OUT(R.string.booking_remove_from_checkout),
        REBOOK(R.string.booking_rebook),
        EDIT(R.string.booking_action_edit),
        CANCEL(R.string.booking_action_cancel);

        private int mTitleRes;

        BookingAction(int resId) {
            mTitleRes = resId;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleRes);
        }
    }

    /**
     * Created at construction so that the constructor can register this fragment as its listener
     * before any view exists. The same instance is placed into the calendar container whenever
     * onCreateView builds the layout.
     */
    private BookingCalendarFragment mBookingCalendarFragment = new BookingCalendarFragment();
    /**
     * Stack of booking edit forms shown inside mBookingFormContainer. Hiding the container empties
     * it, and isCurrentBookingFormDirty scans it for unsaved changes.
     */
    private NavigationFragment mBookingFormNavigation = new NavigationFragment();

    private View mBookingFormContainer;
    private SegmentedControlFormItem mDateRangeItem;
    private FloatingActionButton mAddBookingFAB;
    private Button mCheckOutButton;
    private TextView mCheckOutBadgeTextView;
    private Button mWaitlistButton;
    private Button mSettingsButton;
    private Button mRefreshButton;
    private ProgressBar mRefreshProgressBar;
    private Button mDateBackButton;
    private Button mDateForwardButton;
    private Button mDateCalendarButton;

    /**
     * Bookings queued for checkout. addToCheckOut and removeFromCheckOut store and remove first
     * parts, so one multi-part booking counts as a single entry. The set's size becomes the
     * checkout badge, and onCheckOutPressed empties it.
     */
    private Set<DBBooking> mCheckOutBookings = new HashSet<>();

    /**
     * Mirrors the container's visibility so that setIsBookingFormContainerVisible can ignore a
     * call that would change nothing.
     */
    private boolean mIsBookingFormContainerVisible = false;
    /**
     * Set by updateWaitlistCount and read only by invalidateView to show or hide the waitlist
     * button.
     */
    private boolean mShouldShowWaitlist = false;
    private State mState = State.DEFAULT;

    /**
     * The info popup currently open. processInfoForPage dismisses it before opening a form, and
     * its dismiss listener resets the field to null.
     */
    private BookingInfoPopup mInfoPopup;

    public boolean isBookingFormContainerVisible() {
        return mIsBookingFormContainerVisible;
    }

    /**
     * Shows or hides the form side panel and keeps the add button in the opposite state. Repeated
     * calls with the same value return at once, so the stack is not cleared twice and the button
     * does not animate again.
     */
    public void setIsBookingFormContainerVisible(boolean toVisible) {
        if (mIsBookingFormContainerVisible == toVisible) {
            return;
        }

        mIsBookingFormContainerVisible = toVisible;

        // Clearing the stack before hiding means the next opening starts from an empty stack, and
        // an abandoned form no longer counts in isCurrentBookingFormDirty.
        if (!toVisible) {
            mBookingFormNavigation.setFragmentsAnimated(null, false);
        }

        mBookingFormContainer.setVisibility(!toVisible ? View.GONE : View.VISIBLE);

        // While a form is open the add button is hidden, so a second new-booking flow cannot start
        // from it.
        if (toVisible) {
            mAddBookingFAB.hide();
        } else {
            mAddBookingFAB.show();
        }
    }

    public State getState() {
        return mState;
    }

    /**
     * Each state change redraws the toolbar at once, so this requires the views from onCreateView.
     */
    public void setState(State state) {
        this.mState = state;
        invalidateView();
    }

    /**
     * The calendar listener and the receivers are set up at construction, so the receiver fields
     * are already filled by the time observeBroadcasts hands them to BroadcastManager.
     */
    public BookingFragment() {
        super();
        mBookingCalendarFragment.setListener(this);
        this.initBroadcastReceivers();
    }

    /**
     * One method both registers and unregisters, depending on observe, so the action lists stay
     * the same in both directions. Each receiver gets its own group of actions, and several entity
     * data-change events share one reaction.
     */
    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        // Permission changes and customer data changes both lead to a full reload, so they share
        // one receiver through a combined action group.
        IntentActionsGroup actions = new IntentActionsGroup();
        actions.addActions(IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
        actions.addActions(SyncableEntity.getDataDidChangeEventName(DBCustomer.class));
        BroadcastManager.observeBroadcasts(observe, mCustomerDataDidChangeReceiver, actions.toArray());

        BroadcastManager.observeBroadcasts(
                observe, mCompanyHoursDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBCompanyHour.class),
                SyncableEntity.getDataDidChangeEventName(DBCompany.class));

        // BOOKING_DATA_DID_REFRESH and SYNC_DID_STOP both end a refresh. The receiver acts only on
        // the first one, because the state check makes later ones no-ops.
        BroadcastManager.observeBroadcasts(
                observe, mBookingDataDidRefreshReceiver,
                "BOOKING_DATA_DID_REFRESH", "SYNC_DID_STOP");

        // A finished booking sync scenario, or any change to bookings or booking resources, causes
        // a full reload.
        BroadcastManager.observeBroadcasts(
                observe, mBookingSyncScenarioDidFinishReceiver,
                "BOOKING_SYNC_SCENARIO_DID_FINISH",
                SyncableEntity.getDataDidChangeEventName(DBBookingResources.class),
                SyncableEntity.getDataDidChangeEventName(DBBooking.class));

        BroadcastManager.observeBroadcast(observe, "SYNC_TASK_DID_FAIL", mSyncTaskDidFailReceiver);

        BroadcastManager.observeBroadcasts(
                observe, mDepositOrderForRefundDownloadedReceiver,
                DEPOSIT_ORDER_FOR_REFUND_DOWNLOADED);
    }

    private BroadcastReceiver mSyncTaskDidFailReceiver;
    public BroadcastReceiver mBookingSyncScenarioDidFinishReceiver;
    public BroadcastReceiver mCompanyHoursDidChangeReceiver;
    public BroadcastReceiver mCustomerDataDidChangeReceiver;
    public BroadcastReceiver mBookingDataDidRefreshReceiver;
    public BroadcastReceiver mDepositOrderForRefundDownloadedReceiver;

    /**
     * Builds the six receivers that observeBroadcasts registers. Each one reacts by reloading a
     * different part of the screen.
     */
    private void initBroadcastReceivers() {
        mSyncTaskDidFailReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The last sync error is surfaced only while a user-started refresh is running.
                // Failures of other sync tasks are ignored by this screen.
                if (BookingFragment.this.getState() == State.REFRESHING) {
                    BroadcastManager.sendBroadcast(new Intent("DISPLAY_LAST_SYNC_ERROR"));
                }
            }
        };

        // Subclasses ICFragment.UiThreadBroadcastReceiver and puts its work in handleIntent
        // instead of onReceive. reloadData reloads the calendar and also redraws the toolbar
        // views.
        mBookingSyncScenarioDidFinishReceiver = new ICFragment.UiThreadBroadcastReceiver() {
            @Override
            public void handleIntent(Context context, Intent intent) {
                BookingFragment.this.reloadData();
            }
        };

        // A company or company-hours change can move the working-hour window, so the calendar
        // bounds are recomputed and the range options are read again from
        // TimeRange.getAllAvailable.
        mCompanyHoursDidChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mBookingCalendarFragment != null) {
                    reloadWorkingHours();
                }

                setUpTimeRangePicker();
            }
        };

        mCustomerDataDidChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mBookingCalendarFragment != null) {
                    reloadData();
                }
            }
        };

        mBookingDataDidRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The state check makes this run once per refresh. The first qualifying broadcast
                // returns to DEFAULT and reloads, and any later one arrives in DEFAULT and is
                // ignored.
                if (mBookingCalendarFragment != null && getState() != State.DEFAULT) {
                    setState(State.DEFAULT);
                    reloadData();
                }
            }
        };

        mDepositOrderForRefundDownloadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The downloaded order's id arrives in the intent extras. The Intent overload of
                // processBookingWithDepositOrder reads it and sends the refund.
                processBookingWithDepositOrder(intent, DBBooking.DepositAction.Refund);
            }
        };
    }

    /**
     * Builds the screen once. On later calls it returns the cached view, so the bindings, click
     * listeners and child fragment placements from the first call stay in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning early keeps the fragment transaction below from running again on an already
        // populated layout.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_booking, container, false);

        mBookingFormContainer = view.findViewById(R.id.booking_form_container);

        mDateRangeItem = (SegmentedControlFormItem) view.findViewById(R.id.date_range_item);
        mAddBookingFAB = (FloatingActionButton) view.findViewById(R.id.add_booking_fab);

        mCheckOutButton = (Button) view.findViewById(R.id.check_out_button);
        mCheckOutBadgeTextView = (TextView) view.findViewById(R.id.checkout_badge_text_view);
        mWaitlistButton = (Button) view.findViewById(R.id.waitlist_button);
        mSettingsButton = (Button) view.findViewById(R.id.settings_button);
        mRefreshButton = (Button) view.findViewById(R.id.refresh_button);
        mRefreshProgressBar = (ProgressBar) view.findViewById(R.id.refresh_progress_bar);

        mDateBackButton = (Button) view.findViewById(R.id.date_back_button);
        mDateForwardButton = (Button) view.findViewById(R.id.date_forward_button);
        mDateCalendarButton = (Button) view.findViewById(R.id.date_calendar_button);

        mAddBookingFAB.setOnClickListener(mAddButtonOnClickListener);
        mCheckOutButton.setOnClickListener(mCheckOutButtonOnClickListener);
        mWaitlistButton.setOnClickListener(mWaitlistButtonOnClickListener);
        mSettingsButton.setOnClickListener(mSettingsButtonOnClickListener);
        mRefreshButton.setOnClickListener(mRefreshButtonOnClickListener);
        mDateBackButton.setOnClickListener(mDateBackButtonListener);
        mDateForwardButton.setOnClickListener(mDateForwardButtonListener);
        mDateCalendarButton.setOnClickListener(mDateCalendarButtonListener);

        // Places the calendar and the form stack into this layout's containers through
        // getFragmentManager. commit is asynchronous, so the child fragments attach after this
        // method returns.
        getFragmentManager().beginTransaction()
                .replace(R.id.booking_calendar_container, mBookingCalendarFragment)
                .replace(R.id.booking_form_container, mBookingFormNavigation)
                .commit();

        // Sets the visible hour window before the first draw, using the company's settings and the
        // calendar's current date and range.
        reloadWorkingHours();

        // On non-tablet devices the range selector is hidden. setUpTimeRangePicker still runs in
        // onResume and puts the calendar on the kept value, or on Day.
        if (!ICDevice.isTablet()) {
            mDateRangeItem.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Refreshes the range selector's options and keeps the current selection when it is still
     * offered. The calendar ends up on the same range as the selector.
     */
    private void setUpTimeRangePicker() {
        if (mDateRangeItem == null) {
            return;
        }

        BookingCalendarFragment.TimeRange currentValue =
                (BookingCalendarFragment.TimeRange) mDateRangeItem.getValue();

        // The listener is detached while the options are replaced, so any value change that
        // setOptionsModels triggers is not handled as a user selection in onFormItemValueChanged.
        mDateRangeItem.setListener(null);

        List<BookingCalendarFragment.TimeRange> options =
                BookingCalendarFragment.TimeRange.getAllAvailable();

        mDateRangeItem.setOptionsModels(options);
        mDateRangeItem.setListener(this);

        // Falls back to Day when nothing was selected yet or the old choice is no longer offered.
        // For example, a previous Week selection falls back to Day when getAllAvailable stops
        // returning Week.
        if (currentValue == null || options.contains(currentValue) == false) {
            currentValue = BookingCalendarFragment.TimeRange.Day;
        }

        mBookingCalendarFragment.setTimeRange(currentValue);
        mDateRangeItem.setValue(currentValue);
    }

    @Override
    public void onTotalBookedPercentageCalculated(int bookedSlots) {
        String dayLabelText = (bookedSlots == 0) ?
                BookingCalendarFragment.TimeRange.Day.toString() :
                String.format("%s (%s%% booked)",
                        BookingCalendarFragment.TimeRange.Day.toString(),
                        String.valueOf(bookedSlots));

        TabLayout.Tab dayTab = mDateRangeItem.getTabLayout().getTabAt(0);

        // TabLayout.getTabAt returns null when there is no tab at that index, for example before
        // any options are set, so no label is changed then.
        if (dayTab == null) {
            return;
        }

        dayTab.setText(dayLabelText);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads calendar data, the waitlist flag and the toolbar state once the view is in place.
        reloadData();
    }

    @Override
    public void onActivated() {
        super.onActivated();

        // Sends a badge count of 0 for the company's booking module type, with IS_INCREMENTAL set
        // to false.
        IntentBuilder.moduleBadgeCountDidChange(
                Module.getTypeForCompany(Module.Type.BOOKING), 0L)
                .putExtra("IS_INCREMENTAL", false)
                .broadcast();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Covers a fragment that was still REFRESHING while SyncManager had already stopped. It is
        // returned to DEFAULT so the refresh button comes back.
        boolean isSyncStopped = (SyncManager.getInstance().getState() == SyncManager.State.STOPPED);

        if (getState() == State.REFRESHING && isSyncStopped) {
            setState(State.DEFAULT);
        }

        // The range options are read again on every resume, because company settings may have
        // changed since the last one.
        setUpTimeRangePicker();
    }

    /**
     * Sets the calendar's time-slot settings and its visible hour window. The calendar's current
     * date and range decide which working window applies, so this has to run again after any date
     * or range change: the date buttons, the range selector and saves all call it. It always
     * finishes by setting the bounds and invalidating the calendar.
     */
    private void reloadWorkingHours() {
        if (mBookingCalendarFragment == null) {
            return;
        }

        DBCompany company = DBCompany.currentCompany();

        if (company != null) {
            mBookingCalendarFragment.setTimeSlotSettings(company.timeSlotTime, company.timeSlotDividers);
        }

        // Default window: the whole day, 0 to 24. It stays in use when there is no current
        // company, when only-business-hours is off, or when no working hours are stored.
        float minHour = 0;
        float maxHour = 24;

        boolean showOnlyBusinessHours = (company != null && company.showOnlyBusinessHour);

        if (showOnlyBusinessHours) {
            DBCompanyHour companyWorkingHours = DBCompanyHour.getCurrentCompanyWorkingHours();

            if (companyWorkingHours != null) {
                Date currentDate = mBookingCalendarFragment.getDateToShow();

                Pair<Date, Date> dateRange;

                // The Week range uses the week's combined working window. All other ranges use the
                // single date's window.
                if (mBookingCalendarFragment.getTimeRange() == BookingCalendarFragment.TimeRange.Week) {
                    dateRange = companyWorkingHours.getWorkingTimeForWeek(currentDate);
                } else {
                    dateRange = companyWorkingHours.getWorkingTimeForDate(currentDate);
                }

                Pair<Float, Float> hours = getMinMaxHourFromDate(dateRange.first, dateRange.second);
                minHour = hours.first;
                maxHour = hours.second;
            }
        }

        mBookingCalendarFragment.setMinMaxHour(minHour, maxHour);
        mBookingCalendarFragment.invalidateView();
    }

    /**
     * Turns a working window into whole-hour bounds. The start hour is truncated and the end hour
     * rounds up when it has minutes. For example, 08:45 to 17:30 gives 8 and 18, and 09:00 to
     * 17:00 gives 9 and 17. Seconds are ignored, so an end of 17:00:30 still gives 17. Both dates
     * are read in the default time zone.
     */
    private Pair<Float, Float> getMinMaxHourFromDate(Date startDate, Date endDate) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(startDate);
        float minHour = calendar.get(Calendar.HOUR_OF_DAY);

        calendar.setTime(endDate);
        float maxHour = calendar.get(Calendar.HOUR_OF_DAY);

        // Any minute past the hour widens the window by one hour so the last partial hour stays
        // visible.
        if (calendar.get(Calendar.MINUTE) >= 1) {
            maxHour += 1;
        }

        return new Pair<>(minHour, maxHour);
    }

    /**
     * Reloads everything the screen shows: calendar contents, then the waitlist flag, then the
     * toolbar. Most actions that change data end here.
     */
    private void reloadData() {
        if (mBookingCalendarFragment != null) {
            mBookingCalendarFragment.reloadData();
        }

        updateWaitlistCount();
        invalidateView();
    }

    /**
     * The waitlist button is shown only when at least one waitlist booking is neither deleted nor
     * cancelled and ends after the current moment. An entry that ended yesterday does not count.
     * Only the count > 0 result is kept.
     */
    private void updateWaitlistCount() {
        Calendar calendar = Calendar.getInstance();

        mShouldShowWaitlist = new Select().from(DBBooking.class)
                .where("statusId == ?", DBBooking.BookingStatus.Waitlist.getId())
                .and("isDeleted = 0")
                .and("cancelDates IS NULL")
                .and("endDate > ?", calendar.getTimeInMillis())
                .count() > 0;
    }

    /**
     * Redraws the toolbar from the current fields alone and loads no data. It needs the views
     * bound in onCreateView and the calendar's date.
     */
    private void invalidateView() {
        String formattedDate = LocalizationManager.formatDate(mBookingCalendarFragment.getDateToShow(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR);

        boolean isCheckoutEmpty = mCheckOutBookings.isEmpty();

        boolean shouldShowAppointmentControls = (getState() == State.DEFAULT);
        boolean shouldShowRefreshProgressBar = (getState() == State.REFRESHING);

        mDateCalendarButton.setText(formattedDate);
        // INVISIBLE keeps the checkout button's space in the layout, and the badge copies its
        // visibility so that both always show or hide together.
        mCheckOutButton.setVisibility(isCheckoutEmpty ? View.INVISIBLE : View.VISIBLE);
        mCheckOutBadgeTextView.setVisibility(mCheckOutButton.getVisibility());
        mCheckOutBadgeTextView.setText(String.valueOf(mCheckOutBookings.size()));
        mWaitlistButton.setVisibility(mShouldShowWaitlist ? View.VISIBLE : View.INVISIBLE);
        // The refresh button and the progress bar are exclusive: DEFAULT shows only the button,
        // REFRESHING shows only the bar.
        mRefreshButton.setVisibility(shouldShowAppointmentControls ? View.VISIBLE : View.GONE);
        mRefreshProgressBar.setVisibility(shouldShowRefreshProgressBar ? View.VISIBLE : View.GONE);
    }

    /**
     * Lists the booking types in values() order, so mBookingCreateDialogOnClickListener can map
     * the clicked index straight back to a constant.
     */
    private void showNewBookingTypePicker() {
        BookingType[] possibleValues = BookingType.values();
        CharSequence[] dialogSelections = new CharSequence[possibleValues.length];

        for (int i = 0; i < dialogSelections.length; i++) {
            dialogSelections[i] = possibleValues[i].toString();
        }

        float density = getActivity().getResources().getDisplayMetrics().density;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(dialogSelections, mBookingCreateDialogOnClickListener);

        AlertDialog bookingTypeDialog = builder.create();
        Window window = bookingTypeDialog.getWindow();

        WindowManager.LayoutParams layoutParams = window.getAttributes();

        // Anchors the dialog to the bottom-end corner, offset by 20 dp on both axes. At density
        // 2.0 that is 40 px for x and y. The attributes are changed after create and before show,
        // so the dialog opens already in that place.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.END;
        layoutParams.x = (int) (density * 20);
        layoutParams.y = layoutParams.x;

        window.setAttributes(layoutParams);

        bookingTypeDialog.show();
    }

    /**
     * Prepares a booking for the form. The given booking is reused, or a new one is created when
     * none is given. A fresh header is always assigned, which replaces any header the given
     * booking had. A missing start date is derived from the displayed day and the current time.
     */
    private void onNewBookingTypeSelected(BookingType selectedBookingType, DBBooking existingBooking) {
        DBBooking booking = existingBooking == null ? new DBBooking() : existingBooking;

        DBBookingHeader header = new DBBookingHeader();

        if (booking.startDate == null) {
            Calendar calendar = Calendar.getInstance();

            // Rounds the current minute to the nearest slot. With 15-minute slots and a clock at
            // 10:38, 38/15 = 2.53 rounds to 3, giving 45, so the start is 10:45 on the displayed
            // day. At 10:53 the result is 60, and the lenient default Calendar rolls that over to
            // 11:00.
            int slotIncrement = DBBooking.getTimeSlotIncrementInMinutes();
            int minutes = calendar.get(Calendar.MINUTE);
            int roundedMinutes = Math.round((float) minutes / slotIncrement) * slotIncrement;

            Calendar startDateCalendar = Calendar.getInstance();
            startDateCalendar.setTime(mBookingCalendarFragment.getDateToShow());

            startDateCalendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
            startDateCalendar.set(Calendar.MINUTE, roundedMinutes);
            // Zeroing seconds and milliseconds puts the start exactly on the slot boundary.
            startDateCalendar.set(Calendar.SECOND, 0);
            startDateCalendar.set(Calendar.MILLISECOND, 0);

            booking.startDate = DateUtil.toSqlDate(startDateCalendar.getTime());
        }

        booking.setHeader(header);

        // Block-time entries get no retention type. Appointments and waitlist entries start with
        // the first retention type.
        if (selectedBookingType != BookingType.BLOCK_TIME) {
            booking.setRetentionType(DBBookingRetentionType.getFirstRetentionType());
        }

        showBookingEditingFormWithType(selectedBookingType, booking, selectedBookingType.toString());
    }

    /**
     * Opens a form of the given type for the booking. When a form is already open with unsaved
     * changes, the opening runnable goes to ICAlertDialog.showSaveFormWarning instead of running
     * directly. A null booking is only logged and shown as an error toast.
     */
    private void showBookingEditingFormWithType(final BookingType selectedBookingType,
                                                final DBBooking booking,
                                                final String navBarTitle) {
        if (booking == null) {
            LogManager.log("Failed to edit appointment. Booking is empty.");
            ICAlertDialog.toastError("Failed to edit appointment. Booking is empty.");
            return;
        }

        // The opening steps are wrapped in a runnable so that they can either run at once or be
        // handed to the save warning unchanged.
        final Runnable openEditFormRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    BaseNewBookingFragment newBookingForm =
                            selectedBookingType.getFragmentClass().newInstance();

                    newBookingForm.setListener(BookingFragment.this);
                    newBookingForm.setBooking(booking);
                    newBookingForm.getNavigationItem().setTitle(navBarTitle);

                    // The form is pushed onto the side stack without animation, and the container
                    // is made visible only after that, so it never shows an empty stack.
                    mBookingFormNavigation.pushFragmentAnimated(newBookingForm, false);

                    setIsBookingFormContainerVisible(true);
                } catch (java.lang.InstantiationException | IllegalAccessException e) {
                    Log.e(getTag(), "Failed to create new booking form, stack trace:");
                    e.printStackTrace();
                }
            }
        };

        if (isBookingFormContainerVisible() && isCurrentBookingFormDirty()) {
            ICAlertDialog.showSaveFormWarning(openEditFormRunnable);
        } else {
            openEditFormRunnable.run();
        }
    }

    /**
     * Always edits the booking's first part. A Blocked first part opens the block-time form with
     * its own title. Every other status opens the appointment form.
     */
    private void editAppointment(DBBooking booking) {
        DBBooking firstPart = booking.getFirstPart();
        boolean isBlockTime = firstPart.statusId == DBBooking.BookingStatus.Blocked.getId();

        BookingType bookingType = isBlockTime ? BookingType.BLOCK_TIME : BookingType.BOOKING;
        int titleResId = isBlockTime ? R.string.edit_block_time : R.string.edit_appointment;

        showBookingEditingFormWithType(bookingType, firstPart, LocalizationManager.getString(titleResId));
    }

    /**
     * Queues the booking's first part for checkout. A first part that isInCart reports as already
     * in the cart is refused with an error. Adding a part that is already queued changes nothing,
     * because the field is a set.
     */
    private void addToCheckOut(DBBooking booking) {
        DBBooking firstPart = booking.getFirstPart();

        if (firstPart.isInCart()) {
            ICAlertDialog.error(R.string.the_appointment_already_in_the_cart);
            return;
        }

        mCheckOutBookings.add(firstPart);
        invalidateView();
    }

    private void removeFromCheckOut(DBBooking booking) {
        DBBooking firstPart = booking.getFirstPart();

        mCheckOutBookings.remove(firstPart);
        invalidateView();
    }

    /**
     * Collects the mobile ids of the queued first parts, empties the queue and redraws so that the
     * badge clears. It then asks the register module to open with those ids under
     * bookingMobileIds. The ids go into a set, so duplicates collapse, and an empty queue still
     * sends an empty list.
     */
    private void onCheckOutPressed() {
        Set<Long> ids = new HashSet<>();
        for (DBBooking booking : mCheckOutBookings) {
            ids.add(booking.getFirstPart().mobileId);
        }
        mCheckOutBookings.clear();
        invalidateView();

        Module.Type registerModuleType = Module.getTypeForCompany(Module.Type.REGISTER);

        IntentBuilder.activateModule(registerModuleType)
                .putUserInfo("bookingMobileIds", new ArrayList<>(ids))
                .broadcast();

    }

    /**
     * Opens the waitlist dialog. A selected entry comes back through onWaitlistBookingSelected.
     */
    private void onWaitlistPressed() {
        BookingWaitlistDialog dialog = new BookingWaitlistDialog();
        dialog.setListener(this);
        dialog.show(getFragmentManager(), dialog.getTag());
    }

    /**
     * Applies a status change. InService goes through the check-in's startService flow. CheckedIn
     * makes sure a check-in exists. Every other status removes the related check-in and writes the
     * status to each booking part. The screen reloads after the change, and for InService only
     * after the start-service action runs.
     */
    private void updateBookingStatusAndReloadCalendar(final DBBooking booking,
                                                      final DBBooking.BookingStatus status) {
        DBBooking firstPart = booking.getFirstPart();

        if (status == DBBooking.BookingStatus.InService) {
            // Starting service needs a check-in. An existing one is looked up by appointment
            // first, and one is created only when none exists.
            DBWalkInCustomer checkIn = DBWalkInCustomer.findWithAppointment(firstPart);
            if (checkIn == null) {
                checkIn = createCheckInForAppointment(firstPart);
            }

            Runnable startServiceAction = new Runnable() {
                @Override
                public void run() {
                    booking.startService();
                    reloadData();
                }
            };

            // createCheckInForAppointment returns null when the booking has no customer or saving
            // fails. The service then starts directly, without going through a check-in.
            if (checkIn != null) {
                checkIn.startService(getChildFragmentManager(), startServiceAction);
            } else {
                startServiceAction.run();
            }
        } else {
            DBWalkInCustomer checkIn;

            if (status == DBBooking.BookingStatus.CheckedIn) {
                checkIn = DBWalkInCustomer.findWithAppointment(firstPart);
                if (checkIn == null) {
                    checkIn = createCheckInForAppointment(firstPart);
                }

                if (checkIn != null) {
                    checkIn.saveAndNotifyChanges();
                }
            } else {
                // Every status other than InService and CheckedIn removes the related check-in.
                // Undoing a check-in, for example, clears the walk-in record.
                booking.deleteRelatedCheckIn();
            }

            List<DBBooking> bookingParts = booking.getAllParts();

            // Each part is saved and broadcast on its own, so all parts of a multi-part booking
            // carry the new status. A single DBBooking data change broadcast follows the loop.
            for (DBBooking part : bookingParts) {
                part.saveWithStatus(status);
                LocalSyncManager.getInstance().broadcastEntity(part);
            }

            IntentBuilder.dataDidChange(DBBooking.class).broadcast();

            reloadData();
        }
    }

    /**
     * Creates and saves a walk-in record linked to the booking's first part. It returns null when
     * the booking has no customer, or when saving throws; the exception is logged.
     */
    private DBWalkInCustomer createCheckInForAppointment(DBBooking booking) {
        DBCustomer customer = booking.getCustomer();
        if (customer == null) {
            return null;
        }

        try {
            DBWalkInCustomer checkIn = new DBWalkInCustomer();
            checkIn.setCustomer(customer);
            checkIn.setAppointment(booking.getFirstPart());

            checkIn.saveAndNotifyChanges();

            return checkIn;
        } catch (Exception ex) {
            LogManager.log(ex);
            return null;
        }
    }

    /**
     * Asks for a cancellation reason before cancelling. The positive button cancels this booking
     * and first asks about the deposit when it has a deposit order. A neutral button that cancels
     * the whole series appears only when the first part belongs to a series. Both buttons stay
     * disabled until the reason has text.
     */
    private void onCancelAppointment(final DBBooking booking) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.booking_action_cancel);

        final EditText commentEditText = new EditText(getActivity());
        commentEditText.setHint(R.string.booking_cancel_reason);

        builder.setView(commentEditText);

        builder.setPositiveButton(R.string.booking_action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (booking.depositOrderId != null) {
                    confirmDepositAction(booking);
                } else {
                    cancelAppointment(booking);
                }
            }
        });

        if (booking.getFirstPart().isPartOfSeries()) {
            builder.setNeutralButton(R.string.booking_cancel_this_series, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The series cancellation is posted to the Handler, so it runs after this
                    // click callback and the dialog's own handling have returned.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            cancelSeries(booking);
                        }
                    });
                }
            });
        }

        builder.setNegativeButton(R.string.app_general_dismiss, null);

        // The buttons exist only after show, so the watcher has to be attached after this call.
        final AlertDialog dialog = builder.show();

        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s));

                Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                // The neutral button is null-checked because it is configured only for series
                // bookings.
                if (neutralButton != null) {
                    neutralButton.setEnabled(!TextUtils.isEmpty(s));
                }
            }
        });

        // Setting empty text fires afterTextChanged once, which disables the buttons as soon as
        // the dialog opens.
        commentEditText.setText("");
    }

    /**
     * Offers three ways to handle the deposit. Keep only cancels. Refund and charge cancel and
     * then pass the deposit to the register module.
     */
    private void confirmDepositAction(final DBBooking booking) {
        ICAlertDialog.confirm(LocalizationManager.getString(R.string.app_general_confirm),
                LocalizationManager.getString(R.string.deposit_action_confirmation),
                R.string.app_general_keep,
                R.string.app_general_refund,
                R.string.app_general_charge,
                new DialogInterface.OnClickListener() { // Keep deposit
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelAppointment(booking);
                    }
                },
                new DialogInterface.OnClickListener() { // Refund deposit
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelAppointmentAndProcessDeposit(booking, DBBooking.DepositAction.Refund);
                    }
                },
                new DialogInterface.OnClickListener() { // Charge deposit
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelAppointmentAndProcessDeposit(booking, DBBooking.DepositAction.Charge);
                    }
                });
    }

    /**
     * The cancellation is posted to a Handler bound to the calling thread's Looper, so it runs
     * after the current dialog callback returns. The related check-in is removed, each part is
     * marked deleted and saved without relations, and the screen reloads.
     */
    private void cancelAppointment(final DBBooking booking) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                booking.deleteRelatedCheckIn();

                for (DBBooking part : booking.getAllParts()) {
                    part.markAsDeleted();
                    part.saveWithoutRelations();
                }

                reloadData();
            }
        });
    }

    /**
     * Cancels, then processes the deposit. The cancellation is only queued, so the charge
     * broadcast, or a refund of an order already stored locally, goes out before the parts are
     * marked deleted. A refund whose order is not stored locally shows a loading dialog and starts
     * a download. The completion broadcast finishes the refund through
     * mDepositOrderForRefundDownloadedReceiver.
     */
    private void cancelAppointmentAndProcessDeposit(DBBooking booking, DBBooking.DepositAction depositAction) {
        cancelAppointment(booking);

        if (depositAction == DBBooking.DepositAction.Charge) {
            processBookingWithDepositOrder(booking, null, depositAction);
            return;
        }

        DBOrder depositOrder = DBOrder.findById(DBOrder.class, booking.depositOrderId);

        if (depositOrder == null) {
            ICProgressDialog.loading();
            DBRegisterTask.createDownloadOrderTask(booking.depositOrderId, "booking deposit",
                    DEPOSIT_ORDER_FOR_REFUND_DOWNLOADED);
        } else {
            processBookingWithDepositOrder(booking, depositOrder, depositAction);
        }
    }

    /**
     * Finishes a refund after the deposit order download. The loading dialog is always dismissed
     * first. Only the first id in ENTITIES_IDS is used. With a null or empty id list, or an id
     * that matches no stored order, nothing more happens.
     */
    private void processBookingWithDepositOrder(Intent depositOrderDownloadedIntent,
                                                DBBooking.DepositAction depositAction) {
        ICProgressDialog.dismiss();

        List<Integer> orderIds = depositOrderDownloadedIntent.getIntegerArrayListExtra("ENTITIES_IDS");

        if (!(orderIds == null || orderIds.isEmpty())) {
            DBOrder depositOrder = DBOrder.findById(DBOrder.class, orderIds.get(0));

            if (depositOrder != null) {
                // A refund needs only the order, so no booking is passed.
                processBookingWithDepositOrder(null, depositOrder, depositAction);
            }
        }
    }

    /**
     * Asks the register module to open, adding refundOrderMobileId for a refund with an order or
     * bookingWithDeposit for a charge with a booking. The broadcast goes out even when neither
     * extra could be added.
     */
    private void processBookingWithDepositOrder(DBBooking booking,
                                                DBOrder order,
                                                DBBooking.DepositAction depositAction) {
        ActivateModuleIntentBuilder intentBuilder =
                IntentBuilder.activateModule(
                        Module.getTypeForCompany(Module.Type.REGISTER));

        switch (depositAction) {
            case Refund: {
                if (order != null) {
                    intentBuilder.putUserInfo("refundOrderMobileId", order.getId());
                }

                break;
            }
            case Charge: {
                if (booking != null) {
                    intentBuilder.putUserInfo("bookingWithDeposit", booking);
                }

                break;
            }
        }

        intentBuilder.broadcast();
    }

    /**
     * Cancels a booking together with every other booking that shares its recurrence id.
     * Everything works on the first part.
     */
    private void cancelSeries(DBBooking booking) {
        booking = booking.getFirstPart();

        // With no recurrence id only this first part is marked deleted, saved, and its check-in
        // removed, and the method returns early after a reload.
        if (booking.reccuringId == null) {
            booking.markAsDeleted();
            booking.saveWithoutRelations();
            booking.deleteRelatedCheckIn();
            reloadData();
            return;
        }

        // All series changes run in one ActiveAndroid transaction. If any save throws, the error
        // is shown, the transaction is never marked successful, and endTransaction in finally
        // discards the partial changes.
        ActiveAndroid.beginTransaction();

        try {
            From bookingQuery = new Select().from(DBBooking.class)
                    .where("cancelDates IS NULL")
                    .and("isDeleted = 0")
                    .and("reccuringId = ?", booking.reccuringId);

            List<DBBooking> allSeries = bookingQuery.execute();

            // For each matching row both the first and the last part are marked deleted, so
            // two-part bookings in the series leave no half behind.
            for (DBBooking series : allSeries) {
                DBBooking firstPart = series.getFirstPart();
                firstPart.markAsDeleted();
                firstPart.saveWithoutRelations();

                DBBooking lastPart = series.getLastPart();
                if (lastPart != null) {
                    lastPart.markAsDeleted();
                    lastPart.saveWithoutRelations();
                }
            }

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception ex) {
            ICAlertDialog.error(ex.getMessage());
        } finally {
            ActiveAndroid.endTransaction();
        }

        reloadData();
    }

    /**
     * Starts a new appointment one month after the original's first part. It copies the retention
     * type, employee, service, customer and resource, and uses a fresh header. A 15 January 10:00
     * booking becomes 15 February 10:00. For a 31 January start, Calendar.add clamps the day to
     * the last day of February. The time of day carries over through the millisecond value.
     */
    private void rebook(DBBooking bookingToCopy) {
        DBBooking originalBooking = bookingToCopy.getFirstPart();
        DBBooking booking = new DBBooking();

        DBBookingHeader header = new DBBookingHeader();

        Calendar bookingStartCalendar = Calendar.getInstance();
        bookingStartCalendar.setTime(originalBooking.startDate);
        bookingStartCalendar.add(Calendar.MONTH, 1);

        booking.setHeader(header);
        booking.setRetentionType(originalBooking.getRetentionType());
        booking.setEmployee(originalBooking.getEmployee());
        booking.setProductService(originalBooking.getProductService());
        booking.setCustomer(originalBooking.getCustomer());
        booking.setResource(originalBooking.getResource());

        booking.startDate = new java.sql.Date(bookingStartCalendar.getTimeInMillis());

        showBookingEditingFormWithType(BookingType.BOOKING, booking, LocalizationManager.getString(R.string.book));
    }

    // FormItem.EventListener

    @Override
    public void onFormItemStartEditing(FormItem item) {

    }

    @Override
    public void onFormItemEndEditing(FormItem item) {

    }

    /**
     * Only the range selector is handled. The calendar switches range, the settings button is
     * hidden in boarding mode, and the working-hour window is recomputed because Week and day
     * ranges use different windows.
     */
    @Override
    public void onFormItemValueChanged(FormItem item, Object value) {
        if (item == mDateRangeItem) {
            BookingCalendarFragment.TimeRange timeRange = (BookingCalendarFragment.TimeRange) value;
            mBookingCalendarFragment.setTimeRange(timeRange);
            mSettingsButton.setVisibility(mBookingCalendarFragment.isInBoardingMode() ? View.GONE : View.VISIBLE);
            reloadWorkingHours();
        }
    }

    @Override
    public void onFormItemVisibilityChanged(FormItem item, boolean visible) {

    }

    // BaseNewBookingFragment.EventListener

    @Override
    public void onCancelButtonPressed(BaseNewBookingFragment bookingFragment) {
        setIsBookingFormContainerVisible(false);
    }

    /**
     * Opens a form for the booking passed under the "booking" key, after dismissing any open info
     * popup. The first part's Blocked status picks the block-time form. Going through
     * onNewBookingTypeSelected gives the booking a fresh header. The work is posted, so it runs
     * after the caller returns.
     */
    @Override
    public void processInfoForPage(final Map<String, Object> info) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (mInfoPopup != null) {
                    mInfoPopup.dismiss();
                }

                if (info.containsKey("booking")) {
                    DBBooking booking = (DBBooking) info.get("booking");
                    boolean isBlockTime = (booking.getFirstPart().statusId == DBBooking.BookingStatus.Blocked.getId());

                    BookingType bookingType = isBlockTime ? BookingType.BLOCK_TIME : BookingType.BOOKING;
                    onNewBookingTypeSelected(bookingType, booking);
                }
            }
        });
    }

    /**
     * Saves the open form, closes the panel and updates the calendar. When the displayed range
     * moves, only the working hours are reloaded. When it stays the same, just the saved bookings
     * are passed to the calendar. Scroll position is saved and restored around the waitlist and
     * toolbar refresh.
     */
    private void proceedWithAppointmentSaving(BaseNewBookingFragment fragment) {
        fragment.saveChanges();

        // The dirty flag is cleared before hiding, so the saved form no longer counts as having
        // unsaved changes.
        fragment.getForm().setDirty(false);
        setIsBookingFormContainerVisible(false);

        List<SyncableEntity> entities = fragment.getSavedEntities();

        if (entities != null && mBookingCalendarFragment != null) {
            Date newStartDate = fragment.getSelectedStartDate();

            if (newStartDate != null) {
                Date currentStartDate = mBookingCalendarFragment.getDateToShow();
                // When no date is shown, the new date stands in for the current one, so the range
                // counts as unchanged.
                currentStartDate = (currentStartDate == null) ? newStartDate : currentStartDate;

                mBookingCalendarFragment.goToDate(newStartDate);

                // Compares the start of the displayed range for the old date and the new one. In
                // the Day range, moving a booking from Monday to Tuesday gives different starts
                // and triggers reloadWorkingHours. Moving it within Monday gives equal starts and
                // takes the incremental path. In the Week range, Monday to Wednesday of the same
                // week is also incremental.
                Calendar calendarStart = mBookingCalendarFragment.getStartOfDisplayedTimeRange(currentStartDate);
                Calendar dateStart = mBookingCalendarFragment.getStartOfDisplayedTimeRange(newStartDate);

                boolean isTimeRangeChanged = calendarStart.getTimeInMillis() != dateStart.getTimeInMillis();

                if (isTimeRangeChanged) {
                    reloadWorkingHours();
                } else {
                    List<DBBooking> bookings = new ArrayList<>();

                    // Only DBBooking instances are passed to the calendar. Other saved entities
                    // are skipped.
                    for (SyncableEntity entitiy : entities) {
                        if (entitiy instanceof DBBooking) {
                            bookings.add((DBBooking) entitiy);
                        }
                    }

                    mBookingCalendarFragment.onBookingsChanged(bookings);
                    mBookingCalendarFragment.reloadSections();
                }
            }

            mBookingCalendarFragment.saveScrollState();
            updateWaitlistCount();
            invalidateView();
            mBookingCalendarFragment.restoreScrollState();
        }
    }

    @Override
    public void onDoneButtonPressed(final BaseNewBookingFragment bookingFragment) {
        // Field validation runs synchronously first, and an invalid form stays open.
        if (!bookingFragment.validateItemValues()) {
            return;
        }

        Runnable action = new Runnable() {
            @Override
            public void run() {
                proceedWithAppointmentSaving(bookingFragment);
            }
        };

        // The save is handed to validateBooking as a callback, and validateBooking decides whether
        // and when it runs.
        bookingFragment.validateBooking(action);
    }

    @Override
    public void onBookMoreButtonPressed(final BaseNewBookingFragment bookingFragment) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                proceedWithBookMore(bookingFragment);
            }
        };

        // Book-more saves through the same validateBooking callback pattern as Done, but keeps the
        // panel open.
        bookingFragment.validateBooking(action);
    }

    /**
     * Saves the current form and opens a follow-up appointment for the same customer. It starts
     * when the saved booking ends and shares its header. The flow stops quietly when nothing was
     * saved, no booking is among the saved entities, or that booking has no header.
     */
    private void proceedWithBookMore(BaseNewBookingFragment bookingFragment) {
        bookingFragment.saveChanges();
        // Clearing the dirty flag here lets the next form open without the unsaved-changes warning
        // in showBookingEditingFormWithType.
        bookingFragment.getForm().setDirty(false);

        List<SyncableEntity> entities = bookingFragment.getSavedEntities();

        if (entities == null) {
            return;
        }

        final DBBooking originalBooking = (DBBooking) ListHelper.firstOrDefault(entities, new ListHelper.ItemDelegate<SyncableEntity, Boolean>() {
            @Override
            public Boolean getItem(SyncableEntity model) {
                return model instanceof DBBooking;
            }
        });

        if (originalBooking == null) {
            return;
        }

        DBBookingHeader originalHeader = originalBooking.getHeader();

        if (originalHeader == null) {
            return;
        }

        DBBooking booking = new DBBooking();

        // The new booking starts exactly at the end of the first saved booking, so consecutive
        // services line up back to back.
        booking.startDate = originalBooking.endDate;

        // Reusing the original header instead of creating a new one puts both bookings under the
        // same header.
        booking.setHeader(originalHeader);
        booking.setRetentionType(originalBooking.getRetentionType());
        booking.setCustomer(originalBooking.getCustomer());

        showBookingEditingFormWithType(BookingType.BOOKING, booking, LocalizationManager.getString(R.string.book));

        reloadData();
    }

    /**
     * Returns true as soon as any FormFragment in the side stack has a form marked dirty. Non-form
     * fragments and forms that are null are skipped, and an empty stack returns false.
     */
    private boolean isCurrentBookingFormDirty() {
        boolean formIsDirty = false;

        List<ICFragment> containedFragments = mBookingFormNavigation.getFragments();

        for (ICFragment fragment : containedFragments) {
            if (!(fragment instanceof FormFragment)) {
                continue;
            }

            FormFragment formFragment = (FormFragment) fragment;

            if (formFragment.getForm() != null && formFragment.getForm().isDirty()) {
                formIsDirty = true;
                break;
            }
        }

        return formIsDirty;
    }

    // BookingCalendarFragment.EventListener

    @Override
    public boolean isBookingAllowedToDrag(DBBooking booking) {
        return booking.getStatus() != DBBooking.BookingStatus.CheckedOut &&
               !mCheckOutBookings.contains(booking) &&
               booking.orderMId == null;
    }

    /**
     * Shows the info popup for a tapped booking and routes its buttons to the status, checkout and
     * options methods here. Taps are ignored while the fragment is not added.
     */
    @Override
    public void onBookingPressed(final DBBooking booking) {
        if (!isAdded()) {
            return;
        }

        mInfoPopup = new BookingInfoPopup();

        mInfoPopup.setBooking(booking);

        mInfoPopup.setEventListener(new BookingInfoPopup.EventListener() {
            @Override
            public void onCheckIn() {
                BookingFragment.this.updateBookingStatusAndReloadCalendar(booking, DBBooking.BookingStatus.CheckedIn);
            }

            @Override
            public void onStartService() {
                BookingFragment.this.updateBookingStatusAndReloadCalendar(booking, DBBooking.BookingStatus.InService);
            }

            // Checkout-now queues the booking and sends the whole checkout set at once, including
            // anything queued earlier.
            @Override
            public void onCheckOutNow() {
                BookingFragment.this.addToCheckOut(booking);
                BookingFragment.this.onCheckOutPressed();
            }

            @Override
            public void onAddToCart() {
                BookingFragment.this.addToCheckOut(booking);
            }

            @Override
            public void onMoreOptionsShow() {
                showBookingMoreOptions(booking);
            }
        });

        // Resetting the field on dismiss lets processInfoForPage know that no popup is open.
        mInfoPopup.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mInfoPopup = null;
            }
        });

        mInfoPopup.show(getChildFragmentManager(), "BookingInfo");
    }

    /**
     * Builds the options menu from the booking's own statusId. A block-time entry that is not
     * checked out gets Edit and Cancel. A checked-in appointment gets Undo check-in, Remove from
     * checkout when it is queued, Appointment status, Rebook, Edit and Cancel. A checked-out
     * appointment gets only Rebook.
     */
    private void showBookingMoreOptions(final DBBooking booking) {
        if (booking == null) {
            return;
        }

        final boolean isCheckedIn = booking.statusId == DBBooking.BookingStatus.CheckedIn.getId();

        final boolean isCheckedOut = booking.statusId == DBBooking.BookingStatus.CheckedOut.getId();

        final boolean isBlockTime = booking.statusId == DBBooking.BookingStatus.Blocked.getId();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final ArrayAdapter<BookingAction> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item);

        if (!isBlockTime) {
            if (!isCheckedOut) {
                if (isCheckedIn) {
                    adapter.add(BookingAction.UNDO_CHECK_IN);
                }

                if (mCheckOutBookings.contains(booking)) {
                    adapter.add(BookingAction.REMOVE_FROM_CHECK_OUT);
                }

                adapter.add(BookingAction.APPOINTMENT_STATUS);
            }

            adapter.add(BookingAction.REBOOK);
        }

        if (!isCheckedOut) {
            adapter.add(BookingAction.EDIT);
            adapter.add(BookingAction.CANCEL);
        }

        builder.setTitle(booking.toString());

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each branch compares against a single constant, so exactly one of the checks
                // below matches the clicked entry.
                BookingAction action = adapter.getItem(which);

                if (action == BookingAction.CANCEL) {
                    // Cancelling is allowed only when DBEmployee.hasPermissionForCurrentUser(8)
                    // passes. Otherwise a warning is shown and nothing is cancelled.
                    if (DBEmployee.hasPermissionForCurrentUser(8)) {
                        onCancelAppointment(booking);
                    } else {
                        ICAlertDialog.warning(R.string.check_access_cancel_appointments);
                    }
                }

                if (action == BookingAction.EDIT) {
                    // Editing is allowed only when DBEmployee.hasPermissionForCurrentUser(12)
                    // passes, with the same warning fallback.
                    if (DBEmployee.hasPermissionForCurrentUser(12)) {
                        editAppointment(booking);
                    } else {
                        ICAlertDialog.warning(R.string.check_access_edit_appointments);
                    }
                }

                if (action == BookingAction.ADD_TO_CHECK_OUT) {
                    addToCheckOut(booking);
                }

                if (action == BookingAction.REBOOK) {
                    rebook(booking);
                }

                if (action == BookingAction.REMOVE_FROM_CHECK_OUT) {
                    removeFromCheckOut(booking);
                }

                if (action == BookingAction.CHECK_IN) {
                    updateBookingStatusAndReloadCalendar(booking, DBBooking.BookingStatus.InService);
                }

                if (action == BookingAction.UNDO_CHECK_IN) {
                    // Undo check-in sets NotCheckedIn, which takes the branch of
                    // updateBookingStatusAndReloadCalendar that deletes the related check-in.
                    updateBookingStatusAndReloadCalendar(booking, DBBooking.BookingStatus.NotCheckedIn);
                }

                if (action == BookingAction.APPOINTMENT_STATUS) {
                    onMoreOptionsSelected(booking);
                }
            }
        });

        builder.show();
    }

    /**
     * Lists six statuses to choose from. None of them is CheckedIn or InService, so every choice
     * takes the branch of updateBookingStatusAndReloadCalendar that deletes the related check-in
     * and saves each part with the chosen status.
     */
    private void onMoreOptionsSelected(final DBBooking booking) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<DBBooking.BookingStatus> adapter =
                new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item);

        adapter.add(DBBooking.BookingStatus.NotCheckedIn);
        adapter.add(DBBooking.BookingStatus.CheckedOut);
        adapter.add(DBBooking.BookingStatus.Confirmed);
        adapter.add(DBBooking.BookingStatus.NotConfirmed);
        adapter.add(DBBooking.BookingStatus.LeftMessage);
        adapter.add(DBBooking.BookingStatus.NoShow);

        builder.setTitle(booking.toString());

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DBBooking.BookingStatus action = (DBBooking.BookingStatus)adapter.getItem(which);
                updateBookingStatusAndReloadCalendar(booking, action);
            }
        });

        builder.show();
    }

    /**
     * Prefills a new appointment with the tapped employee, time and resource. A null date leaves
     * startDate null, so onNewBookingTypeSelected derives the start from the current time on the
     * displayed day.
     */
    @Override
    public void onEmptySpaceDoubleTap(BookingCalendarFragment calendarFragment,
                                      Date date,
                                      DBEmployee employee,
                                      DBBookingResources resource) {
        DBBooking booking = new DBBooking();
        booking.setEmployee(employee);
        booking.startDate = date == null ? null : DateUtil.toSqlDate(date);
        booking.setResource(resource);

        onNewBookingTypeSelected(BookingType.BOOKING, booking);
    }

    /**
     * Opens the transfer dialog with the pressed employee as the source and the calendar's first
     * visible date. The choice returns through onTransferSelected.
     */
    @Override
    public void onEmployeeHeaderPressed(BookingCalendarFragment calendarFragment, DBEmployee employee) {
        BookingTransferDialog dialog = new BookingTransferDialog();

        dialog.setEventListener(this);
        dialog.getTransferFragment().setSourceEmployee(employee);
        dialog.getTransferFragment().setDate(mBookingCalendarFragment.getMinDate());

        dialog.show(getFragmentManager(), "transferDialog");
    }

    /**
     * Moves the source employee's bookings in the displayed date range to the target employee, but
     * only for services the target also offers. For example, if the source offers A, B and C and
     * the target offers B, C and D, bookings for B and C move and a booking for A stays. Bookings
     * without a service always stay.
     */
    public void onTransferEmployeeSelected(DBEmployee sourceEmployee, DBEmployee targetEmployee) {
        // Enabled, non-deleted services of the target employee. distinct removes the duplicate
        // rows the join can produce.
        List<DBProductService> targetEmployeeServices = new Select("DBProductService.*")
                .distinct()
                .from(DBProductService.class)
                .join(DBEmployeeService.class).on("DBProductService.id = DBEmployeeService.productId")
                .where("DBProductService.isDeleted = 0")
                .and("DBEmployeeService.isDeleted = 0")
                .and("DBEmployeeService.isEnabled = 1")
                .and("DBProductService.isService = 1")
                .and("DBEmployeeService.employeeId = ?", targetEmployee.id)
                .execute();

        List<DBProductService> servicesToTransfer = new Select("DBProductService.*")
                .from(DBProductService.class)
                .join(DBEmployeeService.class).on("DBProductService.id = DBEmployeeService.productId")
                .where("DBProductService.isDeleted = 0")
                .and("DBEmployeeService.isDeleted = 0")
                .and("DBEmployeeService.isEnabled = 1")
                .and("DBProductService.isService = 1")
                .and("DBEmployeeService.employeeId = ?", sourceEmployee.id)
                .execute();

        // retainAll keeps only the source's services that equal one of the target's, using
        // DBProductService.equals.
        servicesToTransfer.retainAll(targetEmployeeServices);

        // Only bookings between the calendar's minimum and maximum displayed dates are considered,
        // so bookings outside the visible period keep their employee.
        From bookingQuery = DBBooking.getBookingsInRangeSelection(mBookingCalendarFragment.getMinDate(), mBookingCalendarFragment.getMaxDate());
        bookingQuery.and("DBBooking.employeeId = ?", sourceEmployee.id);

        List<DBBooking> targetEmployeeBookings = bookingQuery.execute();

        // All reassignments share one transaction. An exception shows its message and leaves the
        // transaction unmarked, so endTransaction discards every change in the batch.
        ActiveAndroid.beginTransaction();
        try {
            for (DBBooking booking : targetEmployeeBookings) {
                DBProductService productService = booking.getProductService();

                if (productService == null || servicesToTransfer.contains(productService) == false) {
                    continue;
                }

                DBBooking firstPart = booking.getFirstPart();

                DBBooking lastPart = booking.getLastPart();

                // The first part and the last part, when there is one, both get the new employee,
                // are marked updated and saved with relations, so a two-part booking is never
                // split between employees.
                firstPart.setEmployee(targetEmployee);
                firstPart.markAsUpdated();
                firstPart.saveWithRelations();

                if (lastPart != null) {
                    lastPart.setEmployee(targetEmployee);
                    lastPart.markAsUpdated();
                    lastPart.saveWithRelations();
                }
            }

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception ex) {
            ICAlertDialog.error(ex.getMessage());
        } finally {
            ActiveAndroid.endTransaction();
        }

        reloadData();
    }

    // BookingWaitlistDialog.EventListener

    @Override
    public void onWaitlistBookingSelected(DBBooking booking) {
        // The chosen waitlist entry opens in the appointment form as it is. This method neither
        // changes its status nor replaces its header.
        showBookingEditingFormWithType(BookingType.BOOKING, booking, LocalizationManager.getString(R.string.edit_appointment));
    }

    // BookingSettingsFragment.EventListener

    @Override
    public void onBookingSettingsShowProvidersWorkingTodayOnlyValueChanged(boolean showProvidersWorkingTodayOnly) {
        // A settings filter changes only what the calendar shows, so only the calendar reloads.
        // The waitlist flag and the toolbar are left alone.
        mBookingCalendarFragment.reloadData();
    }

    @Override
    public void onBookingSettingsDepartmentToShowValueChanged(DBBookingGroups department) {
        mBookingCalendarFragment.reloadData();
    }

    @Override
    public void onBookingSettingsEmployeeToShowValueChanged(DBEmployee employee) {
        mBookingCalendarFragment.reloadData();
    }

    @Override
    public void onBookingSettingsGridScaleValueChanged(int gridScale) {
        // The grid scale only affects calendar layout, so no data is reloaded.
        mBookingCalendarFragment.setGridScale(gridScale);
    }

    // BookingTransferDialog.EventListener

    @Override
    public void onTransferSelected(DBEmployee sourceEmployee, DBEmployee targetEmployee) {
        onTransferEmployeeSelected(sourceEmployee, targetEmployee);
    }

    /**
     * Starting a new booking requires DBEmployee.hasPermissionForCurrentUser(81). With a single
     * booking type the picker would be skipped, but BookingType has three constants, so the picker
     * is shown.
     */
    private View.OnClickListener mAddButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (DBEmployee.hasPermissionForCurrentUser(81)) {
                final BookingType[] bookingTypes = BookingType.values();

                if (bookingTypes.length == 1) {
                    onNewBookingTypeSelected(bookingTypes[0], null);
                } else {
                    showNewBookingTypePicker();
                }
            } else {
                ICAlertDialog.warning(R.string.check_access_add_appointments);
            }
        }
    };

    private View.OnClickListener mCheckOutButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCheckOutPressed();
        }
    };

    private View.OnClickListener mWaitlistButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onWaitlistPressed();
        }
    };

    private View.OnClickListener mSettingsButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BookingSettingsDialog dialog = new BookingSettingsDialog();
            dialog.getBookingSettingsFragment().setListener(BookingFragment.this);
            dialog.show(getFragmentManager(), dialog.getTag());
        }
    };

    /**
     * Starts a sync of the displayed date range. A paused SyncManager shows the last sync error
     * instead. When the calendar has no minimum or maximum date, the refresh is refused with a
     * toast.
     */
    private View.OnClickListener mRefreshButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LogManager.log("Appointments refresh button pressed");
            if (mBookingCalendarFragment == null) {
                return;
            }
            SyncManager syncManager = SyncManager.getInstance();
            boolean isPaused = syncManager.getState() == SyncManager.State.PAUSED;
            if (isPaused) {
                BroadcastManager.sendBroadcast(new Intent("DISPLAY_LAST_SYNC_ERROR"));
                return;
            }
            Date startDate = mBookingCalendarFragment.getMinDate();
            Date endDate = mBookingCalendarFragment.getMaxDate();
            if (startDate == null || endDate == null) {
                ICAlertDialog.toastError("Start or end date is empty.");
                return;
            }
            ICSyncScenario scenario = ICSyncScenario.appointmentsRefreshSyncScenario(startDate, endDate);
            // The state switches to REFRESHING before the scenario is queued, so any failure or
            // refresh broadcast that follows finds the fragment refreshing and handles it.
            setState(State.REFRESHING);
            syncManager.addSyncScenario(scenario);
        }
    };

    private AlertDialog.OnClickListener mBookingCreateDialogOnClickListener = new AlertDialog.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The index maps straight to values(), which works because the picker listed the types
            // in that same order.
            BookingType bookingType = BookingType.values()[which];
            onNewBookingTypeSelected(bookingType, null);
        }
    };

    private View.OnClickListener mDateBackButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // After a step back, the working-hour window is recomputed for the new date before the
            // date label is redrawn. The step forward handler below follows the same order.
            mBookingCalendarFragment.goDateBack();
            reloadWorkingHours();

            invalidateView();
            mBookingCalendarFragment.showNowLineIfToday();
        }
    };

    private View.OnClickListener mDateForwardButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mBookingCalendarFragment.goDateForward();
            reloadWorkingHours();

            invalidateView();
            mBookingCalendarFragment.showNowLineIfToday();
        }
    };

    /**
     * Opens a date picker seeded with the displayed day. Its negative button is replaced by a
     * Today button handled by mTodayButtonListener.
     */
    private View.OnClickListener mDateCalendarButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(mBookingCalendarFragment.getDateToShow());

            DatePickerDialog dialog = new DatePickerDialog(getActivity(), mCalendarDialogDateSetListener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

            dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, LocalizationManager.getString(R.string.booking_today), mTodayButtonListener);

            dialog.show();
        }
    };

    /**
     * Jumps the calendar to the current date. The picker is tagged with false, and
     * mCalendarDialogDateSetListener treats that tag as a signal to ignore its date. Clicks from
     * any button other than the negative one are ignored.
     */
    private DialogInterface.OnClickListener mTodayButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (DatePickerDialog.BUTTON_NEGATIVE != which) {
                return;
            }

            if (dialog instanceof DatePickerDialog) {
                ((DatePickerDialog) dialog).getDatePicker().setTag(false);
            }

            Calendar calendar = Calendar.getInstance();
            mBookingCalendarFragment.goToDate(calendar.getTime());
            reloadWorkingHours();

            invalidateView();
            mBookingCalendarFragment.showNowLineIfToday();
        }
    };

    /**
     * Moves the calendar to the picked day unless the picker carries the false tag set by Today.
     * Each dialog creates a new picker, so the tag only affects the dialog in which Today was
     * pressed.
     */
    private DatePickerDialog.OnDateSetListener mCalendarDialogDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Object tagObject = view.getTag();

            if (tagObject instanceof Boolean) {
                if ((Boolean) tagObject == false) {
                    return;
                }
            }

            // Only year, month and day are set, so the time of day stays at the current clock
            // time. Picking 3 March at 14:20 goes to 3 March 14:20.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            mBookingCalendarFragment.goToDate(calendar.getTime());
            reloadWorkingHours();

            invalidateView();
            mBookingCalendarFragment.showNowLineIfToday();
        }
    };
}
