/*
 * Shows search result items as a plain text list and turns a tap into a product for the listener.
 * Items can be set before or after the view exists. setSearchResultItems stores them and binds
 * when it can, and onCreateView binds whatever was stored.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.SearchResultItem;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the products a search or scan matched; the one picked is reported.
 */
public class ItemSearchResultsFragment extends ICFragment {
    public interface EventListener extends ICFragment.EventListener {
        void onProductServiceSelected(DBProductService productService);
    }

    /**
     * Never null: the setter swaps in an empty list for null.
     */
    private List<? extends SearchResultItem> mItems = new ArrayList<>();
    private ListView mListView;

    public void setSearchResultItems(List<? extends SearchResultItem> items) {
        mItems = items != null ? items : new ArrayList<SearchResultItem>();
        bindData();
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_list, container, false);
        mListView = view.findViewById(R.id.listView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The row position indexes mItems directly because bindData builds the titles in
                // the same order.
                SearchResultItem item = mItems.get(position);
                // A search item is first turned into a product with createFromSearchItem, and a
                // product is passed as it is. Any other item type is ignored.
                if (getListener() != null && item instanceof DBProductService.SearchItem) {
                    getListener().onProductServiceSelected(DBProductService.createFromSearchItem((DBProductService.SearchItem) item));
                } else if (getListener() != null && item instanceof DBProductService) {
                    getListener().onProductServiceSelected((DBProductService) item);
                }
            }
        });
        bindData();
        return view;
    }

    private void bindData() {
        // Before the view exists, or once detached, binding waits for onCreateView.
        if (mListView == null || getActivity() == null) {
            return;
        }

        List<String> titles = new ArrayList<>();
        for (SearchResultItem item : mItems) {
            // Search items show their name; other items fall back to their toString text.
            titles.add(item instanceof DBProductService.SearchItem ? ((DBProductService.SearchItem) item).name : String.valueOf(item));
        }
        mListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
    }
}
