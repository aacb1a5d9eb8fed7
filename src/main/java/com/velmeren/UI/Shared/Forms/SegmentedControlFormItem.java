/*
 * An Object-valued item with one tab per option model; each tab's tag holds its model, and its
 * text is the model's string run through Iconify so icon codes render. The value and the selected
 * tab are kept in step both ways: a user selection sets the value, and invalidateView selects the
 * tab at the value's index or clears the selection when the value is not an option. The selection
 * listener is detached around programmatic changes so they do not come back as value changes.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;
import com.joanzapata.iconify.Iconify;
import com.velmeren.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One option chosen from a row of tabs, one tab per option model (titled by its toString, icon codes as icons).
 */
public class SegmentedControlFormItem extends TitleValueFormItem<Object> implements TabLayout.OnTabSelectedListener {

    private TabLayout mTabLayout;
    private List mOptionModels = new ArrayList();

    public SegmentedControlFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_segmented_control;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mTabLayout.addOnTabSelectedListener(this);
    }

    public TabLayout getTabLayout() {
        return mTabLayout;
    }

    public void setOptionsModels(List optionModels) {
        // A null list is treated as empty.
        mOptionModels = optionModels == null ? new ArrayList() : optionModels;

        // The listener is detached while the tabs are rebuilt, so removing and adding tabs fires
        // no selection.
        mTabLayout.removeOnTabSelectedListener(this);
        mTabLayout.removeAllTabs();
        for (Object model : mOptionModels) {
            // Added unselected; tab positions follow list order, which invalidateView relies on.
            mTabLayout.addTab(mTabLayout.newTab().setText(Iconify.compute(getContext(), String.valueOf(model))).setTag(model), false);
        }
        mTabLayout.addOnTabSelectedListener(this);

        // New options reset the value to null, so no tab is selected.
        setValue(null, false, true, false);
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (mTabLayout == null || mOptionModels == null) return; // still in the base constructor

        // indexOf compares with equals, and the tab at that position holds the same model.
        int position = mOptionModels.indexOf(getValue());
        TabLayout.Tab tab = position < 0 ? null : mTabLayout.getTabAt(position);
        mTabLayout.removeOnTabSelectedListener(this);
        if (tab != null && !tab.isSelected()) {
            tab.select();
        } else if (tab == null && mTabLayout.getSelectedTabPosition() >= 0) {
            mTabLayout.selectTab(null);
        }
        mTabLayout.addOnTabSelectedListener(this);
        mTabLayout.setEnabled(isInEditableState());
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // In a non-editable state the tap is undone by reselecting the tab that matches the
        // current value.
        if (!isInEditableState()) {
            invalidateView();
            return;
        }
        setValue(tab.getTag());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
