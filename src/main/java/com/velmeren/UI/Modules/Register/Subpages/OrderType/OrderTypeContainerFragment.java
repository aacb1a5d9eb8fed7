/*
 * Shows the order-type form inside its own navigation stack, with a cancel button on the left and
 * a done button on the right of the navigation bar. The order and reset calls pass through to the
 * inner form. Done checks the form, writes it into the order and then closes. Every close, whether
 * from cancel or done, also resets the form.
 */
package com.velmeren.UI.Modules.Register.Subpages.OrderType;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class OrderTypeContainerFragment extends RegisterSubPageFragment {
    /**
     * Both inner fragments are created once per container, so each view rebuild reuses the same
     * form and navigation instances.
     */
    private final NavigationFragment mOrderTypeNavigation = new NavigationFragment();
    private final OrderTypeFragment mOrderTypeFragment = new OrderTypeFragment();

    @Override
    public void setOrder(DBOrder order) {
        // The inner form gets the same order, so formToModel on done writes into the order this
        // container holds.
        super.setOrder(order);
        this.mOrderTypeFragment.setOrder(order);
    }

    @Override
    public void resetToInitialState() {
        super.resetToInitialState();
        this.mOrderTypeFragment.resetToInitialState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_type_container, container, false);

        FontRobotoMediumGlyphButton xButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        xButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyListenerOnCloseEvent();
            }
        });
        Button doneButton = new Button(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invalid form leaves the screen open and the order unchanged.
                if (!mOrderTypeFragment.validateItemValues())
                    return;

                mOrderTypeFragment.formToModel();
                notifyListenerOnCloseEvent();
            }
        });
        // The buttons are created anew on each view creation but set on the same navigation item,
        // so each rebuild replaces the ones from the previous view.
        this.mOrderTypeFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        this.mOrderTypeFragment.getNavigationItem().setTitle(R.string.restaurant_order_type);
        this.mOrderTypeFragment.getNavigationItem().setLeftButton(xButton);
        this.mOrderTypeFragment.getNavigationItem().setRightButton(doneButton);

        mOrderTypeNavigation.pushFragmentAnimated(this.mOrderTypeFragment, false);

        // replace rather than add, so a recreated view puts one navigation fragment in the
        // container instead of stacking another.
        getChildFragmentManager().beginTransaction().replace(R.id.order_type_container, this.mOrderTypeNavigation).commit();

        return rootView;
    }

    @Override
    protected void notifyListenerOnCloseEvent() {
        super.notifyListenerOnCloseEvent();
        // The reset runs after the parent's close handling, so the next opening starts from a
        // fresh form.
        this.mOrderTypeFragment.resetToInitialState();
    }
}
