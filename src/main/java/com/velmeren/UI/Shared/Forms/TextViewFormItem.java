/*
 * Shows a String value in a text view that is looked up lazily from its layout, and shakes that
 * view on failed validation when the item has no title.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velmeren.R;

public class TextViewFormItem extends TitleValueFormItem<String> {

    private TextView mValueTextView;

    public TextViewFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_text_view;
    }

    public TextView getValueTextView() {
        // Looked up on first use and cached afterwards.
        if (mValueTextView == null) {
            mValueTextView = (TextView) findViewById(R.id.valueTextView);
        }
        return mValueTextView;
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        TextView valueTextView = getValueTextView();
        // A layout without the view skips the update.
        if (valueTextView == null) return;

        // Rewriting equal text would move the cursor of an edit text.
        String text = getValue() == null ? "" : getValue();
        if (!TextUtils.equals(valueTextView.getText(), text)) {
            valueTextView.setText(text);
        }
    }

    @Override
    public void showFailedValidationState() {
        super.showFailedValidationState();

        // Only an item without a title view shakes its value view.
        if (getTitleTextView() == null && getValueTextView() != null) {
            getValueTextView().startAnimation(android.view.animation.AnimationUtils.loadAnimation(getContext(), R.anim.default_shake));
        }
    }
}
