/*
 * A text form field whose value is the text of an EditText from its own layout. instanceInitialize
 * reads hint, input type, line count and icon from styled attributes and wires focus: gaining
 * focus notifies listeners that editing started, and losing it commits the text through
 * endEditing. Hint and input type are kept in fields and reapplied in invalidateView together with
 * the editable state.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.velmeren.Helpers.Extensions.ViewsKt;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.ClearableEditText;

public class TextInputFormItem extends TextViewFormItem {

    private String mHint;
    private int mInputType;

    public TextInputFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_text_input;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TextInputFormItem, 0, 0);
        String hint = a.getString(3);
        // The input type defaults to plain text and the line count to 1 when the attributes are
        // absent.
        int inputType = a.getInteger(0, InputType.TYPE_CLASS_TEXT);
        int maxLines = a.getInteger(2, 1);
        String iconString = a.getString(1);

        EditText editText = getEditText();
        // The icon is applied only when the layout's edit text is a ClearableEditText.
        if (editText instanceof ClearableEditText) {
            ((ClearableEditText) editText).setIconString(iconString);
        }
        editText.setLines(maxLines);

        // Losing focus is the point where typed text becomes the form value.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    notifyListenerOfStartEditing();
                } else {
                    endEditing();
                }
            }
        });

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focus is enabled again on each touch before the EditText handles it; returning
                // false leaves the default touch handling in place.
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        setHint(hint);
        setInputType(inputType);

        a.recycle();
    }

    public void endEditing() {
        String value = getEditText().getText().toString();
        // Empty text is stored as null, so a cleared field and one never filled hold the same
        // value.
        setValue(TextUtils.isEmpty(value) ? null : value);

        notifyListenerOfEndEditing();
    }

    public EditText getEditText() {
        return (EditText) super.getValueTextView();
    }

    public void setHint(String hint) {
        mHint = hint;
        invalidateView();
    }

    public void setInputType(int inputType) {
        // The no-suggestions flag is always OR'ed in; e.g. TYPE_CLASS_NUMBER also gets it.
        mInputType = inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        invalidateView();
    }

    @Override
    protected void setFocus(Context context) {
        super.setFocus(context);

        // The keyboard is requested only when the edit text actually took focus.
        if (getEditText().requestFocus()) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(getEditText(), InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        // invalidateView can run before the edit text is available, so it returns early then.
        if (getEditText() == null) { return; }

        getEditText().setHint(mHint);
        getEditText().setInputType(mInputType);
        // A non-editable item disables the field and hides its cursor.
        getEditText().setEnabled(isInEditableState());
        getEditText().setCursorVisible(isInEditableState());
    }

    public void focusAndShowKeyboard() {
        ViewsKt.focusAndShowKeyboard(getEditText());
    }
}
