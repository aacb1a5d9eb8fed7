/*
 * Base for form fields holding one typed value, reporting value, editing and visibility events to
 * a single listener, and checking the value with validators. The constructor calls
 * instanceInitialize and then invalidateView, so subclasses find their views before the first
 * refresh; subclass field initializers run only after it returns. All value setters route through
 * one method whose flags choose equality skipping, refreshing and notifying.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.velmeren.UI.Shared.Forms.Validation.Validator;

import java.util.ArrayList;
import java.util.List;

public abstract class FormItem<T> extends RelativeLayout {
    public interface EventListener {
        void onFormItemValueChanged(FormItem formItem, Object data);
        void onFormItemStartEditing(FormItem formItem);
        void onFormItemEndEditing(FormItem formItem);
        void onFormItemVisibilityChanged(FormItem formItem, boolean isVisible);
    }

    /**
     * Leaves onFormItemValueChanged abstract and gives the other callbacks empty bodies, so a
     * listener need only handle value changes.
     */
    public abstract static class SimpleListener implements EventListener {
        @Override
        public void onFormItemStartEditing(FormItem formItem) {
        }

        @Override
        public void onFormItemEndEditing(FormItem formItem) {
        }

        @Override
        public void onFormItemVisibilityChanged(FormItem formItem, boolean isVisible) {
        }
    }

    private T mValue;
    /**
     * Only one listener is kept; setListener replaces any earlier one.
     */
    private EventListener mListener;
    /**
     * Returned live by getValidators, so callers can edit it directly.
     */
    private final List<Validator> mValidators;
    private boolean mInEditableState;
    private boolean mReadOnly;

    public FormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mValidators = new ArrayList<>();
        mInEditableState = true;
        instanceInitialize(attrs);
        invalidateView();
    }

    public T getValue() {
        return mValue;
    }

    public void setValue(T value) {
        setValue(value, true, true, true);
    }

    /**
     * With checkEquality, the same reference (null to null included) or an equals match returns
     * without refreshing or notifying; null to a value and a value to null both proceed.
     */
    protected void setValue(T value, boolean checkEquality, boolean invalidate, boolean notify) {
        if (checkEquality) {
            if (mValue == value) return;
            if (mValue != null && mValue.equals(value)) return;
        }
        mValue = value;
        if (invalidate) {
            invalidateView();
        }
        if (notify) {
            notifyListenerOfValueChanged(value);
        }
    }

    /**
     * Stores and redraws even when equal, without telling the listener; invalidateValueAndNotify
     * also notifies.
     */
    public void invalidateValue(T value) {
        setValue(value, false, true, false);
    }

    public void invalidateValueAndNotify(T value) {
        setValue(value, false, true, true);
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public List<Validator> getValidators() {
        return mValidators;
    }

    public void addValidator(Validator validator) {
        mValidators.add(validator);
    }

    public void removeValidator(Validator validator) {
        mValidators.remove(validator);
    }

    public void resetValidators() {
        mValidators.clear();
    }

    /**
     * Validators run in insertion order and the first failure stops the loop.
     */
    public boolean validateValue() {
        if (getValidators().isEmpty()) return true;
        for (Validator validator : mValidators) {
            if (!validator.validate(getValue())) return false;
        }
        return true;
    }

    public boolean isInEditableState() {
        return mInEditableState && !isReadOnly();
    }

    public void setReadOnly(boolean readOnly) {
        boolean invalidate = mReadOnly != readOnly;
        mReadOnly = readOnly;
        if (invalidate) {
            invalidateView();
        }
    }

    public Boolean isReadOnly() {
        return mReadOnly;
    }

    public void setInEditableState(boolean inEditableState) {
        // Compares against the combined state: on a read-only item, switching the flag from true
        // to false leaves isInEditableState false, so no refresh happens.
        boolean invalidate = isInEditableState() != inEditableState;
        mInEditableState = inEditableState;
        if (invalidate) {
            invalidateView();
        }
    }

    /**
     * The listener hears every call, even unchanged ones, and INVISIBLE is reported as not visible
     * just like GONE.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        notifyListenerOfVisibilityChanged(visibility == VISIBLE);
    }

    /**
     * Only GONE counts as hidden; INVISIBLE does not.
     */
    public boolean isHidden() {
        return getVisibility() == View.GONE;
    }

    public void setVisible(boolean visible) {
        this.setHidden(!visible);
    }

    public void setHidden(boolean hidden) {
        setVisibility(hidden ? View.GONE : VISIBLE);
    }

    protected void notifyListenerOfValueChanged(T value) {
        if (mListener != null) {
            mListener.onFormItemValueChanged(this, value);
        }
    }

    protected void notifyListenerOfStartEditing() {
        if (mListener != null) {
            mListener.onFormItemStartEditing(this);
        }
    }

    protected void notifyListenerOfEndEditing() {
        if (mListener != null) {
            mListener.onFormItemEndEditing(this);
        }
    }

    protected void notifyListenerOfVisibilityChanged(boolean visible) {
        if (mListener != null) {
            mListener.onFormItemVisibilityChanged(this, visible);
        }
    }

    protected abstract void instanceInitialize(AttributeSet attrs);

    protected abstract void invalidateView();

    protected void setFocus(Context context) {
    }

    /**
     * Subclasses draw their own failed-validation look; validateValue does not call this.
     */
    public abstract void showFailedValidationState();
}
