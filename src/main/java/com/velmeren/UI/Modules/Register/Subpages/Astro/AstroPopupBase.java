/*
 * Builds a popup whose content is a navigation stack holding one page supplied by a subclass.
 * onCreateView inflates the popup container and fetches the page from getFragment. It sets the
 * page's navigation item to the subclass title, the shared close button and the right button, then
 * pushes the page without animation onto the navigation fragment placed in the container.
 * Subclasses supply the page and the title, and may replace the right button.
 */
package com.velmeren.UI.Modules.Register.Subpages.Astro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

/**
 * A popup showing one Astro rewards page in a navigation bar with a close button on the left and
 * the page's action on the right.
 */
public abstract class AstroPopupBase extends PopupFragment {
    /**
     * Initialized with the field, so one navigation stack lives as long as this popup instance.
     */
    private final NavigationFragment mNavigationFragment = new NavigationFragment();

    protected abstract ICFragment getFragment();

    protected abstract int getTitleRes();

    /**
     * Defaults to a themed done-style button with no text or click handler set here; a subclass
     * overrides it to give the page its action.
     */
    protected Button getRightButton() {
        return new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_container, container, false);

        Button closeButton = createCloseButton();

        ICFragment fragment = getFragment();
        fragment.getNavigationItem().setTitle(getTitleRes());
        fragment.getNavigationItem().setLeftButton(closeButton);
        fragment.getNavigationItem().setRightButton(getRightButton());

        // Pushed before the navigation fragment is attached, and without animation, so the page is
        // already there when the popup appears.
        mNavigationFragment.pushFragmentAnimated(fragment, false);
        getChildFragmentManager().beginTransaction().replace(R.id.container, mNavigationFragment).commit();

        return view;
    }
}
