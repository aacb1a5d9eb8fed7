/*
 * Shows a date/time value as a tappable text row that expands into a date picker and a time
 * picker, and writes picker edits back into the form value. Every setter stores its flag and calls
 * invalidateView, which picks the calendar to show, formats the text, reloads both pickers and
 * sets their visibility. Picker callbacks rebuild a Calendar and call setValue, which re-runs
 * invalidateView; mInvalidating stops that refresh from feeding back into the callbacks.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateFormItem extends TitleValueFormItem<Date> implements View.OnClickListener,
        DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

    /**
     * When set, only month and year are used: the text comes from sDateFormat, the day spinner is
     * hidden and the time picker is gone whatever mShowHours says.
     */
    private boolean mIsExpirationDate;
    private boolean mShowHours;
    private boolean mShowDate;
    private boolean mIsExpanded;
    /**
     * Step between selectable minutes, at least 1; the time picker's minute field holds minute
     * divided by this step, not the minute itself.
     */
    private int mMinutesInterval;

    private TextView mValueTextView;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    private View mTitleValueContainer;
    private View mDateTimeContainer;
    private MaterialGlyphView mAccessoryView;

    /**
     * True while invalidateView pushes values into the pickers, so the change callbacks ignore
     * those updates.
     */
    private boolean mInvalidating = false;
    private Date mDefaultDate;

    /**
     * Shared by every instance; gives a two-digit month, a slash and a four-digit year.
     */
    private static final DateFormat sDateFormat = new SimpleDateFormat("MM/yyyy", Locale.US);

    public DateFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.DateFormItem, 0, 0);

        mMinutesInterval = 1;

        mValueTextView = (TextView) findViewById(R.id.valueTextView);
        mDatePicker = (DatePicker) findViewById(R.id.date_picker);
        mTimePicker = (TimePicker) findViewById(R.id.time_picker);

        mTitleValueContainer = findViewById(R.id.title_value_container);
        mDateTimeContainer = findViewById(R.id.date_time_container);
        mAccessoryView = (MaterialGlyphView) findViewById(R.id.accessoryView);

        mShowHours = attributes.getBoolean(3, true);
        mShowDate = attributes.getBoolean(2, true);
        mIsExpirationDate = attributes.getBoolean(1, false);
        mIsExpanded = attributes.getBoolean(0, false);

        // The pickers save their own state instead of through the parent.
        mDatePicker.setSaveFromParentEnabled(false);
        mDatePicker.setSaveEnabled(true);
        mTimePicker.setSaveFromParentEnabled(false);
        mTimePicker.setSaveEnabled(true);

        mTitleValueContainer.setOnClickListener(this);

        attributes.recycle();
    }

    public void setMinutesInterval(int minutesInterval) {
        // Raising values below 1 to 1 keeps the divisions by this step from dividing by zero. The
        // picker's current minute index is only recomputed on the next invalidateView.
        mMinutesInterval = Math.max(1, minutesInterval);
        invalidateMinutesInterval();
    }

    public boolean isExpirationDate() {
        return mIsExpirationDate;
    }

    public void setIsExpirationDate(boolean isExpirationDate) {
        mIsExpirationDate = isExpirationDate;
        invalidateView();
    }

    public boolean isShowHours() {
        return mShowHours;
    }

    public void setShowHours(boolean isShowHours) {
        mShowHours = isShowHours;
        invalidateView();
    }

    public boolean isShowDate() {
        return mShowDate;
    }

    public void setShowDate(boolean isShowDate) {
        mShowDate = isShowDate;
        invalidateView();
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        mIsExpanded = isExpanded;
        invalidateView();
    }

    public Date getDefaultDate() {
        return mDefaultDate;
    }

    public void setDefaultDate(Date defaultDate) {
        mDefaultDate = defaultDate;
        invalidateView();
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (mValueTextView == null) return;

        if (mValueTextView.isInEditMode()) {
            return;
        }
        mInvalidating = true;

        // The pickers always need a date, so an empty item shows the default date, or the current
        // time if that is null as well.
        Calendar calendar = Calendar.getInstance();
        if (getValue() != null) {
            calendar.setTime(getValue());
        } else if (getDefaultDate() != null) {
            calendar.setTime(getDefaultDate());
        } else {
            calendar.setTime(DateUtil.now());
        }

        // Flags are combined bitwise: the base set when any date is shown, the extra date bit only
        // for full dates, the low bit only for hours on a non-expiration item; with every flag
        // false the format stays 0.
        int dateFormat = 0;
        if (isShowDate() || isExpirationDate()) {
            dateFormat = 65540;
            if (!isExpirationDate()) {
                dateFormat |= 16;
            }
        }
        if (isShowHours() && !isExpirationDate()) {
            dateFormat |= 1;
        }

        String dateValue = LocalizationManager.formatDate(calendar.getTime(), dateFormat);

        if (isExpirationDate()) {
            // Hide "day" field in the control.
            mDatePicker.findViewById(getResources().getIdentifier("day", "id", "android")).setVisibility(View.GONE);
            // Format expiration date as MM/yyyy.
            dateValue = sDateFormat.format(calendar.getTime());
        }

        // A null value blanks the text even though the pickers still show the fallback date.
        mValueTextView.setText(getValue() == null ? null : dateValue);

        mDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);

        // The listener is detached while hour and minute are set. The minute goes in as an index:
        // with a 15-minute step, minute 37 becomes 37 / 15 = 2, shown as 30.
        mTimePicker.setOnTimeChangedListener(null);
        mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE) / mMinutesInterval);
        mTimePicker.setOnTimeChangedListener(this);

        mTimePicker.setVisibility(isShowHours() && !isExpirationDate() ? View.VISIBLE : View.GONE);
        mDatePicker.setVisibility(isShowDate() || isExpirationDate() ? View.VISIBLE : View.GONE);

        mDatePicker.setEnabled(isInEditableState());
        mTimePicker.setEnabled(isInEditableState());

        invalidateExpandedState();

        mInvalidating = false;
    }

    /**
     * Applies only the expansion flag: shows or hides the picker container and points the arrow
     * down when expanded, right when collapsed.
     */
    private void invalidateExpandedState() {
        mDateTimeContainer.setVisibility(isExpanded() ? View.VISIBLE : View.GONE);
        mAccessoryView.setText(isExpanded() ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (mInvalidating) return;

        // Starting from the current value keeps its time of day; with no value the current time
        // supplies it, not the default date.
        Calendar calendar = Calendar.getInstance();
        if (getValue() != null) {
            calendar.setTime(getValue());
        }
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        setValue(calendar.getTime());
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        if (mInvalidating) return;

        Calendar calendar = Calendar.getInstance();
        if (getValue() != null) {
            calendar.setTime(getValue());
        }
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        // The picker's minute is an index, so it is scaled back: index 2 with a 15-minute step
        // stores minute 30, while seconds and milliseconds carry over from the base calendar.
        calendar.set(Calendar.MINUTE, minute * mMinutesInterval);

        setValue(calendar.getTime());
    }

    @Override
    public void onClick(View view) { // toggles the date/time pickers when the row is clicked
        // The new state comes from the container's visibility rather than mIsExpanded, so it flips
        // whatever invalidateExpandedState last showed.
        mIsExpanded = !(mDateTimeContainer.getVisibility() == View.VISIBLE);

        // Opening an empty item fills in the default date; setValue refreshes the view with the
        // updated mIsExpanded and notifies the value listener before start-editing is reported.
        if (mIsExpanded && getValue() == null && getDefaultDate() != null) {
            setValue(getDefaultDate());
        }

        invalidateExpandedState();
        if (mIsExpanded) {
            notifyListenerOfStartEditing();
        }
    }

    /**
     * Reconfigures the time picker's inner minute NumberPicker to one entry per step: a 15-minute
     * step gives range 0..3 labelled 00, 15, 30, 45. Failing to find or cast that picker is caught
     * and only printed.
     */
    private void invalidateMinutesInterval() {
        if (mTimePicker == null) return;

        try {
            int resourceId = Resources.getSystem().getIdentifier("minute", "id", "android");
            NumberPicker minutePicker = (NumberPicker) mTimePicker.findViewById(resourceId);
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue((60 / mMinutesInterval) - 1);
            List<String> displayedValues = new ArrayList<>();
            for (int minute = 0; minute < 60; minute += mMinutesInterval) {
                displayedValues.add(String.format(Locale.US, "%02d", minute));
            }
            minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_date;
    }
}
