/*
 * Spinner that picks several items through a dialog of check boxes, with item 0 meaning all. The
 * selection lives in mSelection, one flag per item, and the closed spinner shows one adapter row
 * joining the titles of the picked items. setItems resets to all, while setSelectedIndices and
 * setSelectedObjects rebuild the flags and normalize them. performClick opens the dialog, and
 * onClick keeps item 0 and the other items mutually exclusive as boxes are ticked. OK normalizes,
 * redraws and reports, and cancel restores the flags from before the dialog.
 */
package com.velmeren.UI.Shared.Controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.ListHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner whose list allows several picks. Item 0 stands for "all": picking it clears the other
 * picks, and when it is picked the selected objects are all the other items.
 */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    public interface OnMultipleItemsSelectedListener {
        void onIndicesSelected(List<Integer> selectedIndices);
        void onObjectsSelected(List selectedObjects);
    }

    /**
     * Item 0 is the all entry; real items start at index 1.
     */
    private Object[] mItems = new Object[0];
    /**
     * Each setter allocates it anew at mItems' length, so both arrays stay the same size.
     */
    private boolean[] mSelection = new boolean[0];
    private ListHelper.ItemDelegate<Object, String> mItemTextConverter;
    private OnMultipleItemsSelectedListener mListener;
    /**
     * Holds a single row, the joined titles, so the closed spinner shows a summary.
     */
    private final ArrayAdapter<String> mAdapter;

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAdapter = new ArrayAdapter<>(context, R.layout.view_spinner_text, android.R.id.text1);
        super.setAdapter(mAdapter);
    }

    public void setItemTextConverter(ListHelper.ItemDelegate<Object, String> itemTextConverter) {
        mItemTextConverter = itemTextConverter;
    }

    public void setListener(OnMultipleItemsSelectedListener listener) {
        mListener = listener;
    }

    public void setItems(Object[] items) {
        mItems = items == null ? new Object[0] : items;
        mSelection = new boolean[mItems.length];
        // A new item list starts with all picked; an empty list has no flags.
        if (mSelection.length > 0) mSelection[0] = true;
        invalidateText();
    }

    public void setSelectedIndices(int[] indices) {
        mSelection = new boolean[mItems.length];
        // Indices outside the item range are skipped.
        for (int index : indices) {
            if (index >= 0 && index < mSelection.length) mSelection[index] = true;
        }
        normalizeSelection();
        invalidateText();
    }

    public void setSelectedObjects(List objects) {
        mSelection = new boolean[mItems.length];
        if (objects != null) {
            // Matching uses the list's contains, so it goes by the items' equals; index 0 is never
            // matched, and no match at all becomes all after normalizing.
            for (int index = 1; index < mItems.length; index++) {
                mSelection[index] = objects.contains(mItems[index]);
            }
        }
        normalizeSelection();
        invalidateText();
    }

    public List getSelectedObjects() {
        // With all picked, every real item is returned; e.g. items [All, A, B] with flags [true,
        // false, false] give [A, B]. No items give an empty list.
        boolean all = mSelection.length > 0 && mSelection[0];
        List<Object> selected = new ArrayList<>();
        for (int index = 1; index < mItems.length; index++) {
            if (all || mSelection[index]) selected.add(mItems[index]);
        }
        return selected;
    }

    private List<Integer> getSelectedIndices() {
        List<Integer> indices = new ArrayList<>();
        // Index 0 is included when set, so the listener can tell that all was picked.
        for (int index = 0; index < mSelection.length; index++) {
            if (mSelection[index]) indices.add(index);
        }
        return indices;
    }

    /**
     * No pick, or every item picked, is the same as "all".
     */
    private void normalizeSelection() {
        if (mSelection.length == 0) return;
        boolean any = false;
        // every starts false when there is only item 0, but that case still becomes all, because
        // no real item is picked.
        boolean every = mSelection.length > 1;
        for (int index = 1; index < mSelection.length; index++) {
            any |= mSelection[index];
            every &= mSelection[index];
        }
        // Example with items [All, A, B]: flags [false, true, true] and [false, false, false] both
        // become [true, false, false], while [false, true, false] is kept.
        if (!any || every) {
            mSelection = new boolean[mItems.length];
            mSelection[0] = true;
        }
    }

    private String textOf(Object item) {
        String text = mItemTextConverter == null ? null : mItemTextConverter.getItem(item);
        // A null or empty converted text falls back to String.valueOf, which gives "null" for a
        // null item.
        return TextUtils.isEmpty(text) ? String.valueOf(item) : text;
    }

    private void invalidateText() {
        List<String> titles = new ArrayList<>();
        // When all is picked, the summary is just item 0's title.
        for (int index : getSelectedIndices()) {
            titles.add(textOf(mItems[index]));
        }
        mAdapter.clear();
        mAdapter.add(TextUtils.join(", ", titles));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean performClick() {
        String[] titles = new String[mItems.length];
        for (int index = 0; index < mItems.length; index++) {
            titles[index] = textOf(mItems[index]);
        }

        // Saved so that cancel can undo the changes onClick writes straight into mSelection.
        final boolean[] previousSelection = mSelection.clone();
        // The dialog gets its own copy for its check marks, and onClick keeps mSelection in step
        // with it.
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(titles, mSelection.clone(), this)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The summary was not redrawn while the dialog was open, so restoring the
                        // flags is enough.
                        mSelection = previousSelection;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Normalizing first makes ticking every item, or none, report as all.
                        normalizeSelection();
                        invalidateText();
                        if (mListener != null) {
                            mListener.onIndicesSelected(getSelectedIndices());
                            mListener.onObjectsSelected(getSelectedObjects());
                        }
                    }
                })
                .show();
        // Returns true without calling super, so the spinner's own dropdown never opens.
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        mSelection[which] = isChecked;
        AlertDialog alertDialog = (AlertDialog) dialog;
        // Ticking all clears every other tick, both in the flags and in the dialog's list.
        if (which == 0 && isChecked) {
            for (int index = 1; index < mSelection.length; index++) {
                mSelection[index] = false;
                alertDialog.getListView().setItemChecked(index, false);
            }
        } else if (which > 0 && isChecked && mSelection[0]) {
            // Ticking a real item while all is ticked unticks all.
            mSelection[0] = false;
            alertDialog.getListView().setItemChecked(0, false);
        }
    }
}
