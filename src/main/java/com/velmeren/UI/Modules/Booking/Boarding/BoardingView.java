/*
 * Draws a fixed 14-day grid that starts at mStartDate: a header of day labels, a left column of
 * section names, and each event as a rounded bar in its section's row. Bars are positioned by
 * start and end times measured in fractional days from the start date. Taps are mapped back
 * through the same geometry: a single tap on a bar reports the event, and a double tap on an empty
 * cell reports its section and day. invalidateData clears the events and asks the EventsLoader for
 * the visible range, and showEvents merges in what comes back; sections are set separately and
 * determine the measured height.
 */
package com.velmeren.UI.Modules.Booking.Boarding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.alamkanak.weekview.SectionObject;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.velmeren.isskit.Helpers.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Multi-day board: one row per section, one column per day, bookings drawn as bars across the days they span.
 */
public class BoardingView extends View {
    public interface EmptyViewDoubleTapListener {
        void onEmptyViewDoubleTap(int sectionId, Calendar date);
    }

    public interface EventsLoader {
        void requestedDataLoad(Date start, Date end);
    }

    private static final int DAYS_SHOWN = 14;
    /**
     * Converts event times into fractional day offsets from mStartDate in eventRect.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final List<SectionObject> mSections = new ArrayList<>();
    /**
     * Kept unique by id through showEvents, where an incoming event replaces the one with the same
     * id.
     */
    private final List<WeekViewEvent> mEvents = new ArrayList<>();
    /**
     * Always truncated to the beginning of a day, so column 0 starts at that day's midnight.
     */
    private Date mStartDate = DateUtil.beginningOfDay(new Date());

    private EmptyViewDoubleTapListener mEmptyViewDoubleTapListener;
    private WeekView.EventClickListener mEventClickListener;
    private EventsLoader mEventsLoader;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();
    private final Paint mEventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat mDayFormat = new SimpleDateFormat("EEE d", Locale.getDefault());
    private final float mDensity;
    private final GestureDetector mGestureDetector;

    public BoardingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mTextPaint.setTextSize(12 * mDensity);
        mTextPaint.setColor(Color.DKGRAY);
        mLinePaint.setColor(Color.LTGRAY);
        // onDown returns true so the view keeps receiving the gesture's later events; the tap
        // callbacks depend on them.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                WeekViewEvent event = eventAt(e.getX(), e.getY());
                if (event != null && mEventClickListener != null) {
                    mEventClickListener.onEventClick(event, eventRect(event));
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                int row = rowAt(e.getY());
                int day = dayAt(e.getX());
                // Double taps on a bar, in the header or section column, below the last row or
                // past the last day are ignored.
                if (eventAt(e.getX(), e.getY()) != null || row < 0 || day < 0 || mEmptyViewDoubleTapListener == null) {
                    return false;
                }
                // The reported date is the start of the tapped day, not the tapped position within
                // it.
                Calendar date = Calendar.getInstance();
                date.setTime(dayStart(day));
                mEmptyViewDoubleTapListener.onEmptyViewDoubleTap(mSections.get(row).getId(), date);
                return true;
            }
        });
    }

    public void setEmptyViewDoubleTapListener(EmptyViewDoubleTapListener listener) {
        mEmptyViewDoubleTapListener = listener;
    }

    public void setEventClickListener(WeekView.EventClickListener listener) {
        mEventClickListener = listener;
    }

    public void setEventsLoader(EventsLoader eventsLoader) {
        mEventsLoader = eventsLoader;
    }

    public void setStartDate(Date startDate) {
        // Truncated to the day's start before reloading, so the columns always begin at midnight.
        mStartDate = DateUtil.beginningOfDay(startDate);
        invalidateData();
    }

    public void setSections(List<SectionObject> sections) {
        mSections.clear();
        if (sections != null) {
            mSections.addAll(sections);
        }
        invalidate();
    }

    /**
     * Clears events and redraws at once, then requests data through the last millisecond of the
     * 14th day. Example: a start of Monday 00:00 asks up to the second Sunday at 23:59:59.999.
     */
    public void invalidateData() {
        mEvents.clear();
        invalidate();
        if (mEventsLoader != null) {
            mEventsLoader.requestedDataLoad(mStartDate, new Date(dayStart(DAYS_SHOWN).getTime() - 1));
        }
    }

    /**
     * Merges rather than replaces: new ids are added, matching ids are replaced, and shown events
     * missing from the list stay.
     */
    public void showEvents(List<WeekViewEvent> events) {
        for (WeekViewEvent event : events) {
            WeekViewEvent existing = findEvent(event.getId());
            if (existing != null) {
                mEvents.remove(existing);
            }
            mEvents.add(event);
        }
        invalidate();
    }

    public WeekViewEvent findEvent(Long id) {
        for (WeekViewEvent event : mEvents) {
            // A null id never matches, so the method returns null for it.
            if (id != null && event.getId() == id) {
                return event;
            }
        }
        return null;
    }

    public void recycleEventView(long id) {
        // Only redraws when the id is shown; no event is removed.
        if (findEvent(id) != null) {
            invalidate();
        }
    }

    private float headerHeight() {
        // Sizes are in density-independent units scaled by mDensity: header 28, section column
        // 120, row 44.
        return 28 * mDensity;
    }

    private float sectionColumnWidth() {
        return 120 * mDensity;
    }

    private float rowHeight() {
        return 44 * mDensity;
    }

    private float dayWidth() {
        // The width left after the section column is split into 14 equal columns. Example: 1080 px
        // at density 3 leaves 720 px, which gives about 51.4 px per day.
        return (getWidth() - sectionColumnWidth()) / DAYS_SHOWN;
    }

    private Date dayStart(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mStartDate);
        calendar.add(Calendar.DAY_OF_MONTH, day);
        return calendar.getTime();
    }

    private int rowAt(float y) {
        // Returns -1 above the first row or below the last section; the cast truncates toward
        // zero.
        int row = (int) ((y - headerHeight()) / rowHeight());
        return y < headerHeight() || row >= mSections.size() ? -1 : row;
    }

    private int dayAt(float x) {
        // Returns -1 left of the first day column or right of the last one.
        int day = (int) ((x - sectionColumnWidth()) / dayWidth());
        return x < sectionColumnWidth() || day >= DAYS_SHOWN ? -1 : day;
    }

    private int rowOf(WeekViewEvent event) {
        // Events with a null section id or a section not shown get -1, so they are neither drawn
        // nor hit.
        for (int i = 0; i < mSections.size(); i++) {
            if (event.getSectionId() != null && mSections.get(i).getId() == event.getSectionId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clamps the event to the visible 14 days and maps it to pixels, inset 4 units at top and
     * bottom. Example: an event from day 2 at 12:00 to day 3 at 06:00 spans 2.5 to 3.25 day widths
     * right of the section column.
     */
    private RectF eventRect(WeekViewEvent event) {
        int row = rowOf(event);
        if (row < 0 || event.getStartTime() == null || event.getEndTime() == null) {
            return null;
        }
        float start = (event.getStartTime().getTimeInMillis() - mStartDate.getTime()) / (float) DAY_MILLIS;
        float end = (event.getEndTime().getTimeInMillis() - mStartDate.getTime()) / (float) DAY_MILLIS;
        start = Math.max(0, start);
        end = Math.min(DAYS_SHOWN, end);
        // Events that end before the start date or begin after the last day collapse here and
        // return null.
        if (end <= start) {
            return null;
        }
        float top = headerHeight() + row * rowHeight();
        float inset = 4 * mDensity;
        return new RectF(sectionColumnWidth() + start * dayWidth(), top + inset,
                sectionColumnWidth() + end * dayWidth(), top + rowHeight() - inset);
    }

    private WeekViewEvent eventAt(float x, float y) {
        // With overlapping bars, the first event in mEvents order wins, and that is the one drawn
        // beneath the others.
        for (WeekViewEvent event : mEvents) {
            RectF rect = eventRect(event);
            if (rect != null && rect.contains(x, y)) {
                return event;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height fits the header plus one row per section; width takes whatever the parent's spec
        // gives.
        int desiredHeight = (int) (headerHeight() + mSections.size() * rowHeight());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The text size doubles as the baseline offset, so labels sit just inside the top of their
        // cell.
        float textOffset = mTextPaint.getTextSize();

        for (int day = 0; day < DAYS_SHOWN; day++) {
            float x = sectionColumnWidth() + day * dayWidth();
            canvas.drawLine(x, 0, x, getHeight(), mLinePaint);
            canvas.drawText(mDayFormat.format(dayStart(day)), x + 4 * mDensity, textOffset, mTextPaint);
        }

        for (int row = 0; row < mSections.size(); row++) {
            float top = headerHeight() + row * rowHeight();
            canvas.drawLine(0, top, getWidth(), top, mLinePaint);
            canvas.drawText(String.valueOf(mSections.get(row).getName()), 4 * mDensity, top + textOffset + 4 * mDensity, mTextPaint);
        }

        for (WeekViewEvent event : mEvents) {
            RectF rect = eventRect(event);
            if (rect == null) {
                continue;
            }
            mEventPaint.setColor(event.getColor());
            canvas.drawRoundRect(rect, 4 * mDensity, 4 * mDensity, mEventPaint);
            // The clip keeps the title inside its bar; restore removes the clip before the next
            // event is drawn.
            canvas.save();
            canvas.clipRect(rect);
            canvas.drawText(event.getName() == null ? "" : event.getName(), rect.left + 4 * mDensity, rect.top + textOffset, mTextPaint);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector gets the event first, and the default handling runs only if it does
        // not consume it.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
