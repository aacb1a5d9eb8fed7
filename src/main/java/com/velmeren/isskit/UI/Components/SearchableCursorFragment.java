/*
 * Keeps a cursor list in step with a search field. Each edit of the text view from
 * getSearchTextView builds a selection string from the text and shows the cursor fetched for it,
 * and reloadData does the same with the current text. Subclasses supply the text view and the
 * mapping from text to selection, and can turn filtering off through shouldLoadSearchResults.
 */
package com.velmeren.isskit.UI.Components;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

public abstract class SearchableCursorFragment extends CursorFragment {
    public abstract TextView getSearchTextView();

    protected abstract String searchSelectionFromSearchString(String searchString);

    protected boolean shouldLoadSearchResults() {
        return true;
    }

    /**
     * Returns null when there is no search view, and reloadData then passes that null on to
     * searchSelectionFromSearchString.
     */
    protected String getSearchText() {
        TextView searchTextView = getSearchTextView();
        return searchTextView == null ? null : searchTextView.getText().toString();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView searchTextView = getSearchTextView();
        if (searchTextView != null) {
            searchTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    onSearchQueryChanged(s.toString());
                }
            });
        }
    }

    private void loadDataForSearchText(String searchText) {
        // When filtering is off the selection is null, whatever the text is.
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
