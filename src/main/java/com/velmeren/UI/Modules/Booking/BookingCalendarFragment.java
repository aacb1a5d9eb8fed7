/*
 * Shows bookings on a calendar that uses a WeekView for the day, week and resource grids and a
 * BoardingView for boarding mode, and passes user actions to an attached EventListener. Navigation
 * and range changes go through setDateToShow or setTimeRange, and invalidateView applies bounds
 * and settings to the WeekView before reloadData starts a LoadBookingsTask off the main thread.
 * Loaded bookings and schedules become WeekViewEvents, after which reloadSections runs a
 * LoadSectionsTask that builds employee or resource columns and, for a single day, booked
 * percentages from those same events. Dropping a dragged event reassigns and reschedules the
 * booking and its linked part, asks for confirmation when there are warnings, then saves, uploads
 * and broadcasts the change. Each task field holds the latest run, and that run is cancelled
 * before a new one starts.
 */
package com.velmeren.UI.Modules.Booking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.activeandroid.query.Select;
import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.SectionObject;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingGroups;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBBookingRetentionType;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.UI.Modules.Booking.Boarding.BoardingView;
import com.velmeren.UI.Modules.Booking.New.AppointmentFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.AppearanceManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own listener for WeekView taps, header clicks and drops, and for BoardingView double
 * taps. The host must attach a listener that implements the nested EventListener, because
 * getListener casts to it.
 */
public class BookingCalendarFragment extends ICFragment implements WeekView.EventClickListener, WeekView.EmptyViewDoubleTapListener, WeekView.SectionHeaderClickListener, WeekView.EventDropListener, BoardingView.EmptyViewDoubleTapListener {

	/**
	 * Section id given to bookings without a resource in resource mode, so they share one column
	 * key.
	 */
	public static final int NO_RESOURCE = 0;

	private WeekView mWeekView;
	private BoardingView mBoardingView;
	private ProgressBar mProgressBar;

	/**
	 * The latest running loads. A new load cancels the previous one, so a stale result cannot
	 * overwrite a newer one.
	 */
	private LoadSectionsTask mLoadSectionsTask;
	private LoadBookingsTask mReloadBookingsTask;

	/**
	 * Anchor date for navigation. The displayed range is derived from it by
	 * getStartOfDisplayedTimeRange and getEndOfDisplayedTimeRange.
	 */
	private Date mDateToShow = new Date();
	/**
	 * Default visible hour span. invalidateWorkingHours may widen it to fit events outside it,
	 * except in week range.
	 */
	private float mMinHour = 0.0f, mMaxHour = 24f;

	/**
	 * Slot length in minutes and the number of dividers per slot. They are applied to the WeekView
	 * at the next invalidateView.
	 */
	private int mTimeSlotTime = 30;
	private int mTimeSlotDividers = 1;

	/**
	 * Null until the first setTimeRange, which onCreateView performs. invalidateView reads its day
	 * count, so it must run after that call.
	 */
	private TimeRange mTimeRange;

	/*	Saved scroll position of the WeekView	*/
	private int currX, currY;

	@Override
	public EventListener getListener() {
		// Casts whatever listener the base fragment holds. A listener of another type fails here
		// with a ClassCastException.
		return (EventListener) super.getListener();
	}

	public TimeRange getTimeRange() {
		return mTimeRange;
	}

	public void setTimeRange(TimeRange timeRange) {
		// Sections depend only on whether the columns are resources or employees. They are
		// reloaded on the first call or when that flag flips: Day to Week keeps them, Day to
		// Resource reloads them.
		boolean modeChanged = mTimeRange == null || mTimeRange.isResourceMode != timeRange.isResourceMode;

		mTimeRange = timeRange;

		// Exactly one of the two views is visible. Each is null-checked because this may be called
		// before the views exist.
		boolean inBoardingMode = isInBoardingMode();
		if (mWeekView != null) {
			mWeekView.setVisibility(inBoardingMode ? View.GONE : View.VISIBLE);
		}

		if (mBoardingView != null) {
			mBoardingView.setVisibility(inBoardingMode ? View.VISIBLE : View.GONE);
		}

		if (modeChanged) {
			reloadSections();
		}
	}

	public Date getMinDate() {
		// Reads the WeekView's current lower bound, so the view must exist and invalidateView must
		// already have set its min date.
		return mWeekView.getMinDate().getTime();
	}

	public Date getMaxDate() {
		return mWeekView.getMaxDate().getTime();
	}

	public Date getDateToShow() {
		return mDateToShow;
	}

	/**
	 * Changes only the anchor date and the BoardingView start; the WeekView bounds follow only
	 * after invalidateView. Sections are reloaded because, with the working-only setting on, the
	 * employees shown can differ per day.
	 */
	private void setDateToShow(Date dateToShow) {
		mDateToShow = dateToShow;

		if (shouldShowOnlyProvidersWorkingToday()) {
			reloadSections();
		}

		mBoardingView.setStartDate(dateToShow);
	}

	/**
	 * Only stored. The values take effect at the next invalidateWorkingHours, for example through
	 * invalidateView or reloadData.
	 */
	public void setMinMaxHour(float minHour, float maxHour) {
		mMinHour = minHour;
		mMaxHour = maxHour;
	}

	/**
	 * Column headers are formatted as weekday, day and month in upper case, and time labels in
	 * 12-hour form with AM/PM in the default locale. A formatting failure yields an empty label.
	 */
	private DateTimeInterpreter mDateTimeInterpreter = new DateTimeInterpreter() {
		private SimpleDateFormat mDateFormat = new SimpleDateFormat("EEE d MMM", Locale.getDefault());

		private SimpleDateFormat mTimeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());

		@Override
		public String interpretDate(Calendar calendar) {
			try {
				String date = mDateFormat.format(calendar.getTime());
				return date.toUpperCase();
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}

		@Override
		public String interpretTime(int hour, int minutes) {
			// Uses today's date with the given hour and minute, since only the time part is
			// formatted.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minutes);

			try {
				return mTimeFormat.format(calendar.getTime());
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
	};


	/**
	 * Null arguments fall back to 30-minute slots with one divider. The values reach the WeekView
	 * at the next invalidateView.
	 */
	public void setTimeSlotSettings(Integer slotSize, Integer timeSlotDividers) {
		mTimeSlotTime = (slotSize == null) ? 30 : slotSize;
		mTimeSlotDividers = (timeSlotDividers == null) ? 1 : timeSlotDividers;
	}

	/**
	 * Maps progress 0 to 100 linearly between the minimum and maximum slot heights in pixels,
	 * truncated to int. For instance, with heights of 20 and 60, progress 50 gives 20 + 40 / 100 *
	 * 50 = 40.
	 */
	public void setGridScale(int progress) {
		float fromHeight = getResources().getDimension(R.dimen.booking_min_timeslot_heght);
		float toHeight = getResources().getDimension(R.dimen.booking_max_timeslot_heght);
		int slotHeight = (int) (fromHeight + (toHeight - fromHeight) / 100f * progress);
		mWeekView.setTimeSlotHeight(slotHeight);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_booking_calendar, container, false);

		mWeekView = view.findViewById(R.id.week_view);
		mBoardingView = view.findViewById(R.id.boarding_view);
		mProgressBar = view.findViewById(R.id.progress_bar);

		mWeekView.setShowNowLine(true);
		mWeekView.setEmptyViewDoubleTapListener(this);
		mWeekView.setOnEventClickListener(this);
		mWeekView.setSectionHeaderClickListener(this);
		mWeekView.setEventDropListener(this);
		mWeekView.setDateTimeInterpreter(mDateTimeInterpreter);
		// Runs before this fragment has loaded any events, so the span starts from the configured
		// hours.
		invalidateWorkingHours();

		// The adapter's boarding flag is captured once here, before setTimeRange below. It is not
		// updated when the range changes later.
		ICEventAdapter adapter = new ICEventAdapter(getActivity(), isInBoardingMode(), R.layout.view_booking_event);
		mWeekView.setEventAdapter(adapter);

		mBoardingView.setEmptyViewDoubleTapListener(this);
		mBoardingView.setEventClickListener(this);
		// BoardingView requests the bookings of a date window through this loader. Each request
		// replaces any booking load still running.
		mBoardingView.setEventsLoader(new BoardingView.EventsLoader() {
			@Override
			public void requestedDataLoad(Date start, Date end) {

				if (mReloadBookingsTask != null) {
					mReloadBookingsTask.cancel(true);
				}

				mProgressBar.setVisibility(View.VISIBLE);
				Callback<LoadBookingsTask> callback = new Callback<LoadBookingsTask>() {
					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(LoadBookingsTask loadBookingsTask) {
						mProgressBar.setVisibility(View.GONE);
						if (loadBookingsTask == null)
							return;

						List<DBBooking> bookings = loadBookingsTask.getBookings();

						List<WeekViewEvent> events = new ArrayList<>();
						for (DBBooking booking : bookings) {
							events.add(createEvent(booking));
						}

						// The mode is checked when the result arrives. If the range has left
						// boarding mode, the events are dropped and only the sections are
						// refreshed.
						if(isInBoardingMode()) {
							mBoardingView.showEvents(events);
						} else {
							reloadSections();
						}
					}
				};

				mReloadBookingsTask = new LoadBookingsTask(callback);
				mReloadBookingsTask.execute(
						new LoadBookingsTask.LoadBookingsParams(start, end, getTimeRange())
				);
			}
		});


		// Scrolls to the current time only when the anchor date is today.
		showNowLineIfToday();
		// Every new view starts in day range. If no range was set before, this call also reloads
		// sections.
		setTimeRange(TimeRange.Day);
		// Restores the saved grid scale, using the midpoint 50 when no value is saved.
		setGridScale(Settings.getInt("BOOKING_CALENDAR_GREED_SCALE", 50));

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Once the view hierarchy exists, sets the WeekView bounds and starts the first data load.
		invalidateView();
	}

	/**
	 * Steps back by the range's day count: 7 days in week range, 1 day otherwise. The WeekView
	 * bounds follow only after invalidateView.
	 */
	public void goDateBack() {
		Date dateToShow = getDateToShow();
		TimeRange timeRange = getTimeRange();

		setDateToShow(DateUtil.addDaysToDate(dateToShow, -timeRange.days));
	}

	public void showNowLineIfToday() {
		Date dateToShow = getDateToShow();
		Date now = DateUtil.now();

		if (DateUtil.isOnTheSameDay(dateToShow, now)) {
 			mWeekView.goToCurrentTime();
		}
	}

	public void goDateForward() {
		Date dateToShow = getDateToShow();
		TimeRange timeRange = getTimeRange();

		setDateToShow(DateUtil.addDaysToDate(dateToShow, timeRange.days));
	}

	public void goToDate(Date date) {
		setDateToShow(date);
	}

	/**
	 * In boarding mode, the BoardingView is told its data is stale and the sections are refreshed.
	 * Bookings for the grid are loaded only in the other ranges.
	 */
	public void reloadData() {
		if(isInBoardingMode()) {
			mBoardingView.invalidateData();
			reloadSections();
			return;
		}

		if(mWeekView == null) {
			return;
		}

		// AsyncTask does not call onPostExecute for a cancelled task, so only the newest load
		// updates the grid.
		if (mReloadBookingsTask != null) {
			mReloadBookingsTask.cancel(true);
		}

		mProgressBar.setVisibility(View.VISIBLE);
		Callback<LoadBookingsTask> callback = new Callback<LoadBookingsTask>() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(LoadBookingsTask loadBookingsTask) {
				mProgressBar.setVisibility(View.GONE);
				if (loadBookingsTask == null)
					return;

				List<DBBooking> bookings = loadBookingsTask.getBookings();

				List<WeekViewEvent> events = new ArrayList<>();
				for (DBBooking booking : bookings) {
					events.add(createEvent(booking));
				}

				// Events and schedules must be set first, because invalidateWorkingHours and
				// reloadSections read them back from the WeekView. The hour span is widened to fit
				// them, and booked percentages are computed from them.
				mWeekView.setEvents(events);
				mWeekView.setSchedules(loadBookingsTask.getSchedules());
				mWeekView.invalidateEventViews();
				invalidateWorkingHours();
				reloadSections();
			}
		};

		mReloadBookingsTask = new LoadBookingsTask(callback);
		// Loads bookings for the WeekView's current min and max dates, which invalidateView
		// derives from the anchor date and range.
		mReloadBookingsTask.execute(
				new LoadBookingsTask.LoadBookingsParams(mWeekView.getMinDate().getTime(), mWeekView.getMaxDate().getTime(), getTimeRange())
		);
	}

	public boolean isInBoardingMode() {
		return getTimeRange() == TimeRange.Boarding;
	}

	/**
	 * Starts from the configured hours and, outside week range, widens them to cover every booking
	 * and schedule event. An end with nonzero minutes rounds up: an event ending at 17:20
	 * contributes 18, capped at 24. An event starting at 6:45 lowers the minimum to 6.
	 */
	private void invalidateWorkingHours() {
		float minHour = mMinHour;
		float maxHour = mMaxHour;

		if(getTimeRange() != TimeRange.Week) { // Working hours are widened to fit the events in every range except week
			List<WeekViewEvent> weekEvents = new ArrayList<>();

			weekEvents.addAll(mWeekView.getEvents());
			weekEvents.addAll(mWeekView.getScheduleEvents());

			for (WeekViewEvent event : weekEvents) {
				float eventStartHour = event.getStartTime().get(Calendar.HOUR_OF_DAY);
				float eventEndHour = event.getEndTime().get(Calendar.HOUR_OF_DAY);

				if (event.getEndTime().get(Calendar.MINUTE) != 0) {
					eventEndHour += 1f;
				}

				minHour = Math.min(minHour, eventStartHour);
				maxHour = Math.min(24f, Math.max(maxHour, eventEndHour));
			}
		}

		mWeekView.setHoursToShow(minHour, maxHour);
	}

	/**
	 * Defaults to true when the setting is absent.
	 */
	private boolean shouldShowOnlyProvidersWorkingToday() {
		return Settings.getBool("BOOKING_SHOW_ONLY_WORKING_EMPLOYEES", true);
	}

	/**
	 * Builds the columns off the main thread from the WeekView's current schedule and booking
	 * events, so it should run after those are set. Booked percentages are requested only when one
	 * day is visible and the range is not boarding.
	 */
	public void reloadSections() {
		if (mWeekView == null)
			return;

		boolean showEmployeeBookedPercentage = mWeekView.getNumberOfVisibleDays() == 1 && !isInBoardingMode();
		List<WeekViewEvent> scheduleEvents = mWeekView.getScheduleEvents();
		List<WeekViewEvent> bookings = mWeekView.getEvents();

		if (mLoadSectionsTask != null) {
			mLoadSectionsTask.cancel(true);
		}

		Callback<LoadSectionsTask> callback = new Callback<LoadSectionsTask>() {
			@Override
			public void onSuccess(LoadSectionsTask task) {
				if (task == null){
					return;
				}

				List<SectionObject> sections = task.getSections();
				// The target view is chosen by the mode when the task finishes, not when it
				// started.
				if(isInBoardingMode()){
					mBoardingView.setSections(sections);
				} else {
					// Rounded from totals that the task accumulates only while computing
					// per-employee percentages.
					int totalBookedPercentage = task.getTotalBookedPercentage();

					mWeekView.setSections(sections);
					mWeekView.invalidate();
					if (getListener() != null) {
						getListener().onTotalBookedPercentageCalculated(totalBookedPercentage);
					}
				}
			}
		};

		mLoadSectionsTask = new LoadSectionsTask(callback, scheduleEvents, bookings);
		Date dateToShow = getDateToShow();
		// The section range comes from the anchor date. The schedule day used for percentages is
		// the WeekView's min date.
		Date minDate = getStartOfDisplayedTimeRange(dateToShow).getTime();
		Date maxDate = getEndOfDisplayedTimeRange(dateToShow).getTime();

		LoadSectionsTask.LoadSectionsParams mParams = new LoadSectionsTask.LoadSectionsParams(minDate, maxDate, getTimeRange(), mWeekView.getMinDate().getTime(), showEmployeeBookedPercentage, shouldShowOnlyProvidersWorkingToday());
		mLoadSectionsTask.execute(mParams);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Cancels a pending section load so its callback does not run after the view is gone.
		if (mLoadSectionsTask != null) {
			mLoadSectionsTask.cancel(true);
			mLoadSectionsTask = null;
		}
	}

	/**
	 * Start of the anchor day, or of its week in week range. Where a week starts is decided by
	 * DateUtil.
	 */
	public Calendar getStartOfDisplayedTimeRange(Date dateToShow) {
		Calendar result = Calendar.getInstance();

		result.setTime(DateUtil.beginningOfDay(dateToShow));

		if (TimeRange.Week == getTimeRange()) {
			result.setTime(DateUtil.beginningOfWeek(dateToShow));
		}

		return result;
	}

	/**
	 * End of the anchor day, or of its week in week range, as computed by DateUtil.
	 */
	public Calendar getEndOfDisplayedTimeRange(Date dateToShow) {
		Calendar result = Calendar.getInstance();
		result.setTime(DateUtil.endOfDay(dateToShow));

		if (TimeRange.Week == getTimeRange()) {
			result.setTime(DateUtil.endOfWeek(dateToShow));
		}

		return result;
	}

	/**
	 * Does nothing until the fragment has a view. The visible day count comes from the range (7
	 * for week, 1 for the others), and the data load at the end uses the bounds set here.
	 */
	public void invalidateView() {
		if (getView() == null) {
			return;
		}

		mWeekView.stopScrolling();
		mWeekView.setMinDate(null);
		mWeekView.setMaxDate(null);

		Date dateToShow = getDateToShow();
		mWeekView.setMinDate(getStartOfDisplayedTimeRange(dateToShow));
		mWeekView.setMaxDate(getEndOfDisplayedTimeRange(dateToShow));
		mWeekView.setTimeSlotInterval(mTimeSlotTime);
		mWeekView.setTimeSlotDividers(mTimeSlotDividers);
		invalidateWorkingHours();

		mWeekView.setNumberOfVisibleDays(getTimeRange().days);

		reloadData();
	}

	//Save current WeekView scroll position
	public void saveScrollState() {
		// Scrolling is stopped first so the stored offsets are not taken during a fling.
		mWeekView.stopScrolling();
		currX = mWeekView.getScroller().getCurrX();
		currY = mWeekView.getScroller().getCurrY();
	}

	//Restore the saved WeekView scroll position
	public void restoreScrollState() {
		// Android's Scroller.startScroll takes a start point and a delta. Starting at 0,0 with the
		// saved values as the delta and zero duration jumps straight to the saved offsets.
		mWeekView.getScroller().startScroll(0, 0, currX, currY, 0);
	}

	/**
	 * isDraggable asks the listener on every call, so it follows the listener's current answer and
	 * is false when no listener is attached. bindEvent then fills in the times, section and
	 * colors.
	 */
	private WeekViewEvent createEvent(final DBBooking booking) {
		WeekViewEvent mEvent = new WeekViewEvent(booking) {
			@Override
			public boolean isDraggable() {
				return getListener() != null && getListener().isBookingAllowedToDrag(booking);
			}
		};

		bindEvent(mEvent, booking);

		return mEvent;
	}

	@Override
	public void onEventClick(WeekViewEvent event, RectF eventRect) {
		// Event ids are booking ids, as set by bindEvent, so each click reloads the booking from
		// the database.
		DBBooking mBooking = DBBooking.load(DBBooking.class, event.getId());

		notifyListenerBookingPressed(mBooking);
	}

	private void notifyListenerBookingPressed(DBBooking booking) {
		if (getListener() != null) {
			getListener().onBookingPressed(booking);
		}
	}

	private void notifyListenerEmptySpaceDoubleTap(Date date, DBEmployee employee, DBBookingResources resource) {
		if (getListener() != null) {
			getListener().onEmptySpaceDoubleTap(this, date, employee, resource);
		}
	}

	private void notifyListenerEmployeeHeaderClicked(DBEmployee employee) {
		if (getListener() != null) {
			getListener().onEmployeeHeaderPressed(this, employee);
		}
	}

	@Override
	public void onEmptyViewDoubleTap(int sectionId, Calendar date) {

		// The section id is a resource id in resource-style ranges and an employee id otherwise.
		// The other argument is passed as null.
		boolean resourceMode = getTimeRange().isResourceMode;
		DBEmployee employee = resourceMode ? null : DBEmployee.findById(DBEmployee.class, sectionId);
		DBBookingResources resource = resourceMode ? DBBookingResources.findById(DBBookingResources.class, sectionId) : null;

		notifyListenerEmptySpaceDoubleTap(date.getTime(), employee, resource);
	}

	@Override
	public void onSectionHeaderClicked(int sectionId) {
		// A header click counts only in day range with more than one column, and only when the
		// section id matches an employee.
		if(mTimeRange != TimeRange.Day){
			return;
		}
		if(mWeekView.getSections().size() <= 1){
			return;
		}
		DBEmployee employee = new Select().from(DBEmployee.class).where("id = ?", sectionId).executeSingle();

		if(employee == null){
			return;
		}

		notifyListenerEmployeeHeaderClicked(employee);
	}

	@Override
	public void onEventDrop(WeekViewEvent event, int sectionId, Calendar cal) {
		final DBBooking booking = DBBooking.findByField(DBBooking.class, "_id", event.getId());

		// A booking that cannot be found or has no times is left unchanged, and only the grid is
		// redrawn.
		if(booking == null || booking.startDate == null || booking.endDate == null) {
			mWeekView.postInvalidate();
			return;
		}

		// Each booking changed in this method is evicted from the cache before its fields are
		// modified.
		booking.removeFromCache();

		// Starts from the current employee and resource. Only the one matching the range's column
		// type is replaced by the drop target.
		DBEmployee targetEmployee = booking.getEmployee();
		DBBookingResources targetResource = booking.getResource();

		if(getTimeRange().isResourceMode) {
			targetResource = DBBookingResources.findById(DBBookingResources.class, sectionId);
			if(targetResource == null) {
				mWeekView.postInvalidate();
				return;
			}
			booking.setResource(targetResource);
		} else {
			targetEmployee = DBEmployee.findById(DBEmployee.class, sectionId);
			if(targetEmployee == null) {
				mWeekView.postInvalidate();
				return;
			}
			booking.setEmployee(targetEmployee);
		}

		// The drop time becomes the new start and the duration is kept: a 45-minute booking
		// dropped at 14:00 ends at 14:45.
		java.sql.Date startDate = new java.sql.Date(cal.getTimeInMillis());
		java.sql.Date endDate = new java.sql.Date(cal.getTimeInMillis() + booking.getDurationTime());

		// A booking may have separate parts. If the dragged booking is not the first part, the
		// first part is moved before it; otherwise a distinct last part is moved after it. Both
		// cases keep the original gap.
		final DBBooking firstPart = booking.getFirstPart();
		final DBBooking lastPart = booking.getLastPart();

		if(!booking.equals(firstPart)) {
			firstPart.removeFromCache();

			firstPart.setEmployee(targetEmployee);
			firstPart.setResource(targetResource);

			long duration = firstPart.getDurationTime();

			// The gap uses the dragged booking's old start, because its new times are set only
			// further down. Example: old start 10:30 and first part ending 10:15 give 15 minutes;
			// after a drop at 14:00, the first part ends at 13:45 and starts its own duration
			// earlier.
			long padding = booking.startDate.getTime() - firstPart.endDate.getTime();

			long firstPartEnds = startDate.getTime() - padding;
			long firstPartStarts = firstPartEnds - duration;

			java.sql.Date firstPartStartDate = new java.sql.Date(firstPartStarts);
			java.sql.Date firstPartEndDate = new java.sql.Date(firstPartEnds);

			firstPart.setTimeInterval(firstPartStartDate, firstPartEndDate);
		} else if(lastPart != null && !booking.equals(lastPart)) {
			lastPart.removeFromCache();

			lastPart.setEmployee(targetEmployee);
			lastPart.setResource(targetResource);

			// In this branch the dragged booking equals firstPart, so the gap runs from its
			// pre-move end to the last part's start. Example: a 10:00 end, a 10:20 last-part start
			// and a new end of 14:45 move the last part to 15:05.
			long padding = lastPart.startDate.getTime() - firstPart.endDate.getTime();
			long duration = lastPart.getDurationTime();

			long lastPartStarts = endDate.getTime() + padding;
			long lastPartEnds = lastPartStarts + duration;

			java.sql.Date lastPartStartDate = new java.sql.Date(lastPartStarts);
			java.sql.Date lastPartEndDate = new java.sql.Date(lastPartEnds);

			lastPart.setTimeInterval(lastPartStartDate, lastPartEndDate);
		}

		// Set after the part adjustments, because the gap calculations above read the old times.
		booking.setTimeInterval(startDate, endDate);
		// Persists everything: saves the moved booking and the adjusted part, updates a linked
		// walk-in entry, uploads changes, and broadcasts every part. It then refreshes the events,
		// sections and grid. It runs immediately when there is no warning, or is posted to the
		// WeekView once a warning is accepted.
		Runnable chooseEmployeePressed = new Runnable() {
			@Override
			public void run() {
				booking.markAsUpdated();
				booking.saveWithRelations();

				List<DBBooking> bookingsToUpdate = new ArrayList<>();
				bookingsToUpdate.add(booking);

				if(!booking.equals(firstPart)) {
					firstPart.markAsUpdated();
					firstPart.saveWithRelations();
					bookingsToUpdate.add(firstPart);
				} else if(lastPart != null && !booking.equals(lastPart)) {
					lastPart.markAsUpdated();
					lastPart.saveWithRelations();
					bookingsToUpdate.add(lastPart);
				}

				// A walk-in entry that refers to this booking is given the updated booking and
				// saved, which notifies its observers.
				DBWalkInCustomer walkInCustomer = DBWalkInCustomer.findWithAppointment(booking);
				if (walkInCustomer != null) {
					walkInCustomer.setAppointment(booking);
					walkInCustomer.markAsUpdated();
					walkInCustomer.saveAndNotifyChanges();
				}

				WalkInAndBookingSyncManager.uploadBookingChanges();

				// Each part of the booking is broadcast through LocalSyncManager after the upload
				// request.
				for (DBBooking part : booking.getAllParts()){
					LocalSyncManager.getInstance().broadcastEntity(part);
				}

				onBookingsChanged(bookingsToUpdate);
				reloadSections();

				mWeekView.postInvalidate();
			}
		};

		try {

			ArrayList<String> warningEntries = new ArrayList<>();

			// All warnings are collected rather than stopping at the first, so a past start and a
			// time outside the employee's schedule can both be listed. The exception only carries
			// the formatted list to the dialog below.
			if (booking.startDate.getTime() < DateUtil.timeInMillis()) {
				warningEntries.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_past_time));
			}

			boolean employeeWorkingWarning = !BookingCalendarFragment.isEmployeeWorking(booking);
			if (employeeWorkingWarning) {
				warningEntries.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_employee_schedule));
			}

			if (!warningEntries.isEmpty()) {
				throw AppointmentFragment.BookingValidationException.createFormattedException(warningEntries);
			}

			chooseEmployeePressed.run();

		} catch (AppointmentFragment.BookingValidationException e) {
			// The changes above are already applied in memory. Cancel only redraws the grid, while
			// OK posts the save runnable to the WeekView's thread.
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.app_general_warning)
					.setMessage(e.getMessage())
					.setNegativeButton(R.string.app_general_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mWeekView.invalidate();
							dialog.cancel();
						}
					})
					.setPositiveButton(R.string.app_general_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mWeekView.post(chooseEmployeePressed);
						}
					})
					.show();
		}
	}

	/*	Bind booking with view, the view could be existing event view or new one */
	public void bindEvent(WeekViewEvent event, DBBooking booking) {
		// In resource mode the section is the resource id, or NO_RESOURCE when the booking has
		// none; otherwise it is the employee id. The event id is the booking id, which click and
		// drop handlers rely on.
		Integer employeeId = booking.employeeId;

		boolean resourceMode = getTimeRange().isResourceMode;
		Integer targetId = resourceMode ? Integer.valueOf(booking.bookingResourceId == null ? NO_RESOURCE : booking.bookingResourceId.intValue()) : employeeId;

		DBBookingRetentionType retentionType = booking.getRetentionType();
		Calendar startTime = Calendar.getInstance();
		Calendar endTime = Calendar.getInstance();

		startTime.setTime(booking.startDate);
		endTime.setTime(booking.endDate);

		// Bookings without a retention type are drawn red.
		int color = Color.RED;
		if (retentionType != null)
			color = retentionType.bookingColor();

		event.setSectionId(targetId);
		event.setId(booking.getId());
		event.setName(booking.toString());
		event.setStartTime(startTime);
		event.setEndTime(endTime);
		event.setColor(color);
		event.setFrameColor(booking.getStatusColor());
		// Checked-out bookings cannot be dragged.
		event.setDraggable(booking.getStatus() != DBBooking.BookingStatus.CheckedOut);
		mWeekView.invalidateEventView(event);
		event.setData(booking);
	}

	/**
	 * Returns true when a non-deleted schedule of the booking's employee in the current company
	 * spans the whole booking. The booking must also fit entirely before lunch or entirely after
	 * it, unless the schedule has no lunch. A booking without an employee service counts as not
	 * working.
	 */
	public static boolean isEmployeeWorking(DBBooking booking) {
		java.sql.Date startDate = booking.startDate;
		java.sql.Date endDate = booking.endDate;
		int processTime = booking.getProcessTimeDuration();
		int finishTime = booking.getFinishTimeDuration();

		int employeeId = booking.employeeId;
		DBEmployeeService service = booking.getEmployeeService();

		boolean gotEmployee = false;
		if(service == null) {
			return gotEmployee;
		}

		gotEmployee = new Select().from(DBEmployeeSchedule.class)
				.where("isDeleted = 0")
				.and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
				.and("((startLunch IS NULL OR endLunch IS NULL) OR (start <= ? AND startLunch >= ?) OR (endLunch <= ? AND end >= ?))", startDate.getTime(), endDate.getTime(), startDate.getTime(), endDate.getTime())
				.and("start <= ?", startDate.getTime())
				.and("end >= ?", endDate.getTime())
				.and("employeeId = ?", employeeId)
				.count() > 0;

		// Services with extended time also need a schedule covering the follow-up window, which
		// starts processTime minutes after endDate and lasts finishTime minutes. Example: an 11:00
		// end with 20 and 15 gives 11:20 to 11:35.
		if(service.hasExtendedTime() && gotEmployee) {
			Date processedStartDate = DateUtil.addMinutesToDate(endDate, processTime);
			Date processedEndDate = DateUtil.addMinutesToDate(processedStartDate, finishTime);

			gotEmployee = new Select().from(DBEmployeeSchedule.class)
					.where("isDeleted = 0")
					.and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
					.and("((startLunch IS NULL OR endLunch IS NULL) OR (start <= ? AND startLunch >= ?) OR (endLunch <= ? AND end >= ?))", processedStartDate.getTime(), processedEndDate.getTime(), processedStartDate.getTime(), processedEndDate.getTime())
					.and("start <= ?", processedStartDate.getTime())
					.and("end >= ?", processedEndDate.getTime())
					.and("employeeId = ?", employeeId)
					.count() > 0;
		}

		return gotEmployee;
	}

	/**
	 * Updates only the given bookings instead of reloading. In boarding mode, known events are
	 * rebound and their views recycled, and only new events go to showEvents. Otherwise, new
	 * events are appended to the WeekView's list, all given bookings are bound, and the hour span
	 * is recomputed.
	 */
	public void onBookingsChanged(List<DBBooking> bookings) {
		if(mWeekView == null) {
			return;
		}

		if(isInBoardingMode()) {
			List<WeekViewEvent> newEvents = new ArrayList<>();

			for (DBBooking b : bookings) {
				WeekViewEvent e = mBoardingView.findEvent(b.getId());

				if (e == null) {
					newEvents.add(createEvent(b));
				} else {
					bindEvent(e, b);
					mBoardingView.recycleEventView(e.getId());
				}
			}

			mBoardingView.showEvents(newEvents);
		} else {
			List<WeekViewEvent> events = mWeekView.getEvents();

			for (DBBooking b : bookings) {
				WeekViewEvent e = mWeekView.getEventById(b.getId());

				if (e == null) {
					e = createEvent(b);
					events.add(e);
				}

				bindEvent(e, b);
			}

			mWeekView.setEvents(events);
			invalidateWorkingHours();
		}
	}

	/**
	 * Each range has a visible day count, a title resource, and a flag saying whether its columns
	 * are resources. Boarding counts as resource mode, so it gets resource columns and loads no
	 * schedules.
	 */
	public static enum TimeRange {
		Day(1, R.string.booking_day, false),
		Week(7, R.string.booking_week, false),
		Resource(1, R.string.booking_resource, true) {
			// Resource is offered only while boarding mode is off in settings, so the two exclude
			// each other.
			public boolean isAvailable() {
				return !Boarding.isAvailable();
			}
		},
		Boarding(1, R.string.booking_boarding, true) {
			public boolean isAvailable() {
				return Settings.getBool("BOOKING_BOARDING_MODE");
			}
		};

		public final int days;
		public final int titleResId;
		public final boolean isResourceMode;

		TimeRange(int d, int r, boolean isResourceMode) {
			days = d;
			titleResId = r;
			this.isResourceMode = isResourceMode;
		}

		@Override
		public String toString() {
			return LocalizationManager.getString(titleResId);
		}

		/**
		 * Keeps declaration order. Day and Week are always included, plus exactly one of Resource
		 * and Boarding.
		 */
		public static List<TimeRange> getAllAvailable() {
			List<TimeRange> availableTimeRanges = new ArrayList<>();

			for (TimeRange timeRange : values()) {
				if (timeRange.isAvailable()) {
					availableTimeRanges.add(timeRange);
				}
			}

			return availableTimeRanges;
		}

		public boolean isAvailable() {
			return true;
		}
	}

	/**
	 * Callbacks the host implements. Every call from this fragment is skipped when no listener is
	 * attached.
	 */
	public static interface EventListener extends ICFragment.EventListener {
		void onEmptySpaceDoubleTap(BookingCalendarFragment fragment, Date startDate, DBEmployee employee, DBBookingResources resources);

		void onEmployeeHeaderPressed(BookingCalendarFragment fragment, DBEmployee employee);

		boolean isBookingAllowedToDrag(DBBooking booking);

		void onBookingPressed(DBBooking booking);

		void onTotalBookedPercentageCalculated(int bookedPercentage);
	}

	/**
	 * Fills each event view from the DBBooking stored as the event's data, so bindEvent must have
	 * run for every event it shows.
	 */
	public static class ICEventAdapter extends WeekView.EventAdapter {

		private boolean mIsInBoardingMode;

		public ICEventAdapter(Context context, boolean isInBoardingMode, int eventLayoutId) {
			super(context, eventLayoutId);
			mIsInBoardingMode = isInBoardingMode;
		}

		/**
		 * Builds an indicator with the first name of the customer's parent customer
		 *
		 * @param customer that can have parent customer
		 * @return indicator or empty string if there is no parent customer or it has no first name
		 */
		private String getParentCustomerIndicator(DBCustomer customer) {
			if (customer == null) {
				return "";
			}

			DBCustomer parentCustomer = customer.getParentCustomer();
			if (parentCustomer == null) {
				return "";
			}

			// Yields an HTML font fragment in the light title color that contains the parent's
			// first name.
			return parentCustomer.firstName != null ?
					String.format("<font color='%s'>(w/%s)<font>", AppearanceManager.hexColorFromResource(R.color.text_title_light), parentCustomer.firstName) : "";
		}

		@Override
		public void bindView(View view, WeekViewEvent event) {
			// A holder is cached in the view's tag so the child lookups run once per view.
			EventViewHolder viewHolder = (EventViewHolder) view.getTag();
			if (viewHolder == null) {
				viewHolder = new EventViewHolder(view);
				view.setTag(viewHolder);
			}

			DBBooking booking = ((DBBooking) event.getData());
			DBCustomer customer = booking.getCustomer();

			// Without permission 15, the customer's name is shown in its hidden form.
			boolean isCustomerNameHidden = !DBEmployee.hasPermissionForCurrentUser(15);

			// The name and the parent indicator are joined with an HTML line break and rendered
			// through Html.fromHtml.
			String customerName = customer == null ? "" : String.format("%s<br />%s", customer.getFullName(isCustomerNameHidden, false), getParentCustomerIndicator(customer));
			viewHolder.customerNameTextView.setText(Html.fromHtml(customerName), TextView.BufferType.SPANNABLE);

			DBProductService service = booking.getProductService();
			String serviceName = service != null ? service.name : "";
			viewHolder.serviceTextView.setText(serviceName);

			viewHolder.warningIconView.setVisibility(customer != null && customer.hasAlerts ? View.VISIBLE : View.GONE);

			viewHolder.bookingTypeView.setBackgroundColor(event.getColor());
			viewHolder.statusIconView.setIcon(booking.getStatus().getIconId());

			// The preference glyph appears only when a preference is recorded: filled when true,
			// outlined when false.
			viewHolder.employeePreferenceIconView.setVisibility(booking.employeePreference != null ? View.VISIBLE : View.GONE);
			if (booking.employeePreference != null) {
				int iconId = booking.employeePreference ? R.string.ic_favorite : R.string.ic_favorite_border;
				viewHolder.employeePreferenceIconView.setIcon(iconId);
			}

			// In boarding mode, bookings shorter than one whole hour show no text. toHours
			// truncates, so 59 minutes clears the text while 90 minutes keeps it.
			if (mIsInBoardingMode) {
				long durationInHours = TimeUnit.MILLISECONDS.toHours(booking.getDurationTime());

				if (durationInHours < 1) {
					viewHolder.customerNameTextView.setText(null);
					viewHolder.serviceTextView.setText(null);
					viewHolder.statusIconView.setText(null);
					viewHolder.warningIconView.setText(null);
				}
			}
		}
	}

	/**
	 * Caches the child views of one event layout.
	 */
	private static class EventViewHolder {
		final TextView customerNameTextView;
		final TextView serviceTextView;
		final View bookingTypeView;

		final MaterialGlyphView statusIconView;
		final MaterialGlyphView employeePreferenceIconView;
		final MaterialGlyphView warningIconView;

		public EventViewHolder(View view) {
			customerNameTextView = view.findViewById(R.id.customer_name_text_view);
			serviceTextView = view.findViewById(R.id.service_text_view);
			bookingTypeView = view.findViewById(R.id.booking_type_view);
			statusIconView = view.findViewById(R.id.status_icon_view);
			employeePreferenceIconView = view.findViewById(R.id.employee_preference_icon_view);
			warningIconView = view.findViewById(R.id.warning_icon_view);
		}
	}

	/**
	 * Loads bookings and, outside resource mode, schedule blocks for a date range on a background
	 * thread. It then hands itself to the callback on the main thread.
	 */
	private static class LoadBookingsTask extends AsyncTask<LoadBookingsTask.LoadBookingsParams, Void, Void> {
		private List<DBBooking> mBookings;
		private List<? extends WeekViewEvent> mSchedules;

		private final Callback<LoadBookingsTask> mCallback;

		private LoadBookingsTask(Callback<LoadBookingsTask> callback) {
			mCallback = callback;
		}

		public List<? extends WeekViewEvent> getSchedules() {
			return mSchedules;
		}

		public List<DBBooking> getBookings() {
			return mBookings;
		}

		@Override
		protected Void doInBackground(LoadBookingsParams... params) {
			LoadBookingsParams param = params[0];

			// Both lists are filled on the worker thread and read by the callback only after
			// onPostExecute.
			mBookings = loadEvents(param);
			mSchedules = loadSchedules(param);

			return null;
		}

		@Override
		protected void onPostExecute(Void e) {
			super.onPostExecute(e);

			if (mCallback != null) {
				mCallback.onSuccess(this);
			}
		}

		public List<DBBooking> loadEvents(LoadBookingsParams params) {
			return DBBooking.bookingsInRange(params.minDate, params.maxDate, params.timeRange.isResourceMode);
		}

		/**
		 * Turns each schedule starting in the range into white events keyed to the employee id. A
		 * schedule with both lunch bounds becomes two events: 9:00 to 17:00 with lunch 12:00 to
		 * 13:00 gives 9 to 12 and 13 to 17.
		 */
		public List<? extends WeekViewEvent> loadSchedules(LoadBookingsParams params) {
			List<WeekViewEvent> events = new ArrayList<>();

			if(params.timeRange.isResourceMode) {
				return events;
			}

			List<DBEmployeeSchedule> schedules = DBEmployeeSchedule.schedulesStartInRange(params.minDate, params.maxDate);
			for (DBEmployeeSchedule schedule : schedules) {
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();

				start.setTime(schedule.start);
				end.setTime(schedule.end);

				//Schedule divided into two parts, employee can't work during startLunch and endLunch
				if (schedule.startLunch != null && schedule.endLunch != null) {
					start.setTime(schedule.start);
					end.setTime(schedule.startLunch);

					WeekViewEvent event = new WeekViewEvent(schedule.employeeId.intValue(), schedule.getId().longValue(), null, start, end);
					event.setColor(Color.WHITE);
					events.add(event);

					//Recreating calendars
					start = Calendar.getInstance();
					end = Calendar.getInstance();
					start.setTime(schedule.endLunch);
					end.setTime(schedule.end);
				}

				WeekViewEvent event = new WeekViewEvent(schedule.employeeId.intValue(), schedule.getId().longValue(), null, start, end);
				event.setColor(Color.WHITE);
				events.add(event);
			}

			return events;
		}

		/**
		 * Date window and range for a load. LoadSectionsParams extends it.
		 */
		static class LoadBookingsParams {
			public final Date minDate;
			public final Date maxDate;
			public final TimeRange timeRange;

			LoadBookingsParams(Date minDate, Date maxDate, TimeRange timeRange) {
				this.minDate = minDate;
				this.maxDate = maxDate;
				this.timeRange = timeRange;
			}
		}
	}

	/**
	 * Builds the column list off the main thread. It uses resources in resource-style ranges, and
	 * otherwise sales persons filtered by the saved employee or department setting and by
	 * permission, with optional booked percentages.
	 */
	private static class LoadSectionsTask extends AsyncTask<LoadSectionsTask.LoadSectionsParams, Void, List<SectionObject>> {
		private List<SectionObject> mSections;
		private long mTotalBookedTime = 0;
		private long mTotalScheduledTime = 0;
		private final Callback<LoadSectionsTask> mCallback;

		private final List<WeekViewEvent> mScheduleEvents;
		private final List<WeekViewEvent> mBookingEvents;

		private LoadSectionsTask(Callback<LoadSectionsTask> callback, List<WeekViewEvent> scheduleEvents, List<WeekViewEvent> bookingEvents) {
			mCallback = callback;
			mScheduleEvents = scheduleEvents;
			mBookingEvents = bookingEvents;
		}

		/**
		 * Rounded share of all summed scheduled time that is booked. For example, 6 booked of 8
		 * scheduled hours gives 75.
		 */
		public int getTotalBookedPercentage() {
			return Math.round(mTotalBookedTime / (float) mTotalScheduledTime * 100);
		}

		public List<SectionObject> getSections() {
			return mSections;
		}

		@Override
		protected List<SectionObject> doInBackground(final LoadSectionsParams... params) {
			if(params == null || params.length == 0)
				return null;

			final LoadSectionsParams param = params[0];
			// A saved employee takes precedence. The department filter is read only when no
			// employee is saved.
			DBEmployee employee = Settings.getEntity("BOOKING_SHOW_EMPLOYEE", DBEmployee.class);
			DBBookingGroups group = employee == null ? Settings.getEntity("BOOKING_SHOW_DEPARTMENT", DBBookingGroups.class) : null;
			boolean gotEmployee = employee != null;
			boolean gotResource = param.timeRange.isResourceMode;

			List<? extends SyncableEntity> entities;

			if(gotResource) {
				entities = DBBookingResources.getResources();
			} else {
				// The working-today filter is skipped when one employee is chosen, so the later
				// check looks for that employee in an unfiltered list.
				entities = DBEmployee.getSalesPersons(param.minDate, param.maxDate,  group, !gotEmployee && param.shouldShowOnlyProvidersWorkingToday);
			}

			List<SyncableEntity> result = new ArrayList<>();

			DBEmployee currentUser = DBEmployee.getCurrentUser();
			// All loaded entities become columns when there is no current user, in resource-style
			// ranges, or with permission 83. Otherwise only the entity whose id equals the current
			// user's id is kept.
			if (currentUser == null || gotResource || currentUser.hasPermission(83)) {
				result.addAll(entities);
			} else {
				for (SyncableEntity entity : entities) {
					if (entity.id != null && entity.id.equals(currentUser.id)) {
						result.add(entity);
						break;
					}
				}
			}

			if(gotEmployee && !gotResource) {

				// Only the selected employee is shown, and only if it is among the loaded ones
				if(result.contains(employee)){
					result.clear();
					result.add(employee);
				} else {
					result.clear();
				}
			}

			return ListHelper.select(result, new ListHelper.ItemDelegate<SyncableEntity, SectionObject>() {
				@Override
				public SectionObject getItem(SyncableEntity item) {
					if(item instanceof DBEmployee) {
						DBEmployee employee = (DBEmployee)item;
						String sectionName = employee.fullName;

						// Percentages need a schedule day. An employee with no schedule events
						// that day is labeled not scheduled instead.
						if(param.showEmployeeBookedPercentage && param.scheduleStartDate != null) {
							Pair<Long, Long> scheduleAndBookedTime = getScheduleAndBookedTime(param.scheduleStartDate, employee.id);
							int bookedPercentage = -1;
							if(scheduleAndBookedTime != null) {
								// Example: 480 scheduled and 360 booked minutes give 75, shown as
								// 75% booked. The same amounts are added to the task totals on the
								// worker thread before onPostExecute.
								bookedPercentage = Math.round(scheduleAndBookedTime.second / (float) scheduleAndBookedTime.first * 100);

								mTotalScheduledTime += scheduleAndBookedTime.first;
								mTotalBookedTime += scheduleAndBookedTime.second;
							}
							if (bookedPercentage != -1)
								sectionName = String.format("%s\n(%s%% booked)", sectionName, bookedPercentage);
							else
								sectionName = String.format("%s\n(not scheduled)", sectionName);
						}

						return new SectionObject(employee.id, sectionName);
					} else if(item instanceof DBBookingResources) {
						DBBookingResources resource = (DBBookingResources) item;
						return new SectionObject(resource.id, resource.name);
					}
					// Entities of any other type map to null.
					return null;
				}
			});
		}

		/**
		 * Get booked and scheduled time in milliseconds for specific employee and date
		 * @param date - search by date
		 * @param employeeId - Employee for filtering
		 * @return Pair<Scheduled time, Booked time> for specific employee and date if scheduled time exists, null otherwise
		 */
		private Pair<Long, Long> getScheduleAndBookedTime(Date date, final int employeeId) {
			// Schedule events count when they start within the day, from its beginning inclusive
			// to its end exclusive.
			final Date beginingOfDay = DateUtil.beginningOfDay(date);
			final Date endOfDay = DateUtil.endOfDay(date);

			List<WeekViewEvent> schedules = ListHelper.filter(mScheduleEvents, new ListHelper.ItemDelegate<WeekViewEvent, Boolean>() {
				@Override
				public Boolean getItem(WeekViewEvent item) {
					Calendar startTime = item.getStartTime();
					Calendar endTime = item.getEndTime();
					if(startTime == null || endTime == null) {
						return false;
					}

					long startDate = startTime.getTimeInMillis();


					return item.getSectionId() == employeeId && startDate >= beginingOfDay.getTime() && startDate < endOfDay.getTime();
				}
			});

			if(schedules.isEmpty()) {
				return null;
			}

			long totalSchedule = 0;
			long totalBookings = 0;

			List<Pair<Long, Long>> bookingsIntervals = new ArrayList<>();

			// Each of the employee's bookings is clipped to every schedule it touches. It is then
			// merged into the first stored interval it collides with, or stored as new, so
			// overlaps are counted once. Example: schedule 9 to 12 with bookings 9 to 10 and 9:30
			// to 11 stores 9 to 11, which is 2 of 3 hours.
			for (WeekViewEvent schedule : schedules) {
				long scheduleStart = schedule.getStartTime().getTimeInMillis();
				long scheduleEnd = schedule.getEndTime().getTimeInMillis();
				totalSchedule += scheduleEnd - scheduleStart;

				for (WeekViewEvent booking : mBookingEvents) {
					if(booking.getSectionId() != employeeId) {
						continue;
					}

					Calendar calBookingStart = booking.getStartTime();
					Calendar calBookingEnd = booking.getEndTime();
					if (calBookingStart == null || calBookingEnd == null) {
						continue;
					}

					long bookingStart = calBookingStart.getTimeInMillis();
					long bookingEnd = calBookingEnd.getTimeInMillis();
					boolean bookingInsideSchedule = collideWithInterval(bookingStart, bookingEnd, scheduleStart, scheduleEnd);

					if(!bookingInsideSchedule) {
						continue;
					}

					long intersectionStart = Math.max(scheduleStart, bookingStart);
					long intersectionEnd = Math.min(scheduleEnd, bookingEnd);

					if(bookingsIntervals.isEmpty()) {
						bookingsIntervals.add(Pair.create(intersectionStart, intersectionEnd));
						continue;
					}

					int intervalWithIntersection = -1;
					for (int i = 0, bookingsIntervalsSize = bookingsIntervals.size(); i < bookingsIntervalsSize; i++) {
						Pair<Long, Long> bookingInterval = bookingsIntervals.get(i);

						if(collideWithInterval(intersectionStart, intersectionEnd, bookingInterval.first, bookingInterval.second)) {
							intervalWithIntersection = i;
							break;
						}
					}

					if(intervalWithIntersection != -1) {
						Pair<Long, Long> interval = bookingsIntervals.get(intervalWithIntersection);
						long fixedStart = Math.min(interval.first, intersectionStart);
						long fixedEnd = Math.max(interval.second, intersectionEnd);

						bookingsIntervals.set(intervalWithIntersection, Pair.create(fixedStart, fixedEnd));
					} else {
						bookingsIntervals.add(Pair.create(intersectionStart, intersectionEnd));
					}
				}
			}

			totalBookings = ListHelper.sumLong(bookingsIntervals, new ListHelper.ItemDelegate<Pair<Long, Long>, Long>() {
				@Override
				public Long getItem(Pair<Long, Long> item) {
					return item.second - item.first;
				}
			});


			return Pair.create(totalSchedule, totalBookings);
		}

		/**
		 * True when either endpoint of the first interval lies within [start, end], or when the
		 * first interval contains the second; all bounds are inclusive. So 10 to 11 and 11 to 12
		 * collide and merge, while 10 to 11 and 11:30 to 12 do not.
		 */
		private boolean collideWithInterval(long intervalStart, long intervalEnd, long start, long end) {
			boolean intersectionWithBookingStart = start <= intervalStart && end >= intervalStart;
			boolean intersectionWithBookingEnd = start <= intervalEnd && end >= intervalEnd;
			boolean bookingInsideSchedule = intersectionWithBookingStart || intersectionWithBookingEnd;

			return bookingInsideSchedule || (intervalStart <= start && intervalEnd >= end);
		}

		@Override
		protected void onPostExecute(List<SectionObject> sections) {
			// The result is stored on the task so the callback reads it, together with the totals,
			// through the getters.
			mSections = sections;

			if (mCallback != null) {
				mCallback.onSuccess(this);
			}
		}

		/**
		 * Adds the schedule day used for percentages, which reloadSections takes from the
		 * WeekView's min date, plus the two display flags.
		 */
		public static class LoadSectionsParams extends LoadBookingsTask.LoadBookingsParams {
			public final Date scheduleStartDate;
			public final boolean shouldShowOnlyProvidersWorkingToday;
			public final boolean showEmployeeBookedPercentage;


			LoadSectionsParams(Date minDate, Date maxDate, TimeRange timeRange, Date scheduleStartDate, boolean showEmployeeBookedPercentage, boolean shouldShowOnlyProvidersWorkingToday) {
				super(minDate, maxDate, timeRange);
				this.scheduleStartDate = scheduleStartDate;
				this.shouldShowOnlyProvidersWorkingToday = shouldShowOnlyProvidersWorkingToday;
				this.showEmployeeBookedPercentage = showEmployeeBookedPercentage;
			}
		}
	}
}
