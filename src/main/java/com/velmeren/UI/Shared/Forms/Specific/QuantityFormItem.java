/*
 * Holds a quantity either as a count of units or as a measured net weight. A broadcast receiver
 * registered through monitorScaleEvents turns stable scale readings into the value after
 * subtracting the tare. setValue with tare and units loads a stored quantity, and a numpad entry
 * marks the value as typed by hand. The units decide the number of decimals, the unit symbol in
 * the text and the numpad style. When linked to a PriceFormItem with a predefined subtotal, every
 * notifying change reprices it.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.isskit.Helpers.BroadcastManager;

import java.lang.ref.WeakReference;

/**
 * A quantity, in units or as a net weight. A stable weight from the scale (broadcast
 * SCALE_WEIGHT_DID_CHANGE with the gross "weight" and "isStable" extras) becomes the value less
 * the tare; a value typed on the numpad is a manual entry. Linked to a price item, a quantity
 * change keeps the predefined subtotal by repricing.
 */
public class QuantityFormItem extends NumberInputFormItem {
    public static final String SCALE_WEIGHT_DID_CHANGE = "SCALE_WEIGHT_DID_CHANGE";

    public interface WeightUpdatesEventListener {
        void onStableWeightReceived(QuantityFormItem sender, double receivedWeight);
    }

    /**
     * Tare subtracted from scale readings; null counts as zero.
     */
    private Double mTareWeight;
    private DBProductService.Units mUnits = DBProductService.Units.Each;
    /**
     * True only after a numpad entry; scale readings, setValue with units and invalidateSettings
     * reset it.
     */
    private boolean mManualEntry;
    private WeakReference<PriceFormItem> mPriceFormItem;
    private Double mPredefinedSubtotal;
    private WeightUpdatesEventListener mWeightUpdatesListener;

    private final BroadcastReceiver mScaleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Readings are ignored for unit counts and until the scale reports a stable weight.
            if (!mUnits.isMeasurement() || !intent.getBooleanExtra("isStable", false)) return;

            double weight = intent.getDoubleExtra("weight", 0);
            double tare = mTareWeight == null ? 0 : mTareWeight;
            mManualEntry = false;
            // For example, gross 1.250 and tare 0.050 give 1.200, rounded to the scale's number of
            // decimals.
            setValue(Money.round(weight - tare, getFractionalPartLength()));

            if (mWeightUpdatesListener != null) {
                // The listener gets the gross weight, not the net value just set.
                mWeightUpdatesListener.onStableWeightReceived(QuantityFormItem.this, weight);
            }
        }
    };

    public QuantityFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(double quantity, Double tareWeight, DBProductService.Units units) {
        mTareWeight = tareWeight;
        // Units are stored before the value so that the value is rounded and formatted with them;
        // null means Each.
        mUnits = units == null ? DBProductService.Units.Each : units;
        mManualEntry = false;
        setValue(quantity);
        invalidateView();
    }

    /**
     * The net quantity for the given tare: the value was taken with this item's own tare.
     */
    public double getValue(Double tareWeight) {
        double ownTare = mTareWeight == null ? 0 : mTareWeight;
        double tare = tareWeight == null ? 0 : tareWeight;
        // For example, a value of 1.00 taken with its own tare of 0.05 and asked for with tare
        // 0.10 gives 0.95.
        return getValue() + ownTare - tare;
    }

    public Double getTareWeight() {
        return mTareWeight;
    }

    public boolean isManualEntry() {
        return mManualEntry;
    }

    public void invalidateSettings() {
        mManualEntry = false;
        mPriceFormItem = null;
        mPredefinedSubtotal = null;
        invalidateView();
    }

    public void monitorScaleEvents(boolean enable, WeightUpdatesEventListener listener) {
        // Disabling also drops the listener, so no reading is reported to it afterwards.
        mWeightUpdatesListener = enable ? listener : null;
        BroadcastManager.observeBroadcast(enable, SCALE_WEIGHT_DID_CHANGE, mScaleReceiver);
    }

    public void setPriceFormItem(WeakReference<PriceFormItem> priceFormItem, Double predefinedSubtotal) {
        mPriceFormItem = priceFormItem;
        mPredefinedSubtotal = predefinedSubtotal;
    }

    @Override
    protected int getFractionalPartLength() {
        // Counts take no decimals; measurements use the id of the scale decimal formatter as the
        // number of decimals.
        return mUnits != null && mUnits.isMeasurement() ? Settings.getScaleDecimalFormatter().getId() : 0;
    }

    @Override
    protected String formatValue(double value) {
        String text = super.formatValue(value);
        // Measurements get the unit's symbol after the number; counts stay plain.
        return mUnits != null && mUnits.isMeasurement() ? String.format("%s %s", text, mUnits.getSymbol()) : text;
    }

    @Override
    protected NumpadFragment.Style getNumpadStyle() {
        return mUnits != null && mUnits.isMeasurement() ? NumpadFragment.Style.FINANCIAL : NumpadFragment.Style.QUANTITY;
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment numpadFragment, Number value) {
        // The flag is set before the value is passed on, so it is already true while the change is
        // handled.
        mManualEntry = true;
        super.onNumpadValueChanged(numpadFragment, value);
    }

    @Override
    protected void setValue(Double value, boolean checkEquality, boolean invalidate, boolean notify) {
        super.setValue(value, checkEquality, invalidate, notify);

        PriceFormItem priceFormItem = mPriceFormItem == null ? null : mPriceFormItem.get();
        // Skips a zero quantity. For example, a subtotal of 10.00 over quantity 3 reprices to 3.33
        // after rounding to cents.
        if (notify && priceFormItem != null && mPredefinedSubtotal != null && value != null && value != 0) {
            priceFormItem.invalidateValue(Money.roundToCents(mPredefinedSubtotal / value));
        }
    }
}
