/*
 * Shows one customer's detail page in a popup, inside a navigation stack whose root carries a
 * close button. show sets the customer on the detail fragment before the popup is displayed.
 * onCreateView installs the button, pushes the detail page once and places the navigation fragment
 * in the container.
 */
package com.velmeren.UI.Modules.Customers;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class CustomerDetailPopup extends PopupFragment {
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    private final CustomerDetailFragment mDetailFragment = new CustomerDetailFragment();

    public static void show(FragmentManager fragmentManager, DBCustomer customer) {
        CustomerDetailPopup popup = new CustomerDetailPopup();
        popup.mDetailFragment.setCustomer(customer);
        PopupFragment.show(fragmentManager, popup);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_detail_popup, container, false);

        // A new close button is built on every view creation and replaces the previous left
        // button.
        FontRobotoMediumGlyphButton closeButton = new FontRobotoMediumGlyphButton(getActivity(), null,
                R.attr.ic_theme_cancelbutton_style);
        closeButton.setText(R.string.app_general_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mDetailFragment.getNavigationItem().setLeftButton(closeButton);

        // The emptiness check keeps a rebuilt view from pushing the same detail page a second time
        // onto the retained stack.
        if (mNavigationFragment.getFragments().isEmpty()) {
            mNavigationFragment.pushFragmentAnimated(mDetailFragment, false);
        }
        getChildFragmentManager().beginTransaction().replace(R.id.container_view, mNavigationFragment).commit();
        return view;
    }
}
