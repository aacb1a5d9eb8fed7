/*
 * Shows the reward's free products as a single-choice list of names and reports the checked one.
 * setFreeItems stores the items and rebinds, and onViewCreated binds whatever is stored, so the
 * list fills in whichever order the two happen. getSelectedProduct maps the list's checked
 * position back into the stored items.
 */
package com.velmeren.UI.Modules.Register.Subpages.Astro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the store products a reward can be redeemed for; one of them is picked.
 */
public class AstroRewardItemsFragment extends ICFragment {
    private ListView mListView;
    private List<DBProductService.SearchItem> mFreeItems = new ArrayList<>();

    public void setFreeItems(List<DBProductService.SearchItem> freeItems) {
        // Null becomes an empty list, so binding and lookup never meet a null list.
        mFreeItems = freeItems != null ? freeItems : new ArrayList<DBProductService.SearchItem>();
        bindData();
    }

    public DBProductService.SearchItem getSelectedProduct() {
        // Before onCreateView there is no list, so nothing can be selected yet.
        if (mListView == null) {
            return null;
        }

        int position = mListView.getCheckedItemPosition();
        // The size check keeps a checked position outside the stored items from being used: with
        // three items, a position of 3 or more returns null.
        return position == AbsListView.INVALID_POSITION || position >= mFreeItems.size() ? null : mFreeItems.get(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_simple_list, container, false);
        mListView = rootView.findViewById(R.id.listView);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindData();
    }

    /**
     * Sets a new adapter each time, so calling it again after new items is how the shown list is
     * refreshed.
     */
    private void bindData() {
        if (mListView == null) {
            return;
        }

        List<String> names = new ArrayList<>();
        for (DBProductService.SearchItem item : mFreeItems) {
            names.add(item.name);
        }
        // The single-choice row layout draws the mark that CHOICE_MODE_SINGLE sets. There is one
        // row per name in item order, so a row position equals the item's index in mFreeItems.
        mListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, names));
    }
}
