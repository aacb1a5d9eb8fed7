// Stands in for the Week View library (the served one has no sections): a day/week calendar with a column per day and section, time slots, schedules and draggable event views.
package com.alamkanak.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeekView extends ViewGroup {
    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    public interface EmptyViewDoubleTapListener {
        void onEmptyViewDoubleTap(int sectionId, Calendar date);
    }

    public interface SectionHeaderClickListener {
        void onSectionHeaderClicked(int sectionId);
    }

    public interface EventDropListener {
        void onEventDrop(WeekViewEvent event, int sectionId, Calendar date);
    }

    /** Makes the view of each event from a layout, and fills it. */
    public abstract static class EventAdapter {
        private final LayoutInflater mInflater;
        private final int mLayoutId;

        public EventAdapter(Context context, int layoutId) {
            mInflater = LayoutInflater.from(context);
            mLayoutId = layoutId;
        }

        View newView(ViewGroup parent) {
            return mInflater.inflate(mLayoutId, parent, false);
        }

        public abstract void bindView(View view, WeekViewEvent event);
    }

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private List<WeekViewEvent> mEvents = new ArrayList<>();
    private List<WeekViewEvent> mSchedules = new ArrayList<>();
    private List<SectionObject> mSections = new ArrayList<>();
    private final Map<WeekViewEvent, View> mEventViews = new HashMap<>();
    private final Map<WeekViewEvent, RectF> mEventRects = new HashMap<>();

    private Calendar mMinDate;
    private Calendar mMaxDate;
    private int mNumberOfVisibleDays = 1;
    private float mMinHour = 0;
    private float mMaxHour = 24;
    private int mTimeSlotInterval = 30;
    private int mTimeSlotDividers = 1;
    private int mTimeSlotHeight;
    private boolean mShowNowLine;
    private DateTimeInterpreter mDateTimeInterpreter;
    private EventAdapter mEventAdapter;

    private EventClickListener mEventClickListener;
    private EmptyViewDoubleTapListener mEmptyViewDoubleTapListener;
    private SectionHeaderClickListener mSectionHeaderClickListener;
    private EventDropListener mEventDropListener;

    private final OverScroller mScroller;
    private final GestureDetector mGestureDetector;
    private int mScrollY;
    private boolean mPendingGoToNow;

    private WeekViewEvent mDraggedEvent;
    private float mDragStartX;
    private float mDragStartY;
    private float mDragX;
    private float mDragY;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();
    private final Paint mFillPaint = new Paint();
    private final float mPadding;

    public WeekView(Context context) {
        this(context, null);
    }

    public WeekView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mTimeSlotHeight = (int) (48 * density);
        mPadding = 4 * density;
        mTextPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setColor(Color.DKGRAY);
        mLinePaint.setStrokeWidth(Math.max(1, density));
        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, new GestureListener());
        setWillNotDraw(false);
    }

    //region Settings

    public void setEventAdapter(EventAdapter adapter) {
        mEventAdapter = adapter;
        for (View view : mEventViews.values()) {
            removeView(view);
        }
        mEventViews.clear();
        syncEventViews();
    }

    public void setEvents(List<WeekViewEvent> events) {
        mEvents = events == null ? new ArrayList<WeekViewEvent>() : new ArrayList<>(events);
        syncEventViews();
    }

    public List<WeekViewEvent> getEvents() {
        return mEvents;
    }

    public WeekViewEvent getEventById(long id) {
        for (WeekViewEvent event : mEvents) {
            if (event.getId() == id) {
                return event;
            }
        }
        return null;
    }

    public void setSchedules(List<? extends WeekViewEvent> schedules) {
        mSchedules = schedules == null ? new ArrayList<WeekViewEvent>() : new ArrayList<WeekViewEvent>(schedules);
        invalidate();
    }

    public List<WeekViewEvent> getScheduleEvents() {
        return mSchedules;
    }

    public void setSections(List<SectionObject> sections) {
        mSections = sections == null ? new ArrayList<SectionObject>() : new ArrayList<>(sections);
        requestLayout();
        invalidate();
    }

    public List<SectionObject> getSections() {
        return mSections;
    }

    public void setMinDate(Calendar minDate) {
        mMinDate = minDate;
        requestLayout();
        invalidate();
    }

    public Calendar getMinDate() {
        return mMinDate;
    }

    public void setMaxDate(Calendar maxDate) {
        mMaxDate = maxDate;
    }

    public Calendar getMaxDate() {
        return mMaxDate;
    }

    public void setNumberOfVisibleDays(int days) {
        mNumberOfVisibleDays = Math.max(1, days);
        requestLayout();
        invalidate();
    }

    public int getNumberOfVisibleDays() {
        return mNumberOfVisibleDays;
    }

    public void setHoursToShow(float minHour, float maxHour) {
        mMinHour = Math.max(0, minHour);
        mMaxHour = Math.max(mMinHour + 1, Math.min(24, maxHour));
        mScrollY = Math.min(mScrollY, maxScroll());
        requestLayout();
        invalidate();
    }

    public void setTimeSlotInterval(int minutes) {
        mTimeSlotInterval = Math.max(1, minutes);
        requestLayout();
        invalidate();
    }

    public void setTimeSlotDividers(int dividers) {
        mTimeSlotDividers = Math.max(1, dividers);
        invalidate();
    }

    public void setTimeSlotHeight(int height) {
        mTimeSlotHeight = Math.max(1, height);
        mScrollY = Math.min(mScrollY, maxScroll());
        requestLayout();
        invalidate();
    }

    public void setShowNowLine(boolean showNowLine) {
        mShowNowLine = showNowLine;
        invalidate();
    }

    public void setDateTimeInterpreter(DateTimeInterpreter interpreter) {
        mDateTimeInterpreter = interpreter;
        invalidate();
    }

    public void setOnEventClickListener(EventClickListener listener) {
        mEventClickListener = listener;
    }

    public void setEmptyViewDoubleTapListener(EmptyViewDoubleTapListener listener) {
        mEmptyViewDoubleTapListener = listener;
    }

    public void setSectionHeaderClickListener(SectionHeaderClickListener listener) {
        mSectionHeaderClickListener = listener;
    }

    public void setEventDropListener(EventDropListener listener) {
        mEventDropListener = listener;
    }

    //endregion

    //region Event views

    private void syncEventViews() {
        List<WeekViewEvent> gone = new ArrayList<>(mEventViews.keySet());
        gone.removeAll(mEvents);
        for (WeekViewEvent event : gone) {
            removeView(mEventViews.remove(event));
        }
        if (mEventAdapter != null) {
            for (WeekViewEvent event : mEvents) {
                if (!mEventViews.containsKey(event)) {
                    View view = mEventAdapter.newView(this);
                    mEventAdapter.bindView(view, event);
                    mEventViews.put(event, view);
                    addView(view);
                }
            }
        }
        requestLayout();
        invalidate();
    }

    /** Fills the event's view again from the event. */
    public void invalidateEventView(WeekViewEvent event) {
        View view = mEventViews.get(event);
        if (view != null && mEventAdapter != null) {
            mEventAdapter.bindView(view, event);
            requestLayout();
        }
    }

    public void invalidateEventViews() {
        for (Map.Entry<WeekViewEvent, View> entry : mEventViews.entrySet()) {
            mEventAdapter.bindView(entry.getValue(), entry.getKey());
        }
        requestLayout();
        invalidate();
    }

    //endregion

    //region Scrolling

    public OverScroller getScroller() {
        return mScroller;
    }

    public void stopScrolling() {
        mScroller.forceFinished(true);
        mDraggedEvent = null;
    }

    public void goToCurrentTime() {
        if (getHeight() == 0) {
            mPendingGoToNow = true;
            return;
        }
        Calendar now = Calendar.getInstance();
        float y = (minutesOfDay(now) - mMinHour * 60) * pixelsPerMinute() - (getHeight() - headerHeight()) / 3f;
        mScrollY = (int) Math.max(0, Math.min(maxScroll(), y));
        requestLayout();
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            mScrollY = Math.max(0, Math.min(maxScroll(), mScroller.getCurrY()));
            requestLayout();
            postInvalidateOnAnimation();
        }
    }

    //endregion

    //region Geometry

    private float pixelsPerMinute() {
        return mTimeSlotHeight / (float) mTimeSlotInterval;
    }

    private int maxScroll() {
        float content = (mMaxHour - mMinHour) * 60 * pixelsPerMinute();
        return (int) Math.max(0, content - (getHeight() - headerHeight()));
    }

    private float lineHeight() {
        return mTextPaint.getTextSize() * 1.25f;
    }

    private int sectionLines() {
        int lines = 0;
        for (SectionObject section : mSections) {
            String name = section.getName();
            lines = Math.max(lines, name == null ? 1 : name.split("\n").length);
        }
        return lines;
    }

    private float headerHeight() {
        return 2 * mPadding + (1 + sectionLines()) * lineHeight();
    }

    private float timeColumnWidth() {
        return 2 * mPadding + mTextPaint.measureText(interpretTime(12, 59));
    }

    private int sectionCount() {
        return Math.max(1, mSections.size());
    }

    private float columnWidth() {
        return (getWidth() - timeColumnWidth()) / (mNumberOfVisibleDays * sectionCount());
    }

    private Calendar firstDay() {
        Calendar day = (Calendar) (mMinDate != null ? mMinDate : Calendar.getInstance()).clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private int dayIndex(Calendar time) {
        Calendar day = (Calendar) time.clone();
        day.set(Calendar.HOUR_OF_DAY, 12);
        return (int) Math.floor((day.getTimeInMillis() - firstDay().getTimeInMillis()) / (double) DAY_MILLIS);
    }

    private static int minutesOfDay(Calendar time) {
        return time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
    }

    private float yOf(float minutesOfDay) {
        return headerHeight() - mScrollY + (minutesOfDay - mMinHour * 60) * pixelsPerMinute();
    }

    /** The column of the event's day and section, or -1 when it is not shown. */
    private int columnOf(WeekViewEvent event) {
        if (event.getStartTime() == null || event.getEndTime() == null) {
            return -1;
        }
        int day = dayIndex(event.getStartTime());
        if (day < 0 || day >= mNumberOfVisibleDays) {
            return -1;
        }
        int section = 0;
        if (!mSections.isEmpty()) {
            section = -1;
            for (int i = 0; i < mSections.size(); i++) {
                if (event.getSectionId() != null && mSections.get(i).getId() == event.getSectionId()) {
                    section = i;
                }
            }
            if (section < 0) {
                return -1;
            }
        }
        return day * sectionCount() + section;
    }

    private RectF rectOf(WeekViewEvent event, int column, int lane, int lanes) {
        float width = columnWidth() / lanes;
        float left = timeColumnWidth() + column * columnWidth() + lane * width;
        int end = minutesOfDay(event.getEndTime());
        if (dayIndex(event.getEndTime()) > dayIndex(event.getStartTime())) {
            end = 24 * 60;
        }
        float top = yOf(minutesOfDay(event.getStartTime()));
        float bottom = Math.max(top + 2 * mPadding, yOf(end));
        return new RectF(left, top, left + width, bottom);
    }

    private int columnAt(float x) {
        int column = (int) Math.floor((x - timeColumnWidth()) / columnWidth());
        return Math.max(0, Math.min(mNumberOfVisibleDays * sectionCount() - 1, column));
    }

    private int sectionIdOf(int column, WeekViewEvent fallback) {
        if (mSections.isEmpty()) {
            return fallback != null && fallback.getSectionId() != null ? fallback.getSectionId() : 0;
        }
        return mSections.get(column % sectionCount()).getId();
    }

    private Calendar timeAt(int column, float y, boolean nearest) {
        float minutes = (y - headerHeight() + mScrollY) / pixelsPerMinute() + mMinHour * 60;
        float step = mTimeSlotInterval / (float) mTimeSlotDividers;
        int snapped = (int) ((nearest ? Math.round(minutes / step) : Math.floor(minutes / step)) * step);
        snapped = Math.max(0, Math.min(24 * 60 - 1, snapped));
        Calendar time = firstDay();
        time.add(Calendar.DAY_OF_MONTH, column / sectionCount());
        time.set(Calendar.HOUR_OF_DAY, snapped / 60);
        time.set(Calendar.MINUTE, snapped % 60);
        return time;
    }

    private WeekViewEvent eventAt(float x, float y) {
        for (Map.Entry<WeekViewEvent, RectF> entry : mEventRects.entrySet()) {
            if (entry.getValue().contains(x, y) && y >= headerHeight()) {
                return entry.getKey();
            }
        }
        return null;
    }

    //endregion

    //region Layout and drawing

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mPendingGoToNow && getHeight() > 0) {
            mPendingGoToNow = false;
            goToCurrentTime();
        }
        mScrollY = Math.min(mScrollY, maxScroll());
        layoutEventRects();
        for (Map.Entry<WeekViewEvent, View> entry : mEventViews.entrySet()) {
            View view = entry.getValue();
            RectF rect = mEventRects.get(entry.getKey());
            if (rect == null) {
                view.setVisibility(INVISIBLE);
                view.layout(0, 0, 0, 0);
                continue;
            }
            if (entry.getKey() == mDraggedEvent) {
                rect = new RectF(rect);
                rect.offset(mDragX - mDragStartX, mDragY - mDragStartY);
            }
            view.setVisibility(VISIBLE);
            view.measure(MeasureSpec.makeMeasureSpec((int) rect.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) rect.height(), MeasureSpec.EXACTLY));
            view.layout((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
        }
    }

    /** Places the shown events; events that overlap in a column share its width. */
    private void layoutEventRects() {
        mEventRects.clear();
        Map<Integer, List<WeekViewEvent>> columns = new HashMap<>();
        for (WeekViewEvent event : mEvents) {
            int column = columnOf(event);
            if (column >= 0) {
                if (!columns.containsKey(column)) {
                    columns.put(column, new ArrayList<WeekViewEvent>());
                }
                columns.get(column).add(event);
            }
        }
        for (Map.Entry<Integer, List<WeekViewEvent>> column : columns.entrySet()) {
            List<WeekViewEvent> events = column.getValue();
            Collections.sort(events, new Comparator<WeekViewEvent>() {
                @Override
                public int compare(WeekViewEvent a, WeekViewEvent b) {
                    return a.getStartTime().compareTo(b.getStartTime());
                }
            });
            List<WeekViewEvent> cluster = new ArrayList<>();
            List<Long> laneEnds = new ArrayList<>();
            Map<WeekViewEvent, Integer> lanes = new HashMap<>();
            long clusterEnd = Long.MIN_VALUE;
            for (WeekViewEvent event : events) {
                long start = event.getStartTime().getTimeInMillis();
                if (start >= clusterEnd) {
                    placeCluster(cluster, lanes, laneEnds.size(), column.getKey());
                    cluster.clear();
                    laneEnds.clear();
                }
                int lane = 0;
                while (lane < laneEnds.size() && laneEnds.get(lane) > start) {
                    lane++;
                }
                long end = event.getEndTime().getTimeInMillis();
                if (lane == laneEnds.size()) {
                    laneEnds.add(end);
                } else {
                    laneEnds.set(lane, end);
                }
                lanes.put(event, lane);
                cluster.add(event);
                clusterEnd = Math.max(start >= clusterEnd ? end : clusterEnd, end);
            }
            placeCluster(cluster, lanes, laneEnds.size(), column.getKey());
        }
    }

    private void placeCluster(List<WeekViewEvent> cluster, Map<WeekViewEvent, Integer> lanes, int laneCount, int column) {
        for (WeekViewEvent event : cluster) {
            mEventRects.put(event, rectOf(event, column, lanes.get(event), laneCount));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float header = headerHeight();
        float left = timeColumnWidth();
        float columnWidth = columnWidth();
        int columns = mNumberOfVisibleDays * sectionCount();

        canvas.drawColor(mSchedules.isEmpty() ? Color.WHITE : Color.rgb(238, 238, 238));
        for (WeekViewEvent schedule : mSchedules) {
            int column = columnOf(schedule);
            if (column >= 0) {
                RectF rect = rectOf(schedule, column, 0, 1);
                mFillPaint.setColor(schedule.getColor());
                canvas.drawRect(rect, mFillPaint);
            }
        }

        int slots = (int) Math.ceil((mMaxHour - mMinHour) * 60 / mTimeSlotInterval);
        for (int slot = 0; slot <= slots; slot++) {
            float slotMinutes = mMinHour * 60 + slot * mTimeSlotInterval;
            for (int divider = 0; divider < mTimeSlotDividers; divider++) {
                float y = yOf(slotMinutes + divider * mTimeSlotInterval / (float) mTimeSlotDividers);
                if (y >= header && y <= getHeight()) {
                    mLinePaint.setColor(divider == 0 ? Color.LTGRAY : Color.rgb(230, 230, 230));
                    canvas.drawLine(left, y, getWidth(), y, mLinePaint);
                }
            }
        }
        for (int column = 0; column <= columns; column++) {
            float x = left + column * columnWidth;
            mLinePaint.setColor(column % sectionCount() == 0 ? Color.GRAY : Color.LTGRAY);
            canvas.drawLine(x, header, x, getHeight(), mLinePaint);
        }

        if (mShowNowLine) {
            Calendar now = Calendar.getInstance();
            int day = dayIndex(now);
            float y = yOf(minutesOfDay(now));
            if (day >= 0 && day < mNumberOfVisibleDays && y >= header) {
                mLinePaint.setColor(Color.RED);
                float x = left + day * sectionCount() * columnWidth;
                canvas.drawLine(x, y, x + sectionCount() * columnWidth, y, mLinePaint);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float header = headerHeight();
        float left = timeColumnWidth();
        float columnWidth = columnWidth();
        float line = lineHeight();

        Paint.Style style = mLinePaint.getStyle();
        mLinePaint.setStyle(Paint.Style.STROKE);
        for (Map.Entry<WeekViewEvent, View> entry : mEventViews.entrySet()) {
            int frame = entry.getKey().getFrameColor();
            View view = entry.getValue();
            if (frame != 0 && view.getVisibility() == VISIBLE) {
                mLinePaint.setColor(frame);
                canvas.drawRect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom(), mLinePaint);
            }
        }
        mLinePaint.setStyle(style);

        // the time axis
        mFillPaint.setColor(Color.WHITE);
        canvas.drawRect(0, header, left, getHeight(), mFillPaint);
        int slots = (int) Math.ceil((mMaxHour - mMinHour) * 60 / mTimeSlotInterval);
        for (int slot = 0; slot < slots; slot++) {
            int minutes = (int) (mMinHour * 60) + slot * mTimeSlotInterval;
            float y = yOf(minutes) + line;
            if (y > header + line / 2 && y < getHeight()) {
                canvas.drawText(interpretTime(minutes / 60, minutes % 60), mPadding, y, mTextPaint);
            }
        }

        // the header: each day's date, then each section's name
        canvas.drawRect(0, 0, getWidth(), header, mFillPaint);
        mLinePaint.setColor(Color.GRAY);
        canvas.drawLine(0, header, getWidth(), header, mLinePaint);
        Calendar day = firstDay();
        for (int d = 0; d < mNumberOfVisibleDays; d++) {
            float dayLeft = left + d * sectionCount() * columnWidth;
            String date = mDateTimeInterpreter != null ? mDateTimeInterpreter.interpretDate(day)
                    : DateFormat.getDateInstance(DateFormat.MEDIUM).format(day.getTime());
            float x = dayLeft + (sectionCount() * columnWidth - mTextPaint.measureText(date)) / 2;
            canvas.drawText(date, Math.max(dayLeft + mPadding, x), mPadding + line, mTextPaint);
            for (int s = 0; s < mSections.size(); s++) {
                String name = mSections.get(s).getName();
                String[] lines = name == null ? new String[0] : name.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    canvas.drawText(lines[i], dayLeft + s * columnWidth + mPadding, mPadding + (i + 2) * line, mTextPaint);
                }
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private String interpretTime(int hour, int minutes) {
        if (mDateTimeInterpreter != null) {
            return mDateTimeInterpreter.interpretTime(hour, minutes);
        }
        return String.format("%02d:%02d", hour, minutes);
    }

    //endregion

    //region Touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDraggedEvent == null) {
            mGestureDetector.onTouchEvent(event);
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mDragX = event.getX();
                mDragY = event.getY();
                requestLayout();
                break;
            case MotionEvent.ACTION_UP:
                drop(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                mDraggedEvent = null;
                requestLayout();
                break;
            default:
                break;
        }
        return true;
    }

    private void drop(float x, float y) {
        WeekViewEvent event = mDraggedEvent;
        RectF rect = mEventRects.get(event);
        mDraggedEvent = null;
        requestLayout();
        if (rect == null || mEventDropListener == null) {
            return;
        }
        float dx = x - mDragStartX;
        float dy = y - mDragStartY;
        int column = columnAt(rect.centerX() + dx);
        mEventDropListener.onEventDrop(event, sectionIdOf(column, event), timeAt(column, rect.top + dy, true));
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            mScrollY = (int) Math.max(0, Math.min(maxScroll(), mScrollY + distanceY));
            requestLayout();
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mScroller.fling(0, mScrollY, 0, (int) -velocityY, 0, 0, 0, maxScroll());
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (e.getY() < headerHeight()) {
                if (mSectionHeaderClickListener != null && !mSections.isEmpty() && e.getX() >= timeColumnWidth()) {
                    mSectionHeaderClickListener.onSectionHeaderClicked(sectionIdOf(columnAt(e.getX()), null));
                }
                return true;
            }
            WeekViewEvent event = eventAt(e.getX(), e.getY());
            if (event != null && mEventClickListener != null) {
                mEventClickListener.onEventClick(event, new RectF(mEventRects.get(event)));
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (e.getY() < headerHeight() || e.getX() < timeColumnWidth() || eventAt(e.getX(), e.getY()) != null) {
                return true;
            }
            if (mEmptyViewDoubleTapListener != null) {
                int column = columnAt(e.getX());
                mEmptyViewDoubleTapListener.onEmptyViewDoubleTap(sectionIdOf(column, null), timeAt(column, e.getY(), false));
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            WeekViewEvent event = eventAt(e.getX(), e.getY());
            if (event != null && event.isDraggable() && mEventDropListener != null) {
                mDraggedEvent = event;
                mDragStartX = mDragX = e.getX();
                mDragStartY = mDragY = e.getY();
                requestLayout();
            }
        }
    }

    //endregion
}
