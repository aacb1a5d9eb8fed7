// Stands in for the Week View library: an event drawn in the calendar, in a section, from a start to an end time.
package com.alamkanak.weekview;

import java.util.Calendar;

/**
 * Holds an event's section, id, name, times, colors, drag flag and attached data in fields; each
 * setter only stores its argument, and each getter returns the stored field.
 */
public class WeekViewEvent {
    private long mId;
    private Integer mSectionId;
    private String mName;
    private Calendar mStartTime;
    private Calendar mEndTime;
    private int mColor;
    private int mFrameColor;
    private boolean mDraggable;
    private Object mData;

    public WeekViewEvent(Object data) {
        mData = data;
    }

    public WeekViewEvent(int sectionId, long id, String name, Calendar startTime, Calendar endTime) {
        mSectionId = sectionId;
        mId = id;
        mName = name;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public Integer getSectionId() {
        return mSectionId;
    }

    public void setSectionId(Integer sectionId) {
        mSectionId = sectionId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Calendar getStartTime() {
        return mStartTime;
    }

    public void setStartTime(Calendar startTime) {
        mStartTime = startTime;
    }

    public Calendar getEndTime() {
        return mEndTime;
    }

    public void setEndTime(Calendar endTime) {
        mEndTime = endTime;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getFrameColor() {
        return mFrameColor;
    }

    public void setFrameColor(int frameColor) {
        mFrameColor = frameColor;
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    public Object getData() {
        return mData;
    }

    public void setData(Object data) {
        mData = data;
    }
}
