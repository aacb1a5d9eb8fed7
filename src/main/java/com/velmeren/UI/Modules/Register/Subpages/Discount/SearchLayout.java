/*
 * Turns the search field's keyboard action and an optional button's click into one onSearch
 * callback. After inflation it looks up both children by id and wires whichever exist. The
 * listener can be set later, because the handlers read it only when they fire.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A search bar: its search field (R.id.searchEditText) and optional search button
 * (R.id.searchButton) report a search to the listener.
 */
public class SearchLayout extends LinearLayout {
    public interface SearchListener {
        void onSearch();
    }

    /**
     * Read when an event fires, so it may be set or replaced after inflation; while it is null,
     * searches are ignored.
     */
    private SearchListener mSearchListener;

    public SearchLayout(Context context) {
        super(context);
    }

    public SearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSearchListener(SearchListener searchListener) {
        mSearchListener = searchListener;
    }

    @Override
    protected void onFinishInflate() {
        // Child views exist only once inflation finishes, so the lookups happen here and not in
        // the constructors.
        super.onFinishInflate();

        TextView searchEditText = findViewById(com.velmeren.R.id.searchEditText);
        if (searchEditText != null) {
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Search and Done actions count, and so does a hardware Enter key. Enter is
                    // accepted on key down only, so one press triggers one search rather than two.
                    boolean isSearch = actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN);
                    if (isSearch && mSearchListener != null) {
                        mSearchListener.onSearch();
                        return true;
                    }
                    // Returns false otherwise, so the field handles the action the usual way.
                    return false;
                }
            });
        }

        View searchButton = findViewById(com.velmeren.R.id.searchButton);
        if (searchButton != null) {
            searchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSearchListener != null) {
                        mSearchListener.onSearch();
                    }
                }
            });
        }
    }
}
