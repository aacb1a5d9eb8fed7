/*
 * The sub-page layout is inflated with its text view hidden. Once the view is created, the child
 * returned by getEmbeddedFragment is placed into R.id.container through the child fragment
 * manager, with its navigation item already switched off.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * A customer tab that shows another list fragment inside it, without that fragment's navigation bar.
 */
public abstract class CustomerEmbeddedListSubPageFragment extends CustomerSubPageFragment {
    /**
     * Called on every onViewCreated; CustomerNotesFragment and CustomerOrderItemsFragment return a
     * field built with the tab, so a recreated view reattaches the same child.
     */
    protected abstract ICFragment getEmbeddedFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_sub_page, container, false);
        view.findViewById(R.id.customer_subpage_text_view).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ICFragment embeddedFragment = getEmbeddedFragment();
        // Hidden before the transaction, so the child's bar never appears inside the tab.
        embeddedFragment.getNavigationItem().setVisible(false);
        // replace rather than add keeps a recreated view from stacking a second child into the
        // container.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container, embeddedFragment)
                .commit();
    }
}
