/*
 * Wraps a TipsFragment in its own navigation stack and adds Cancel and Done buttons to its
 * navigation bar. The order given to this page is passed on to the tips fragment. Done writes the
 * form into the order, closes the page and then raises onTipsDataDidChange. Cancel only closes.
 */
package com.velmeren.UI.Modules.Register.Subpages.Tips;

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

/**
 * The register's tips page: the tips of the order per sales person; Done stores them.
 */
public class TipsContainerFragment extends RegisterSubPageFragment {
    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onTipsDataDidChange();
    }

    /**
     * Both fragments are created with the page, so setOrder can reach the tips fragment before any
     * view exists.
     */
    private final NavigationFragment mTipsNavigation = new NavigationFragment();
    private final TipsFragment mTipsFragment = new TipsFragment();

    public TipsContainerFragment() {
        setTitleResId(R.string.register_option_tips);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);
        // Keeps the tips fragment editing the same order as this page.
        mTipsFragment.setOrder(order);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tips_container, container, false);

        // The buttons are built in code with theme styles and handed to the tips fragment's
        // navigation item.
        Button cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListenerOnCloseEvent();
            }
        });

        Button doneButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is written to the order before the listener is told, so
                // onTipsDataDidChange sees the new tips. Cancel skips this step and leaves the
                // order unchanged.
                mTipsFragment.formToModel();
                notifyListenerOnCloseEvent();
                if (getListener() != null) {
                    getListener().onTipsDataDidChange();
                }
            }
        });

        mTipsFragment.getNavigationItem().setTitle(R.string.register_option_tips);
        mTipsFragment.getNavigationItem().setLeftButton(cancelButton);
        mTipsFragment.getNavigationItem().setRightButton(doneButton);
        mTipsNavigation.pushFragmentAnimated(mTipsFragment, false);

        getChildFragmentManager().beginTransaction().replace(R.id.tips_container, mTipsNavigation).commit();
        return rootView;
    }
}
