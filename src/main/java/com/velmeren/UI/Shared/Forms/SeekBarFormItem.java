/*
 * An Integer item backed by a SeekBar ranging from 0 to the set max, where left and right limits
 * narrow what may be chosen. While the thumb is dragged, progress outside the limits is pushed
 * back, but the value is stored only when the touch ends, so listeners see one change between the
 * start and end editing events. A null value is shown as the left limit.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.velmeren.R;

/**
 * A whole number picked on a seek bar from 0 to the max value, kept between the left and right limits.
 */
public class SeekBarFormItem extends TitleValueFormItem<Integer> implements SeekBar.OnSeekBarChangeListener {

    private SeekBar mSeekBar;
    private int mLeftLimit;
    /**
     * Null means no right limit; the left limit defaults to 0.
     */
    private Integer mRightLimit;

    public SeekBarFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_seek_bar;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        mSeekBar.setOnSeekBarChangeListener(this);
        setValue(0, false, true, false);
    }

    public void setMaxValue(int maxValue) {
        mSeekBar.setMax(maxValue);
        invalidateView();
    }

    public void setLeftLimit(int leftLimit) {
        mLeftLimit = leftLimit;
        invalidateView();
    }

    public void setRightLimit(int rightLimit) {
        mRightLimit = rightLimit;
        invalidateView();
    }

    private int limit(int value) {
        value = Math.max(mLeftLimit, value);
        // The left limit is applied first; with left 2 and right 8, 10 gives 8 and -1 gives 2.
        return mRightLimit == null ? value : Math.min(mRightLimit, value);
    }

    public void setValue(int value) {
        setValue(Integer.valueOf(limit(value)));
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (mSeekBar == null) return;
        // A null value only affects the display; the stored value stays null.
        mSeekBar.setProgress(getValue() == null ? mLeftLimit : getValue());
        mSeekBar.setEnabled(isInEditableState());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic progress changes, including those from invalidateView and the snap below,
        // are ignored, which keeps them from re-entering here.
        if (!fromUser) return;
        int limited = limit(progress);
        if (limited != progress) {
            // Snaps the thumb back inside the limits; with right limit 8, dragging to 9 moves it
            // back to 8.
            seekBar.setProgress(limited);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        notifyListenerOfStartEditing();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The value is stored only on release, through the limiting setter.
        setValue(seekBar.getProgress());
        notifyListenerOfEndEditing();
    }
}
