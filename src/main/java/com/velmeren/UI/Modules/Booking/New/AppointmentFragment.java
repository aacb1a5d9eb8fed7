/*
 * Drives the form for creating or editing one appointment booking, which can optionally repeat as
 * a standing series. onCreateView binds the form items, attaches validators, loads the option
 * lists in setup and then copies the current booking into the form in modelToForm. After that,
 * onFormItemValueChanged cascades edits: provider to categories to services to durations, with
 * invalidateView toggling which items are visible. Before saving, checkIfAppointmentsIsValid walks
 * every date of the series and queries the local database for employee, customer, resource and
 * schedule conflicts, throwing BookingValidationException with the combined warnings. formToModel
 * walks the same dates to build the entities to persist, and broadcast receivers refresh options
 * or customer alerts when synced data changes.
 */
package com.velmeren.UI.Modules.Booking.New;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBBookingRetentionType;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.ProgressCallback;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.CustomerNotesSyncManager;
import com.velmeren.UI.Modules.Customers.CustomerDetailPopup;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.CustomerPickerItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;

public class AppointmentFragment extends BaseNewBookingFragment {
    /**
     * Holds the inflated layout once it is created; the null checks in setup and invalidateView
     * use it to skip work before onCreateView has run.
     */
    private View view;

    private OptionFormItem mRetentionTypeItem;
    private DateFormItem mDateItem;
    private OptionFormItem mServiceProviderItem;
    private OptionFormItem mCategoryItem;
    private OptionFormItem mServiceItem;
    private OptionFormItem mResourceItem;
    private NumberInputFormItem mServiceTimeItem;
    private NumberInputFormItem mProcessTimeItem;
    private NumberInputFormItem mFinishTimeItem;
    private TextInputFormItem mNotesItem;
    private CustomerPickerItem mCustomerPickerItem;
    private SwitchFormItem mStandingAppointmentSwitchItem;
    /**
     * Its options are StandingInterval instances, so its value is cast to StandingInterval
     * wherever it is read.
     */
    private OptionFormItem mStandingAppointmentDaysItem;
    /**
     * Only consulted when the chosen StandingInterval is in days mode; it then replaces the
     * interval's period as the step between appointments.
     */
    private NumberInputFormItem mStandingAppointmentNumberOfDaysItem;
    private DateFormItem mStandingAppointmentEndDateItem;
    /**
     * Defaults to showing the book-more button; setShowBookMore changes it and re-applies
     * visibility.
     */
    private boolean mShowBookMore = true;
    /**
     * Progress view handed to ProgressCallback while customer alerts are synced in
     * requestAlertsUpdate.
     */
    private View mAlertsProgress;

    private Button mCustomerDetailsButton;
    private Button mBookMoreButton;
    private TextView mCustomerAlertsTextView;

    @Override
    public Date getSelectedStartDate() {
        // The date item only exists after onCreateView, so callers asking earlier get null instead
        // of a NullPointerException.
        if (mDateItem == null) {
            return null;
        }

        return mDateItem.getValue();
    }

    public boolean shouldShowBookMore() {
        return mShowBookMore;
    }

    public void setShowBookMore(boolean showBookMore) {
        mShowBookMore = showBookMore;
        // Before the view exists, invalidateView returns early; the flag is still stored and
        // applied later when onActivityCreated calls invalidateView.
        invalidateView();
    }

    @Override
    protected void observeBroadcasts(boolean register) {
        // register is true to subscribe and false to unsubscribe, so the same event lists are used
        // for both directions and the calls stay symmetric.
        super.observeBroadcasts(register);

        // Changes to retention types, employees or resources reload the option lists through
        // setup, since those are the lists setup fills.
        BroadcastManager.observeBroadcasts(register, mModelsDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBBookingRetentionType.class),
                SyncableEntity.getDataDidChangeEventName(DBEmployee.class),
                SyncableEntity.getDataDidChangeEventName(DBBookingResources.class));

        // Note changes only refresh the displayed customer alerts; they do not reload any options.
        BroadcastManager.observeBroadcasts(register, mNotesChangesReceiver,
                SyncableEntity.getDataDidChangeEventName(DBCustomerNote.class));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view keeps the form values intact when the view is requested again,
        // and it skips setup and modelToForm, which would otherwise overwrite what the user
        // entered.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_appointment, container, false);

        // The form is handed to the base class, which later uses it through getForm, for example
        // in onActivityCreated and modelToForm.
        setForm((Form) view.findViewById(R.id.form));

        mRetentionTypeItem = (OptionFormItem) view.findViewById(R.id.retention_type_item);
        mDateItem = (DateFormItem) view.findViewById(R.id.date_item);
        mServiceProviderItem = (OptionFormItem) view.findViewById(R.id.service_provider_item);
        mCategoryItem = (OptionFormItem) view.findViewById(R.id.category_item);
        mServiceItem = (OptionFormItem) view.findViewById(R.id.service_item);
        mResourceItem = (OptionFormItem) view.findViewById(R.id.resource_item);
        mServiceTimeItem = (NumberInputFormItem) view.findViewById(R.id.service_time_item);
        mProcessTimeItem = (NumberInputFormItem) view.findViewById(R.id.process_time_item);
        mFinishTimeItem = (NumberInputFormItem) view.findViewById(R.id.finish_time_item);
        mNotesItem = (TextInputFormItem) view.findViewById(R.id.notes_form_item);
        mCustomerPickerItem = (CustomerPickerItem) view.findViewById(R.id.customer_picker_item);
        mStandingAppointmentSwitchItem = (SwitchFormItem) view.findViewById(R.id.standing_appointment_switch_item);
        mStandingAppointmentDaysItem = (OptionFormItem) view.findViewById(R.id.standing_appointment_days_item);
        mStandingAppointmentNumberOfDaysItem = (NumberInputFormItem) view.findViewById(R.id.standing_appointment_number_of_days_item);
        mStandingAppointmentEndDateItem = (DateFormItem) view.findViewById(R.id.standing_appointment_end_date_item);
        mBookMoreButton = (Button) view.findViewById(R.id.book_more_button);
        mCustomerDetailsButton = (Button) view.findViewById(R.id.show_customer_details_button);
        mAlertsProgress = view.findViewById(R.id.alerts_progress);
        mCustomerAlertsTextView = (TextView) view.findViewById(R.id.customer_alerts_text_view);

        // Book-more only notifies the listener; handling the extra booking is left to the base
        // class and its listener.
        mBookMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyListenerAboutBookMore();
            }
        });

        // The number items receive the fragment manager here, before the user can interact with
        // them.
        mStandingAppointmentNumberOfDaysItem.setFragmentManager(getFragmentManager());
        mServiceTimeItem.setFragmentManager(getFragmentManager());
        mProcessTimeItem.setFragmentManager(getFragmentManager());
        mFinishTimeItem.setFragmentManager(getFragmentManager());

        // The retention type, provider, service, customer and standing interval must be non-empty;
        // checkIfAppointmentIsValid and formToModel dereference several of these without null
        // checks.
        mRetentionTypeItem.addValidator(new NonEmptyObjectValidator());
        mServiceProviderItem.addValidator(new NonEmptyObjectValidator());
        mServiceItem.addValidator(new NonEmptyObjectValidator());
        // The three duration values are later added as minutes in formToBooking and
        // checkIfAppointmentIsValid, so this bounds each part to between 5 and 720 minutes.
        mServiceTimeItem.addValidator(new NumberValidator(5, 720));
        mProcessTimeItem.addValidator(new NumberValidator(5, 720));
        mFinishTimeItem.addValidator(new NumberValidator(5, 720));
        mCustomerPickerItem.addValidator(new NonEmptyObjectValidator());
        mCustomerPickerItem.setNavigationFragment(getNavigationFragment());
        mStandingAppointmentDaysItem.addValidator(new NonEmptyObjectValidator());
        // Limits the custom day step to 1–100. The series loops advance by this step, so a
        // positive value is what lets them reach the end date.
        mStandingAppointmentNumberOfDaysItem.addValidator(new NumberValidator(1, 100));

        // The option lists are loaded before modelToForm sets the booking's values into the option
        // items.
        setup();
        modelToForm();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getForm().setShowDividers(2);
        // Visibility depends on form values set during onCreateView, so it is computed once the
        // activity exists.
        invalidateView();
    }

    @Override
    protected void notifyListenerAboutCancel() {
        // The base class notifies the listener first; the customer notes sync manager is then
        // stopped.
        super.notifyListenerAboutCancel();
        CustomerNotesSyncManager.Companion.getCustomerNotesSyncManager().stop();
    }

    /**
     * Reloads only the option lists that do not depend on other form values; categories and
     * services are reloaded instead from onFormItemValueChanged when the provider or category
     * changes.
     */
    private void setup() {
        if (view == null) {
            return;
        }

        mRetentionTypeItem.setOptionsModels(DBBookingRetentionType.retentionTypes());
        mServiceProviderItem.setOptionsModels(DBEmployee.getSalesPersonsWithServices());

        mStandingAppointmentDaysItem.setOptionsModels(StandingInterval.getIntervals());
        mResourceItem.setOptionsModels(DBBookingResources.getResources());
        // Limits the selectable start times to the booking time-slot increment.
        mDateItem.setMinutesInterval(DBBooking.getTimeSlotIncrementInMinutes());
    }

    private void invalidateView() {
        if (view == null) {
            return;
        }

        StandingInterval interval = (StandingInterval) mStandingAppointmentDaysItem.getValue();
        DBEmployeeService service = (DBEmployeeService) mServiceItem.getValue();
        boolean standingEnabled = mStandingAppointmentSwitchItem.getValue();

        // A booking counts as new when it is missing or has no id yet; standing series can only be
        // set up for new bookings.
        boolean isNewBooking = getBooking() == null || getBooking().getId() == null;
        boolean isStanding = isNewBooking && standingEnabled;
        boolean isExtendedTimeService = service != null && service.hasExtendedTime();
        // Days mode is the StandingInterval whose period is -1, meaning the step comes from the
        // number-of-days item instead.
        boolean isInDaysMode = isStanding && interval != null && interval.isInDaysMode();

        // The rules applied here are: switch visible only for new bookings; interval and end date
        // visible only when standing is on; service time visible once a service is chosen; process
        // and finish times visible only for extended-time services.
        mStandingAppointmentSwitchItem.setHidden(!isNewBooking);
        mStandingAppointmentDaysItem.setHidden(!isStanding);
        mStandingAppointmentNumberOfDaysItem.setHidden(!isStanding);
        mStandingAppointmentEndDateItem.setHidden(!isStanding);
        // This call overrides the one two lines above, so the number-of-days item ends up visible
        // only in standing days mode.
        mStandingAppointmentNumberOfDaysItem.setHidden(!isInDaysMode);

        mServiceTimeItem.setHidden(service == null);
        mProcessTimeItem.setHidden(!isExtendedTimeService);
        mFinishTimeItem.setHidden(!isExtendedTimeService);

        // With no resources in the database the resource row is hidden entirely.
        mResourceItem.setHidden(mResourceItem.getOptionModels().isEmpty());
        mBookMoreButton.setVisibility(shouldShowBookMore() ? View.VISIBLE : View.GONE);

        // Also refreshes the customer alerts and details button, because those views belong to the
        // same layout state.
        invalidateCustomerInfo();
    }

    @Override
    public boolean checkIfAppointmentsIsValid() throws Exception {
        // NOTE: throws a BookingValidationException instead of returning false when there are conflicts.
        if (!super.checkIfAppointmentsIsValid()) {
            // Base-class validation must pass before any database conflict queries run.
            return false;
        }

        DBBooking booking = getBooking();

        Date startDate;
        Date endDate;
        int day;

        // The date stepping here must match formToModel exactly, so that every date validated is a
        // date that gets created and no created date goes unchecked.
        Boolean standingEnabled = mStandingAppointmentSwitchItem.getValue();
        startDate = mDateItem.getValue();
        day = 0;

        if (standingEnabled) {
            StandingInterval interval = (StandingInterval) mStandingAppointmentDaysItem.getValue();

            // When standing is on, a non-null interval is assumed; the value is read here without
            // a null check.
            day = interval.getPeriod();

            if (interval.isInDaysMode()) {
                day = mStandingAppointmentNumberOfDaysItem.getValue().intValue();
            }

            endDate = mStandingAppointmentEndDateItem.getValue();
            // Moving the end to the end of its day includes an occurrence falling on the end date
            // itself, because the loop stops on a strict less-than. Example: start at 10:00 on day
            // 0, every two weeks (step 14), end date day 30. The later dates are day 14 and day
            // 28; day 42 is past the end, so three dates are checked in all.
            endDate = DateUtil.endOfDay(endDate);
        } else {
            // Without standing the step is 0 and the end equals the start, so the loop's first
            // date equals the end and fails the strict comparison; only the first appointment is
            // checked.
            endDate = startDate;
        }

        // check the very first appointment
        if (!checkIfAppointmentIsValid(booking, startDate)) {
            return false;
        }

        // check standing appointments
        for (Date nextDate = DateUtil.addDaysToDate(startDate, day);
              nextDate.getTime() < endDate.getTime();
              nextDate = DateUtil.addDaysToDate(nextDate, day)) {
            // checkIfAppointmentIsValid throws on the first date that has conflicts, so later
            // dates are not examined and the message describes only that occurrence.
            if (!checkIfAppointmentIsValid(booking, nextDate)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks one occurrence starting at startDate against the local database, collecting every
     * applicable warning before throwing one BookingValidationException. It either returns true or
     * throws. It requires a booking with a mobileId, and it dereferences the selected employee and
     * service.
     */
    private boolean checkIfAppointmentIsValid(DBBooking booking, Date startDate) throws Exception {
        ArrayList<String> warnings = new ArrayList<>();
        boolean hasConflicts = false;

        if (booking == null || booking.mobileId == null) {
            throw new Exception("Cannot check the appointment: booking or mobileId is null");
        }

        DBBooking lastPart = booking.getLastPart();
        DBEmployee employee = (DBEmployee) mServiceProviderItem.getValue();
        DBEmployeeService service = (DBEmployeeService) mServiceItem.getValue();
        DBCustomer customer = mCustomerPickerItem.getValue();
        DBBookingResources resources = (DBBookingResources) mResourceItem.getValue();
        int serviceTime = mServiceTimeItem.getValue().intValue();
        int processTime = mProcessTimeItem.getValue().intValue();
        int finishTime = mFinishTimeItem.getValue().intValue();

        // The first part covers only the service time. Example: a 10:00 start with 45 minutes of
        // service gives an end of 10:45.
        Date endDate = DateUtil.addMinutesToDate(startDate, serviceTime);

        // A start earlier than the current time is treated as a conflict, just like an overlap.
        if (startDate.getTime() < DateUtil.timeInMillis()) {
            hasConflicts = true;
            warnings.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_past_time));
        }

        // resOverlappingSelection starts as null and stays null when no resource is picked; the
        // null checks below depend on that.
        From empOverlappingSelection, custOverlappingSelection, resOverlappingSelection = null;
        From procTimeEmpOverlappingSelection = null;
        From procTimeCustOverlappingSelection = null;
        From procTimeResOverlappingSelection = null;

        empOverlappingSelection = DBBooking.employeeOverlappingSelection(employee.id, startDate, endDate);
        custOverlappingSelection = DBBooking.customerOverlappingSelection(customer, startDate, endDate);

        if (resources != null) {
            resOverlappingSelection = DBBooking.resourceOverlappingSelection(resources.id, startDate, endDate);
        }

        // An extended-time service has a second part that begins after a process-time gap and
        // lasts for the finish time. Example: service ends 10:45, process 30, finish 20, so the
        // second part runs 11:15–11:35. The gap itself is not checked for overlaps.
        if (service.hasExtendedTime()) {
            Date processTimeStartDate = DateUtil.addMinutesToDate(endDate, processTime);
            Date processTimeEndDate = DateUtil.addMinutesToDate(processTimeStartDate, finishTime);

            procTimeEmpOverlappingSelection = DBBooking.employeeOverlappingSelection(employee.id, processTimeStartDate, processTimeEndDate);
            procTimeCustOverlappingSelection = DBBooking.customerOverlappingSelection(customer, processTimeStartDate, processTimeEndDate);
            // Each query excludes this booking by its mobileId, so editing an existing booking
            // does not conflict with its own stored row.
            procTimeEmpOverlappingSelection.and("DBBooking.mobileId != ?", booking.mobileId);
            procTimeCustOverlappingSelection.and("DBBooking.mobileId != ?", booking.mobileId);

            if (resources != null) {
                procTimeResOverlappingSelection = DBBooking.resourceOverlappingSelection(resources.id, processTimeStartDate, processTimeEndDate);
                procTimeResOverlappingSelection.and("DBBooking.mobileId != ?", booking.mobileId);
            }
        }

        // ignore overlapping with self
        empOverlappingSelection.and("DBBooking.mobileId != ?", booking.mobileId);
        // All exclusions must be added before count() runs below; a filter added after the count
        // would have no effect.
        custOverlappingSelection.and("DBBooking.mobileId != ?", booking.mobileId);

        if (resOverlappingSelection != null) {
            resOverlappingSelection.and("DBBooking.mobileId != ?", booking.mobileId);
        }

        // ignore overlapping with the last part of the current appointment
        if (lastPart != null) {
            // The current booking's stored second part could otherwise overlap the new times and
            // report a false conflict.
            empOverlappingSelection.and("DBBooking.mobileId != ?", lastPart.mobileId);
            custOverlappingSelection.and("DBBooking.mobileId != ?", lastPart.mobileId);

            if (resOverlappingSelection != null) {
                resOverlappingSelection.and("DBBooking.mobileId != ?", lastPart.mobileId);
            }

            if (procTimeEmpOverlappingSelection != null) {
                procTimeEmpOverlappingSelection.and("DBBooking.mobileId != ?", lastPart.mobileId);
            }

            if (procTimeCustOverlappingSelection != null) {
                procTimeCustOverlappingSelection.and("DBBooking.mobileId != ?", lastPart.mobileId);
            }

            if (procTimeResOverlappingSelection != null) {
                procTimeResOverlappingSelection.and("DBBooking.mobileId != ?", lastPart.mobileId);
            }
        }

        // The second-part query only runs when the first part found no overlap, since one warning
        // per kind is enough.
        boolean empConflict = empOverlappingSelection.count() > 0;
        if (procTimeEmpOverlappingSelection != null && !empConflict) {
            empConflict = procTimeEmpOverlappingSelection.count() > 0;
        }
        if (empConflict) {
            hasConflicts = true;
            warnings.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_overlapping_employee));
        }

        boolean custConflict = custOverlappingSelection.count() > 0;
        if (procTimeCustOverlappingSelection != null && !custConflict) {
            custConflict = procTimeCustOverlappingSelection.count() > 0;
        }
        if (custConflict) {
            hasConflicts = true;
            warnings.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_overlapping_customer));
        }

        // Resource conflicts are only possible when a resource is selected, because
        // resOverlappingSelection is null otherwise.
        boolean resConflict = resOverlappingSelection != null && resOverlappingSelection.count() > 0;
        if (procTimeResOverlappingSelection != null && !resConflict) {
            resConflict = procTimeResOverlappingSelection.count() > 0;
        }
        if (resConflict) {
            hasConflicts = true;
            warnings.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_no_resource));
        }

        // Matches a schedule row for this employee and company that spans the whole appointment
        // and either has no lunch set or keeps the appointment entirely before or after lunch.
        // Times are compared as epoch milliseconds. Example: schedule 9:00–17:00 with lunch
        // 12:00–13:00; 11:30–12:15 fails both lunch branches, while 13:00–13:45 passes the
        // after-lunch branch.
        boolean iAmOnTheSchedule = new Select().from(DBEmployeeSchedule.class)
                .where("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("((startLunch IS NULL OR endLunch IS NULL) OR (start <= ? AND startLunch >= ?) OR (endLunch <= ? AND end >= ?))",
                        startDate.getTime(), endDate.getTime(), startDate.getTime(), endDate.getTime())
                .and("start <= ?", startDate.getTime())
                .and("end >= ?", endDate.getTime())
                .and("employeeId = ?", employee.id)
                .count() > 0;

        // The second part must also fall inside a schedule. It is only checked when the first part
        // passed, and its result replaces the earlier one.
        if (service.hasExtendedTime() && iAmOnTheSchedule) {
            Date processTimeStartDate = DateUtil.addMinutesToDate(endDate, processTime);
            Date processTimeEndDate = DateUtil.addMinutesToDate(processTimeStartDate, finishTime);

            iAmOnTheSchedule = new Select().from(DBEmployeeSchedule.class)
                    .where("isDeleted = 0")
                    .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                    .and("((startLunch IS NULL OR endLunch IS NULL) OR (start <= ? AND startLunch >= ?) OR (endLunch <= ? AND end >= ?))",
                            processTimeStartDate.getTime(), processTimeEndDate.getTime(), processTimeStartDate.getTime(), processTimeEndDate.getTime())
                    .and("start <= ?", processTimeStartDate.getTime())
                    .and("end >= ?", processTimeEndDate.getTime())
                    .and("employeeId = ?", employee.id)
                    .count() > 0;
        }

        if (!iAmOnTheSchedule) {
            hasConflicts = true;
            warnings.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_employee_schedule));
        }

        if (hasConflicts) {
            // Every collected warning ends up in the one exception message, so the user sees all
            // problems for this date together.
            BookingValidationException exceptionUtil = BookingValidationException.createFormattedException(warnings);
            throw exceptionUtil;
        }

        return true;
    }

    /**
     * Thrown from checkIfAppointmentIsValid so callers can show the formatted message;
     * checkIfAppointmentsIsValid lets it propagate instead of returning false.
     */
    static public class BookingValidationException extends Exception {
        public BookingValidationException(String s) {
            super(s);
        }

        /**
         * Creates an exception with a line-separated message from a list of warnings.
         *
         * @param warnings A list of warnings
         * @return A formatted exception
         */
        public static BookingValidationException createFormattedException(ArrayList<String> warnings) {
            ArrayList<String> result = new ArrayList<>();
            // Each warning gets a " - " prefix and its own line. Example: warnings A and B become
            // " - A\n - B", placed between the header and footer strings to give "header\n - A\n -
            // B\nfooter".
            String formattedWarnings = ListHelper.join(warnings, "\n", new ListHelper.ItemDelegate<String, Object>() {
                @Override
                public Object getItem(String elem) {
                    return " - " + elem;
                }
            });

            result.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_header));
            result.add(formattedWarnings);
            result.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_footer));

            String message = ListHelper.join(result, "\n");
            return new BookingValidationException(message);
        }
    }

    @Override
    public List<SyncableEntity> formToModel() {
        List<SyncableEntity> result = new ArrayList<>();

        DBBooking standingBookingId = getBooking();

        String recurringId;
        if (standingBookingId.reccuringId != null) {
            recurringId = standingBookingId.reccuringId;
        } else {
            recurringId = UUID.randomUUID().toString();
        }

        Date startDate;
        Date endDate;
        int day;

        boolean scheduleStandingAppointment = mStandingAppointmentSwitchItem.getValue();
        startDate = mDateItem.getValue();
        day = 0;

        // When standing is on, the interval is assumed non-null here, just as in
        // checkIfAppointmentsIsValid.
        if (scheduleStandingAppointment) {
            StandingInterval interval = (StandingInterval) mStandingAppointmentDaysItem.getValue();

            day = interval.getPeriod();

            if (interval.isInDaysMode()) {
                day = mStandingAppointmentNumberOfDaysItem.getValue().intValue();
            }

            endDate = mStandingAppointmentEndDateItem.getValue();
            endDate = DateUtil.endOfDay(endDate);
        } else {
            endDate = startDate;
        }

        // Update the booking part(s) for the very first appointment
        standingBookingId.reccuringId = recurringId;
        // formToBooking returns the booking along with any note, walk-in record and second part,
        // so the result list grows by more than one entity per date.
        result.addAll(formToBooking(standingBookingId, startDate));

        // Create standing appointments
        for (Date nextDate = DateUtil.addDaysToDate(startDate, day);
              nextDate.getTime() < endDate.getTime();
              nextDate = DateUtil.addDaysToDate(nextDate, day)) {

            // Each repeat is a fresh booking with its own header, so it has no customer note or
            // second part yet; formToBooking creates what the selected service needs.
            DBBooking bookingId = new DBBooking();
            bookingId.setHeader(new DBBookingHeader());
            bookingId.reccuringId = recurringId;
            result.addAll(formToBooking(bookingId, nextDate));
        }

        return result;
    }

    @Override
    protected void modelToForm() {
        // Copies the stored booking's values into the form items; with no booking the form keeps
        // its defaults.
        DBBooking booking = getBooking();

        if (booking == null) {
            return;
        }

        DBCustomerNote customerNote = booking.getCustomerNote();

        mRetentionTypeItem.setValue(booking.getRetentionType());
        mDateItem.setValue(booking.getStartDate());
        mServiceProviderItem.setValue(booking.getEmployee());
        mServiceItem.setValue(booking.getEmployeeService());
        mResourceItem.setValue(booking.getResource());
        mCustomerPickerItem.setValue(booking.getCustomer());
        mNotesItem.setValue(customerNote != null ? customerNote.note : null);
        mServiceTimeItem.setValue(booking.getServiceTimeDuration());
        mProcessTimeItem.setValue(booking.getProcessTimeDuration());
        mFinishTimeItem.setValue(booking.getFinishTimeDuration());
        // The standing end date always starts at the current moment rather than a stored value;
        // onFormItemValueChanged moves it forward when it is not after the start day.
        mStandingAppointmentEndDateItem.setValue(new Date());

        // Clearing the dirty flag keeps the values loaded from the model from counting as user
        // edits.
        getForm().setDirty(false);
    }

    /**
     * Writes the form values onto one booking for the given start and returns the entities to save
     * in this order: customer note if any, walk-in record if any, the booking, then the second
     * part if one is created or removed.
     */
    private List<SyncableEntity> formToBooking(DBBooking booking, Date startDate) {
        List<SyncableEntity> result = new ArrayList<>();

        DBBookingRetentionType retentionType = (DBBookingRetentionType) mRetentionTypeItem.getValue();
        DBEmployeeService employeeService = (DBEmployeeService) mServiceItem.getValue();
        DBEmployee employee = (DBEmployee) mServiceProviderItem.getValue();
        DBBookingResources resources = (DBBookingResources) mResourceItem.getValue();
        DBCustomer customer = mCustomerPickerItem.getValue();
        String note = mNotesItem.getValue();
        int serviceTimeDuration = mServiceTimeItem.getValue().intValue();
        int processTimeDuration = mProcessTimeItem.getValue().intValue();
        int finishTimeDuration = mFinishTimeItem.getValue().intValue();

        Date endDate = DateUtil.addMinutesToDate(startDate, serviceTimeDuration);

        DBCustomerNote customerNote = booking.getCustomerNote();

        // A non-empty note creates or reuses the booking's note and undeletes it; the employee is
        // recorded as author only when the text differs from what was stored.
        if (!TextUtils.isEmpty(note)) {
            if (customerNote == null) {
                customerNote = new DBCustomerNote();
            }

            if (!note.equals(customerNote.note)) {
                customerNote.employeeId = employee.id;
            }

            customerNote.isDeleted = false;
            customerNote.markAsUpdated();
        }

        // This branch also runs for an existing note when the text is now empty, so that note is
        // saved with the empty text rather than deleted.
        if (customerNote != null) {
            customerNote.note = note;
            customerNote.setType(getBookingNoteType());
            customerNote.setCustomer(customer);
            customerNote.markAsUpdated();
            result.add(customerNote);
        }

        // Only bookings without a status get the default not-checked-in status, so editing keeps
        // an existing status.
        if (booking.statusId == null) {
            booking.statusId = DBBooking.BookingStatus.NotCheckedIn.getId();
        }

        booking.setRetentionType(retentionType);
        booking.setTimeInterval(new java.sql.Date(startDate.getTime()),
                new java.sql.Date(endDate.getTime()));
        booking.setProductService(employeeService.getProductService());
        booking.price = employeeService.price;
        booking.setEmployee(employee);
        booking.setCustomer(customer);
        booking.setResource(resources);
        booking.setCustomerNote(customerNote);
        booking.markAsUpdated();
        booking.removeFromCache();

        // A walk-in record linked to this booking follows the new customer. A failure while
        // setting the customer is logged and not rethrown, and the record is still relinked and
        // saved.
        DBWalkInCustomer walkInCustomer = DBWalkInCustomer.findWithAppointment(booking);
        if (walkInCustomer != null) {
            try {
                walkInCustomer.setCustomer(customer);
            } catch (Exception e) {
                LogManager.log(e);
            }
            walkInCustomer.setAppointment(booking);
            walkInCustomer.markAsUpdated();
            result.add(walkInCustomer);
        }

        result.add(booking);

        // For extended-time services the second part is reused or created and given the same
        // details as the first part. Its interval comes after the process gap, and it copies the
        // first part's status.
        if (employeeService.hasExtendedTime()) {
            DBBooking bookingLastPart = booking.getOrCreateLastPart();
            Date processTimeStartDate = DateUtil.addMinutesToDate(endDate, processTimeDuration);
            Date processTimeEndDate = DateUtil.addMinutesToDate(processTimeStartDate, finishTimeDuration);

            bookingLastPart.setRetentionType(retentionType);
            bookingLastPart.setTimeInterval(new java.sql.Date(processTimeStartDate.getTime()),
                    new java.sql.Date(processTimeEndDate.getTime()));
            bookingLastPart.setProductService(employeeService.getProductService());
            bookingLastPart.price = employeeService.price;
            bookingLastPart.setEmployee(employee);
            bookingLastPart.setCustomer(customer);
            bookingLastPart.setResource(resources);
            bookingLastPart.setCustomerNote(customerNote);
            bookingLastPart.statusId = booking.statusId;
            bookingLastPart.markAsUpdated();

            result.add(bookingLastPart);
        }

        // When the service no longer has extended time, any existing second part is marked deleted
        // and saved, and the booking is flagged as the last part.
        if (!employeeService.hasExtendedTime()) {
            DBBooking bookingLastPart = booking.getLastPart();

            if (bookingLastPart != null) {
                booking.isLastPart = true;
                bookingLastPart.isDeleted = true;
                bookingLastPart.markAsDeleted();
                result.add(bookingLastPart);
            }
        }

        return result;
    }

    /**
     * Lists only categories that contain at least one enabled, non-deleted service the selected
     * provider offers. groupBy removes duplicates when a category has several such services, and
     * results are ordered by name. With no provider the list is cleared.
     */
    private void reloadCategories() {
        DBEmployee employee = (DBEmployee) mServiceProviderItem.getValue();

        if (employee == null) {
            mCategoryItem.setOptionsModels(null);
            return;
        }

        List<DBCategory> optionModels = new Select("DBCategory.*")
            .from(DBCategory.class)
            .join(DBProductService.class).on("DBProductService.categoryId = DBCategory.id")
            .join(DBEmployeeService.class).on("DBEmployeeService.productId = DBProductService.id")
            .where("DBProductService.isService = 1")
            .where("DBEmployeeService.isDeleted = 0")
            .and("DBEmployeeService.isEnabled = 1")
            .and("DBProductService.isDeleted = 0")
            .and("DBEmployeeService.employeeId = ?", employee.id)
            .groupBy("DBCategory.id")
            .orderBy("DBCategory.name")
            .execute();

        mCategoryItem.setOptionsModels(optionModels);
    }

    /**
     * Lists the provider's enabled, non-deleted services, narrowed to the selected category when
     * one is set and ordered by product name ignoring case. With no provider the list is cleared.
     */
    private void reloadServicesItem() {
        DBEmployee employee = (DBEmployee) mServiceProviderItem.getValue();
        DBCategory category = (DBCategory) mCategoryItem.getValue();

        if (employee == null) {
            mServiceItem.setOptionsModels(null);
            return;
        }

        From from = new Select("DBEmployeeService.*")
                .from(DBEmployeeService.class)
                .join(DBProductService.class).on("DBProductService.id = DBEmployeeService.productId")
                .where("DBProductService.isDeleted = 0")
                .and("DBEmployeeService.isDeleted = 0")
                .and("DBEmployeeService.isEnabled = 1")
                .and("DBProductService.isService = 1")
                .and("DBEmployeeService.employeeId = ?", employee.id);

        if (category != null) {
            from.and("DBProductService.categoryId = ?", category.id);
        }

        from.orderBy("DBProductService.name COLLATE NOCASE");

        List<DBEmployeeService> models = from.execute();

        mServiceItem.setOptionsModels(models);
    }

    /**
     * After a provider change, selects the new provider's enabled service for the same product as
     * the previous selection. Example: if product P was chosen and the new provider offers P, that
     * provider's entry for P becomes selected. Nothing is selected if it is missing from the
     * current option list, for instance when filtered out by category.
     */
    private void reassignServiceFromService(DBEmployeeService employeeService, DBEmployee employee) {
        if (employeeService.productId == null || mServiceItem == null || employee.id == null) {
            return;
        }

        DBEmployeeService employeeServiceForProduct = new Select().from(DBEmployeeService.class)
                .where("productId = ?", employeeService.productId)
                .and("employeeId = ?", employee.id)
                .and("isDeleted = 0")
                .and("isEnabled = 1")
                .executeSingle();

        if (employeeServiceForProduct != null && mServiceItem.getOptionModels().contains(employeeServiceForProduct)) {
            mServiceItem.setValue(employeeServiceForProduct);
        }
    }

    /**
     * Uses getView rather than the cached view field. The click listener is replaced on each call
     * so the popup always opens for the customer picked at that moment.
     */
    private void invalidateCustomerInfo() {
        if (getView() == null) {
            return;
        }

        final DBCustomer customer = mCustomerPickerItem.getValue();
        boolean hasCustomer = customer != null;
        mCustomerDetailsButton.setVisibility(hasCustomer ? View.VISIBLE : View.GONE);

        if (hasCustomer) {
            String alerts = DBCustomerNote.getFormattedCustomerAlerts(customer);
            // The alerts text is hidden when the formatted alerts are empty, and it is always
            // hidden when no customer is chosen.
            mCustomerAlertsTextView.setVisibility(TextUtils.isEmpty(alerts) ? View.GONE : View.VISIBLE);
            mCustomerAlertsTextView.setText(alerts);
            mCustomerDetailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerDetailPopup.show(getChildFragmentManager(), customer);
                }
            });
        } else {
            mCustomerAlertsTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Syncs alerts for the chosen customer in the background, shows mAlertsProgress through
     * ProgressCallback, and redraws the alerts when the sync succeeds; errors are reported in a
     * dialog. Nothing happens without a customer.
     */
    private void requestAlertsUpdate() {
        final DBCustomer customer = mCustomerPickerItem.getValue();
        if (customer == null) {
            return;
        }

        Callback callback = new Callback<Unit>() {
            @Override
            public void onSuccess(Unit object) {
                invalidateCustomerInfo();
            }

            @Override
            public void onError(Exception e) {
                ICAlertDialog.reportException(e);
            }
        };

        ProgressCallback progressCallback = new ProgressCallback<>(callback, mAlertsProgress);
        CustomerNotesSyncManager.Companion.syncCustomerAlerts(customer, progressCallback);
    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object oldValue) {
        // The local alerts are shown right away, then refreshed again once the remote sync
        // finishes.
        if (formItem == mCustomerPickerItem) {
            invalidateCustomerInfo();
            requestAlertsUpdate();
        }

        if (formItem == mServiceProviderItem) {
            // Store the previous service for reassigning new service on Service Provider change
            DBEmployeeService oldServiceValue = (DBEmployeeService) mServiceItem.getValue();
            reloadCategories();
            reloadServicesItem();
            // The selection is cleared because the old service belongs to the previous provider;
            // reassignServiceFromService may then select the matching service of the new one.
            mServiceItem.setValue(null);

            if (mServiceProviderItem.getValue() != null && oldServiceValue != null) {
                reassignServiceFromService(oldServiceValue, (DBEmployee) mServiceProviderItem.getValue());
            }
        }

        if (formItem == mCategoryItem) {
            reloadServicesItem();
        }

        if (formItem == mStandingAppointmentSwitchItem || formItem == mStandingAppointmentDaysItem) {
            invalidateView();
        }

        // Keeps the standing end date after the start day. Example: a 10:00 start on day 0 with
        // the end date also on day 0 moves the end to the end of day 1. An end date already on day
        // 3 is left unchanged.
        if ((formItem == mDateItem || formItem == mStandingAppointmentEndDateItem)
         && mDateItem.getValue() != null && mStandingAppointmentEndDateItem.getValue() != null) {
            Date endDate = DateUtil.endOfDay(mDateItem.getValue());
            Date standingEndDate = mStandingAppointmentEndDateItem.getValue();

            if (endDate.getTime() >= standingEndDate.getTime()) {
                Date nextDate = DateUtil.addDaysToDate(endDate, 1);
                mStandingAppointmentEndDateItem.setValue(nextDate);
            }
        }

        if (formItem == mServiceItem) {
            DBEmployeeService service = (DBEmployeeService) mServiceItem.getValue();
            DBProductService productService = null;

            if (service != null) {
                productService = service.getProductService();
            }

            // Choosing a service resets the three durations to that service's defaults, replacing
            // any durations entered earlier.
            refillServiceTimeItems(service);

            // The product's default resource is applied only when no resource has been picked, so
            // a manual choice is kept.
            if (productService != null && mResourceItem.getValue() == null) {
                mResourceItem.setValue(productService.getResource());
            }

            invalidateView();
        }
    }

    private void refillServiceTimeItems(DBEmployeeService service) {
        // A missing service or a missing duration field becomes 0, a value the 5–720 validator
        // rejects wherever that item is validated.
        int serviceTime = 0, processTime = 0, finishTime = 0;

        if (service != null) {
            serviceTime = service.serviceTime != null ? service.serviceTime : 0;
            processTime = service.processTime != null ? service.processTime : 0;
            finishTime = service.finishTime != null ? service.finishTime : 0;
        }

        mServiceTimeItem.setValue(serviceTime);
        mProcessTimeItem.setValue(processTime);
        mFinishTimeItem.setValue(finishTime);
    }

    /**
     * One choice in the standing repeat list. The period is a step in days, and -1 marks days
     * mode, where the step comes from the number-of-days item instead.
     */
    private static class StandingInterval {
        private final static int DAYS_IN_WEEK = 7;
        private int mDays;

        private StandingInterval(int days) {
            mDays = days;
        }

        /**
         * Returns 11 choices: days mode first, then every 1 to 10 weeks as steps of 7 to 70 days.
         * New instances are created on every call.
         */
        public static List<StandingInterval> getIntervals() {
            List<StandingInterval> intervals = new ArrayList<>();
            intervals.add(new StandingInterval(-1));
            intervals.add(new StandingInterval(DAYS_IN_WEEK));
            intervals.add(new StandingInterval(DAYS_IN_WEEK * 2));
            intervals.add(new StandingInterval(DAYS_IN_WEEK * 3));
            intervals.add(new StandingInterval(DAYS_IN_WEEK * 4));
            intervals.add(new StandingInterval(DAYS_IN_WEEK * 5));
            intervals.add(new StandingInterval(DAYS_IN_WEEK * 6));
            intervals.add(new StandingInterval(DAYS_IN_WEEK * 7));
            intervals.add(new StandingInterval(DAYS_IN_WEEK * 8));
            intervals.add(new StandingInterval(DAYS_IN_WEEK * 9));
            intervals.add(new StandingInterval(DAYS_IN_WEEK * 10));
            return intervals;
        }

        public int getPeriod() {
            return mDays;
        }

        public boolean isInDaysMode() {
            return mDays == -1;
        }

        @Override
        public String toString() {
            if (isInDaysMode()) {
                return LocalizationManager.getString(R.string.booking_days);
            }

            String format = LocalizationManager.getString(R.string.standing_appointment_every_n_week);
            return String.format(format, getPeriod() / DAYS_IN_WEEK);
        }
    }

    /**
     * Runs on the UI thread through ICFragment.UiThreadBroadcastReceiver, so it can update views
     * directly when customer notes change.
     */
    private final BroadcastReceiver mNotesChangesReceiver = new ICFragment.UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            invalidateCustomerInfo();
        }
    };

    /**
     * Reloads the option lists when retention types, employees or resources change; setup returns
     * early when no view exists.
     */
    private BroadcastReceiver mModelsDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setup();
        }
    };

}
