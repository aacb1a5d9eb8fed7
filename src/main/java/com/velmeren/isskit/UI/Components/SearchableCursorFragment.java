package com.velmeren.isskit.UI.Components;

import android.widget.TextView;

public abstract class SearchableCursorFragment extends CursorFragment {
    public abstract TextView getSearchTextView();

    protected abstract String searchSelectionFromSearchString(String searchString);

    protected boolean shouldLoadSearchResults() {
        return true;
    }

    protected String getSearchText() {
        TextView searchTextView = getSearchTextView();
        return searchTextView == null ? null : searchTextView.getText().toString();
    }

    private void loadDataForSearchText(String searchText) {
        String selection = shouldLoadSearchResults() ? searchSelectionFromSearchString(searchText) : null;
        showDataCursor(getDataCursor(selection));
    }

    protected void onSearchQueryChanged(String query) {
        loadDataForSearchText(query);
    }

    @Override
    public void reloadData() {
        loadDataForSearchText(getSearchText());
    }
}
