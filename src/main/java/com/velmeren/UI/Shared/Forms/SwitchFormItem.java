/*
 * Shows a Boolean value as a switch, with an optional tooltip button that opens the tooltip text
 * in a dialog. The switch's change listener writes the new state through setValue, and
 * invalidateView writes the value back to the switch without firing that listener.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;

public class SwitchFormItem extends TitleValueFormItem<Boolean> implements CompoundButton.OnCheckedChangeListener {

    private CompoundButton mSwitch;
    private View mTooltipView;
    private String mTooltipText;

    public SwitchFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_switch;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mSwitch = (CompoundButton) findViewById(R.id.switch_view);
        mTooltipView = findViewById(R.id.tooltip_view);
        mSwitch.setOnCheckedChangeListener(this);
        mTooltipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ICAlertDialog.showTooltip(view, mTooltipText);
            }
        });

        // Starts unchecked without notifying listeners.
        setValue(false, false, true, false);
    }

    @Override
    public Boolean getValue() {
        Boolean value = super.getValue();
        // A null value reads as false.
        return value != null && value;
    }

    public void setTooltipText(String tooltipText) {
        mTooltipText = tooltipText;
        invalidateView();
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (mSwitch == null) return;

        // The listener is removed while the switch is set, so setting it here doesn't call
        // onCheckedChanged and set the value again.
        mSwitch.setOnCheckedChangeListener(null);
        mSwitch.setChecked(getValue());
        mSwitch.setOnCheckedChangeListener(this);
        mSwitch.setEnabled(isInEditableState());
        // The tooltip button shows only when there is tooltip text.
        mTooltipView.setVisibility(TextUtils.isEmpty(mTooltipText) ? GONE : VISIBLE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // When the item isn't editable, the switch is reset to the stored value instead of
        // changing it.
        if (!isInEditableState()) {
            invalidateView();
            return;
        }
        setValue(isChecked);
    }
}
