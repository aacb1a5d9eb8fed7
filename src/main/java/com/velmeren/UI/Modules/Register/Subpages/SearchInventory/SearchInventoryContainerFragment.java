/*
 * Wraps the inventory search fragment in a navigation stack under a search title, with a cancel
 * button that closes the subpage. A query set from outside is stored here and handed straight to
 * the child. The child runs it at once if its view exists, or keeps it until its view is created.
 * Closing stops any running request and clears the child's field and results, so the next opening
 * starts blank.
 */
package com.velmeren.UI.Modules.Register.Subpages.SearchInventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class SearchInventoryContainerFragment extends RegisterSubPageFragment {

    // <editor-fold desc="Init">

    private final NavigationFragment mSearchNavigation = new NavigationFragment();
    private final SearchInventoryFragment mSearchFragment = new SearchInventoryFragment();

    public SearchInventoryContainerFragment() {
        setTitleResId(R.string.ic_search);
    }

    // </editor-fold>

    // <editor-fold desc="Public implementation">

    private String mSearchQuery;

    public String getSearchQuery() {
        return mSearchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        mSearchQuery = searchQuery;
        mSearchFragment.setSearchQuery(mSearchQuery);
    }

    /**
     * The child's reset works on its views, so this needs the child's view to have been created.
     */
    @Override
    public void resetToInitialState() {
        super.resetToInitialState();
        mSearchFragment.resetToInitialState();
    }

    // </editor-fold>

    // <editor-fold desc="Fragment lifecycle">

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_inventory_container, container, false);

        // The cancel button is built in code with the theme's cancel-button style attribute and
        // becomes the child's left navigation button.
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListenerOnCloseEvent();
            }
        });

        mSearchFragment.getNavigationItem().setTitle(R.string.register_subpage_search_inventory);
        mSearchFragment.getNavigationItem().setLeftButton(cancelButton);
        mSearchNavigation.pushFragmentAnimated(mSearchFragment, false);

        getChildFragmentManager().beginTransaction().replace(R.id.search_container, mSearchNavigation).commit();

        return view;
    }

    // </editor-fold>

    // <editor-fold desc="Private implementation">

    @Override
    protected void notifyListenerOnCloseEvent() {
        // The listener is told first; then the child stops any search and clears itself.
        super.notifyListenerOnCloseEvent();
        mSearchFragment.finishSearchIfNeeded();
        mSearchFragment.resetToInitialState();
    }

    // </editor-fold>
}
