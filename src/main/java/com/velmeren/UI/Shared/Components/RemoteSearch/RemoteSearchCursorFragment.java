/*
 * Adds a server-search button as a footer to a searchable cursor list. Subclasses drive it through
 * setState, setSearchButtonEnabled and setSearchButtonTitle, each of which stores a value and
 * calls invalidateView to refresh the button. The button is made in onViewCreated only when the
 * adapter view is a ListView, and it is dropped in onDestroyView. The stored values outlive the
 * view and are applied again to the next button. Local rows are loaded through getDataCursor from
 * the current search text.
 */
package com.velmeren.UI.Shared.Components.RemoteSearch;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.UI.Components.SearchableCursorFragment;

/**
 * A searchable list of local rows with a button under the list that searches the server for
 * more; while that search runs the fragment is in the loading state.
 */
public abstract class RemoteSearchCursorFragment extends SearchableCursorFragment {

    public enum State {
        Default,
        Loading
    }

    protected AbsListView listView;

    /**
     * While Loading, the button is disabled and its clicks are ignored.
     */
    private State mState = State.Default;
    private Button mSearchButton;
    private boolean mSearchButtonEnabled;
    private String mSearchButtonTitle;

    public abstract void onSearchButtonPressed();

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
        invalidateView();
    }

    public void setErrorMessage(String errorMessage) {
        // Null or empty messages show nothing.
        if (!TextUtils.isEmpty(errorMessage)) {
            ICAlertDialog.toastError(errorMessage);
        }
    }

    public void setSearchButtonEnabled(boolean enabled) {
        mSearchButtonEnabled = enabled;
        invalidateView();
    }

    public void setSearchButtonTitle(String title) {
        mSearchButtonTitle = title;
        invalidateView();
    }

    /**
     * The search text trimmed, without the quotes and LIKE wildcards it may hold; never null.
     */
    protected String getSafeSearchString(String searchString) {
        // Example: "  it's 50%_off " becomes "its 50off".
        return searchString == null ? "" : searchString.replaceAll("['\"%_]", "").trim();
    }

    protected Cursor searchCursorFromRequest(CursorRequest request, String searchQuery) {
        // Builds the selection from the search text and loads the request's rows with it;
        // subclasses can override this to change how a query maps to rows.
        return loadDataWithSelection(request, searchSelectionFromSearchString(searchQuery));
    }

    @Override
    protected Cursor getDataCursor(String selection) {
        // The selection passed in by the base class is ignored; rows always come from the cursor
        // request and the current search text.
        return searchCursorFromRequest(getCursorRequest(), getSearchText());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The footer is made before invalidateView, so the new button gets the stored title,
        // enabled flag and visibility.
        createAndSetFooterView();
        invalidateView();
    }

    protected void createAndSetFooterView() {
        AdapterView adapterView = getAdapterView();
        // The null check keeps a second footer from being added if this runs again while the view
        // lives.
        if (adapterView instanceof ListView && mSearchButton == null) {
            mSearchButton = new Button(getActivity());
            mSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click during Loading is ignored even if the button had not yet been
                    // disabled.
                    if (mState != State.Loading) {
                        onSearchButtonPressed();
                    }
                }
            });
            ((ListView) adapterView).addFooterView(mSearchButton, null, false);
        }
    }

    @Override
    public void onDestroyView() {
        // Without a button, invalidateView skips its updates, and the next view gets a new button.
        mSearchButton = null;
        super.onDestroyView();
    }

    protected void invalidateView() {
        if (mSearchButton == null) return;

        mSearchButton.setText(mSearchButtonTitle);
        // Enabled only when asked to be and no search is running.
        mSearchButton.setEnabled(mSearchButtonEnabled && mState != State.Loading);
        // Hidden only when there is neither a title nor an enabled flag; an empty title with
        // enabled true still shows a blank button.
        mSearchButton.setVisibility(TextUtils.isEmpty(mSearchButtonTitle) && !mSearchButtonEnabled ? View.GONE : View.VISIBLE);
    }
}
