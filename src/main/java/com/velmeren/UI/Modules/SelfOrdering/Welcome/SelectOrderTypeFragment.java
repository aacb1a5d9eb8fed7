/*
 * Builds one button for each non-deleted order type marked available for self ordering, and
 * reports the tapped type to the host. The list is read from the database each time the view is
 * built, so a change shows on the next build. setListener gives the shared subpage the same
 * listener, which must therefore also be a SelfOrderingSubPage.EventListener.
 */
package com.velmeren.UI.Modules.SelfOrdering.Welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.R;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingSubPage;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

/**
 * Lets the customer pick one of the order types offered for self ordering.
 */
public class SelectOrderTypeFragment extends ICFragment {

    public interface EventListener extends SelfOrderingSubPage.EventListener {
        void onOrderTypeSelected(DBOrderType orderType);
    }

    /**
     * Handles the parts common to self ordering subpages; created with the fragment so setListener
     * can reach it before the view exists.
     */
    private final SelfOrderingSubPage mSubPage = new SelfOrderingSubPage();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_so_select_order_type, container, false);
        mSubPage.init(rootView);

        ViewGroup orderTypesContainer = (ViewGroup) rootView.findViewById(R.id.order_types_container);
        // No order is requested, so buttons follow the order the query returns rows in.
        List<DBOrderType> orderTypes = new Select()
                .from(DBOrderType.class)
                .where("isDeleted = 0 and isAvailableForSelfOrdering = 1")
                .execute();

        // With no matching types the container stays empty and the page offers no choice.
        for (final DBOrderType orderType : orderTypes) {
            Button button = (Button) inflater.inflate(R.layout.item_so_order_type, orderTypesContainer, false);
            button.setText(orderType.orderTypeName);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getListener() != null) {
                        getListener().onOrderTypeSelected(orderType);
                    }
                }
            });
            orderTypesContainer.addView(button);
        }

        return rootView;
    }

    @Override
    public void setListener(ICFragment.EventListener listener) {
        super.setListener(listener);
        // This cast throws ClassCastException for a listener that does not implement
        // SelfOrderingSubPage.EventListener.
        mSubPage.setListener((SelfOrderingSubPage.EventListener) listener);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }
}
