/*
 * A form field that stores one option, or a list of options, chosen from a list of option models.
 * The isMultiSelection flag decides whether a plain Spinner or a MultiSelectionSpinner shows the
 * list. Both spinners receive an array whose slot 0 is a private EmptyValue placeholder, followed
 * by the models, so a spinner position is always the model index plus one. invalidateSpinner
 * rebuilds that array and adapter, and invalidateView pushes the stored value back into the
 * spinner selection. User picks arrive through onItemSelected or onObjectsSelected and are stored
 * via setValue. A flag, set by touches and open(), separates real picks from the callbacks fired
 * when the selection is set in code.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MultiSelectionSpinner;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

public class OptionFormItem extends TitleValueFormItem<Object> implements AdapterView.OnItemSelectedListener, View.OnTouchListener, MultiSelectionSpinner.OnMultipleItemsSelectedListener {
    public boolean isMultiSelection;
    /**
     * Stored by reference as given to setOptionsModels, not copied; created lazily as an empty
     * list by getOptionModels.
     */
    private List mOptionModels;

    private MultiSelectionSpinner mMultiSelectionSpinner;
    private Spinner mSpinner;
    private View mAccessoryView;
    private View.OnTouchListener mOnTouchListener;

    /**
     * Compared by reference in getValue and setValue, so only this exact instance counts as "no
     * value".
     */
    private EmptyValue mEmptyValue;

    public boolean alwaysShowEmptyValue;

    public String emptyValueText;
    /**
     * Text shown in the closed spinner while the placeholder is selected and alwaysShowEmptyValue
     * is set; read from attributes in init.
     */
    private String selectedEmptyValueText;
    public int emptyValueColor;

    public boolean showAccessoryView = true;

    // Since the spinner calls OnItemSelected() when its value is initially set, this flag is used
    // for tracking if such call triggered by user action or programmatically.
    private boolean isSelectionActuallyTriggeredByUser = false;

    private ListHelper.ItemDelegate<Object, String> mItemTextConverter;
    private int selectedViewLayout;
    private int dropDownItemLayout;

    public OptionFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        // The listener is only stored, not attached to this view; onTouch forwards spinner touches
        // to it in place of the default click handling.
        mOnTouchListener = onTouchListener;
    }

    public void setEmptyValueText (String text) {
        emptyValueText = text;
        // Before instanceInitialize creates the placeholder, only the field is stored, and it is
        // copied into the placeholder when that is created.
        if (mEmptyValue != null) mEmptyValue.title = emptyValueText;
    }

    public Spinner getSpinner() {
        return isMultiSelection() ? mMultiSelectionSpinner : mSpinner;
    }

    protected ListHelper.ItemDelegate<Object, String> getItemTextConverter() {
        return mItemTextConverter;
    }

    public void setItemTextConverter(ListHelper.ItemDelegate<Object, String> itemTextConverter) {
        this.mItemTextConverter = itemTextConverter;
    }

    // Used to alter the view of spinner drop-down items
    public void setDropDownItemDrawListener(DropDownItemDrawListener listener) {
        this.mDropDownItemDrawListener = listener;
    }

    @Override
    public Object getValue() {
        // Callers never see the placeholder: when it is the stored value they get null instead.
        return super.getValue() == mEmptyValue ? null : super.getValue();
    }

    @Override
    public void setValue(Object value) {
        // In multi mode, null or the placeholder selects index 0 (the "select all" entry), and the
        // spinner's resulting selected objects are stored instead of null. A List value is pushed
        // into the spinner before it is stored; any other value, and every value in single mode,
        // is stored unchanged.
        if (isMultiSelection()) {
            if (value == null || value == mEmptyValue) {
                mMultiSelectionSpinner.setSelectedIndices(new int[]{0});
                super.setValue(mMultiSelectionSpinner.getSelectedObjects());
                return;
            }
            if (value instanceof List) {
                mMultiSelectionSpinner.setSelectedObjects((List) value);
            }
        }
        super.setValue(value);
    }

    public List getOptionModels() {
        if (mOptionModels == null) {
            mOptionModels = new ArrayList<>();
        }

        return mOptionModels;
    }

    public List getOptionsModels() {
        return getOptionModels();
    }

    public void setOptionsModels(List optionModels) {
        // Cleared so that a selection callback raised by rebuilding the adapter is not taken as a
        // user pick.
        isSelectionActuallyTriggeredByUser = false;
        setOptionsModels(optionModels, getItemTextConverter());
    }

    public void setOptionsModels(List optionModels, ListHelper.ItemDelegate<Object, String> itemTextConverter) {
        mOptionModels = optionModels;

        setItemTextConverter(itemTextConverter);
        // The previous value is cleared through the base class overload before the new list is
        // shown.
        setValue(null, false, false, false);

        invalidateSpinner();
    }

    public void setAlwaysShowEmptyValue(boolean alwaysShowEmptyValue) {
        this.alwaysShowEmptyValue = alwaysShowEmptyValue;
        invalidateSpinner();
    }

    public void setAccessoryViewHidden(boolean hidden) {
        this.showAccessoryView = !hidden;
        invalidateView();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_option;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        init(attrs);

        // These lookups rely on super.instanceInitialize having already inflated the layout into
        // this view.
        mSpinner = findViewById(R.id.spinner);
        mMultiSelectionSpinner = findViewById(R.id.multi_spinner);
        mAccessoryView = findViewById(R.id.accessoryView);

        // Pseudo item standing for "no value" at the top of the list
        mEmptyValue = new EmptyValue();
        mEmptyValue.title = emptyValueText;
        mEmptyValue.selectedTitle = selectedEmptyValueText;

        // The adapter is built before the placeholder is set as the initial value; getValue
        // reports that value as null.
        invalidateSpinner();
        setValue(mEmptyValue);
    }

    private void init(AttributeSet attrs) {
        // In multi mode, both empty-value texts come from the localized "select all" string and
        // the attribute texts are ignored, so setMultiSelection must run first. Layout attributes
        // fall back to the default spinner layouts.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.OptionFormItem);

        setMultiSelection(a.getBoolean(4, false));
        emptyValueText = isMultiSelection() ? LocalizationManager.getString(R.string.option_multi_select_all) : a.getString(3);
        selectedEmptyValueText = isMultiSelection() ? LocalizationManager.getString(R.string.option_multi_select_all) : a.getString(5);
        alwaysShowEmptyValue = a.getBoolean(0, false);
        emptyValueColor = a.getColor(2, getResources().getColor(R.color.ic_empty_value_text_color));
        selectedViewLayout = a.getResourceId(6, R.layout.view_spinner_text);
        dropDownItemLayout = a.getResourceId(1, R.layout.item_spinner_dropdown);

        a.recycle();
    }

    private void invalidateSpinner() {
        // Returns when the spinner for the current mode has not been found, for example when
        // called before instanceInitialize has looked the views up.
        if ((mSpinner == null && !isMultiSelection()) || (mMultiSelectionSpinner == null && isMultiSelection())) return;

        // The placeholder is inserted at index 0 only to copy it into the array, then removed so
        // the stored list is unchanged; e.g. models [A, B] give [placeholder, A, B]. The list must
        // therefore support add and remove at index 0.
        Object[] objectArray = new Object[getOptionModels().size() + 1];

        List models = getOptionModels();
        models.add(0, mEmptyValue);
        models.toArray(objectArray);
        models.remove(0);

        if (isMultiSelection()) {
            mMultiSelectionSpinner.setItemTextConverter(getItemTextConverter());
            mMultiSelectionSpinner.setItems(objectArray);
            mMultiSelectionSpinner.setListener(this);
        } else {
            OptionArrayAdapter adapter = new OptionArrayAdapter<>(alwaysShowEmptyValue, getContext(), selectedViewLayout, objectArray, getItemTextConverter());
            adapter.setDropDownViewResource(dropDownItemLayout);
            // The listener is detached while the adapter is swapped and the current position is
            // reapplied without animation, so these steps do not call onItemSelected.
            mSpinner.setOnItemSelectedListener(null);
            mSpinner.setAdapter(adapter);
            mSpinner.setSelection(mSpinner.getSelectedItemPosition(), false);
            mSpinner.setOnItemSelectedListener(this);
            // Touches go through onTouch, which marks the next selection as made by the user.
            mSpinner.setOnTouchListener(this);
        }

        // Only the spinner for the current mode stays visible; the other one is GONE.
        if (mSpinner != null) {
            mSpinner.setVisibility(isMultiSelection() ? View.GONE : View.VISIBLE);
        }
        if (mMultiSelectionSpinner != null) {
            mMultiSelectionSpinner.setVisibility(isMultiSelection() ? View.VISIBLE : View.GONE);
        }
    }

    public void open() {
        // The flag is set after the click so that the pick made in the opened list is stored.
        getSpinner().performClick();
        isSelectionActuallyTriggeredByUser = true;
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if ((mSpinner == null && !isMultiSelection()) || (mMultiSelectionSpinner == null && isMultiSelection())) return;

        if (isMultiSelection()) {
            // In multi mode the stored value is expected to be a List, as setValue and
            // onObjectsSelected store it.
            mMultiSelectionSpinner.setSelectedObjects((List) getValue());
            mMultiSelectionSpinner.setEnabled(isInEditableState());
            mMultiSelectionSpinner.setClickable(isInEditableState());
        } else {
            // indexOf returns -1 for a value that is not among the models, null included, so the
            // position becomes 0, the placeholder; the model at index 0 maps to position 1.
            int position = getOptionModels().indexOf(getValue()) + 1;
            // The listener is detached around the programmatic selection. Any onItemSelected that
            // still arrives while the user flag is false only calls invalidateView again.
            mSpinner.setOnItemSelectedListener(null);
            mSpinner.setSelection(position);
            mSpinner.setOnItemSelectedListener(this);
        }
        mSpinner.setEnabled(isInEditableState());
        mSpinner.setClickable(isInEditableState());

        if (mAccessoryView != null) {
            // The accessory is shown only when the item is editable and showAccessoryView is true.
            mAccessoryView.setVisibility(isInEditableState() && showAccessoryView ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch event sets the flag, including events passed on to an external listener.
        isSelectionActuallyTriggeredByUser = true;

        if (mOnTouchListener != null) {
            return mOnTouchListener.onTouch(v,event);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            return v.performClick();
        }

        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A view detached while the flag is set does not carry a pending user pick into a later
        // attach.
        isSelectionActuallyTriggeredByUser = false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, final View view, final int i, final long l) {
        // Callbacks from selection set in code do not change the value; the view is re-synced to
        // the stored value instead.
        if (!isSelectionActuallyTriggeredByUser) {
            invalidateView();
            return;
        }

        // Position 0 is the placeholder and becomes null; e.g. i = 2 stores
        // getOptionModels().get(1).
        setValue(i > 0 ? getOptionModels().get(i - 1) : null);

        // Later programmatic callbacks are ignored again until the next touch or open().
        isSelectionActuallyTriggeredByUser = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }

    @Override
    public void showFailedValidationState() {
        super.showFailedValidationState();

        // The base method returns early when there is no title view, so the spinner itself is
        // shaken in that case.
        if (getTitleTextView() == null) {
            getSpinner().startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.default_shake));
        }
    }

    public boolean isMultiSelection() {
        return isMultiSelection;
    }

    public void setMultiSelection(boolean multiSelection) {
        isMultiSelection = multiSelection;
    }

    @Override
    public void onIndicesSelected(List<Integer> selectedIndices) {
    }

    @Override
    public void onObjectsSelected(List selectedObjects) {
        // Calls the base setValue directly, skipping this class's override, which would push the
        // same list back into the multi spinner.
        super.setValue(selectedObjects);
    }

    /**
     * Adapter for the single-selection spinner; position 0 holds the placeholder and rows take
     * their text from the item converter when it gives non-empty text.
     */
    private class OptionArrayAdapter<T> extends ArrayAdapter {
        public boolean alwaysShowEmptyValue;
        public ListHelper.ItemDelegate<Object, String> itemTextConverter;

        public OptionArrayAdapter() {
            super(null, 0);
        }

        public OptionArrayAdapter(boolean alwaysShowEmptyValue, Context context, int layoutId, T[] objects, ListHelper.ItemDelegate<Object, String> delegate) {
            super(context, layoutId, android.R.id.text1, objects);
            this.itemTextConverter = delegate;
            this.alwaysShowEmptyValue = alwaysShowEmptyValue;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // While the placeholder is not meant to be shown, its drop-down row is an empty View,
            // but position 0 still exists so the model offset stays at one.
            if (position == 0 && !alwaysShowEmptyValue) {
                return new View(parent.getContext());
            } else {
                // Passing null makes the base adapter inflate a new row instead of reusing
                // convertView, which may be the empty View returned for position 0.
                View view = super.getDropDownView(position, null, parent);
                TextView tv = view.findViewById(android.R.id.text1);

                if (this.itemTextConverter != null) {
                    // The converter also receives the placeholder at position 0; an empty or null
                    // result keeps the adapter's toString text.
                    String title = (String) this.itemTextConverter.getItem(getItem(position));
                    if (!TextUtils.isEmpty(title)) {
                        tv.setText(title);
                    }
                }

                if (mDropDownItemDrawListener != null) {
                    // The position passed on includes the placeholder offset, so model index i
                    // appears as i + 1.
                    mDropDownItemDrawListener.onDropDownItemDraw(view, position);
                }

                return view;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView tv = view.findViewById(android.R.id.text1);

            String title;
            if (this.itemTextConverter != null) {
                title = (String) this.itemTextConverter.getItem(getItem(position));
                if (!TextUtils.isEmpty(title)) {
                    tv.setText(title);
                }
            }

            // The closed spinner shows the placeholder in emptyValueColor, with selectedTitle
            // replacing its text when set, only when alwaysShowEmptyValue is on.
            if (position == 0 && alwaysShowEmptyValue) {
                tv.setTextColor(emptyValueColor);

                if (mEmptyValue != null && mEmptyValue.selectedTitle != null) {
                    tv.setText(mEmptyValue.selectedTitle);
                }
            }
            return view;
        }
    }

    /**
     * Placeholder item; the adapter displays its toString text. Without a title, it shows a fixed
     * "Select" in the layout editor preview and the localized string otherwise.
     */
    private class EmptyValue {
        public String title;
        public String selectedTitle;

        @Override
        public String toString() {
            if (this.title != null) {
                return this.title;
            }
            return isInEditMode()
                    ? "Select"
                    : LocalizationManager.getString(R.string.option_select);
        }
    }

    public interface DropDownItemDrawListener {
        void onDropDownItemDraw(View view, int position);
    }

    private DropDownItemDrawListener mDropDownItemDrawListener;
}
