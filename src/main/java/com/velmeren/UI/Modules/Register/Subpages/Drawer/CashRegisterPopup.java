/*
 * Runs the cash drawer flow in a navigation popup and calls the completion once a drawer is open.
 * With no active register it starts on the open page. Otherwise it starts on a close page for the
 * open drawer, whose right button pushes the open page once no register is active. The open page's
 * Done button starts disabled and is enabled only when the open operation reports success;
 * pressing it dismisses the popup and then runs the completion.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.Close.OfflineDrawerCloseFragment;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.Open.DrawerOpenFragment;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

/**
 * The cash register's popup: closes a drawer left open from an earlier day with its report, opens
 * the drawer and shows it; Done goes on with the action that needed the drawer.
 */
public class CashRegisterPopup extends PopupFragment implements DrawerOperationFragment.EventListener {
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    /**
     * May be null; Done then only closes the popup.
     */
    private Runnable mCompletion;
    /**
     * Kept as a field so onDrawerOperationFinished can enable or disable it.
     */
    private Button mDoneButton;

    public static void show(FragmentManager fragmentManager, Runnable completion) {
        CashRegisterPopup popup = new CashRegisterPopup();
        popup.mCompletion = completion;
        PopupFragment.show(fragmentManager, popup);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_container, container, false);

        // One close button serves as the left button of both pages.
        Button closeButton = createCloseButton();

        mDoneButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        mDoneButton.setText(R.string.app_general_done);
        // Starts disabled so the completion cannot run before a drawer has been opened.
        mDoneButton.setEnabled(false);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the completion runs, so the next step starts with the popup
                // gone.
                dismiss();
                if (mCompletion != null) {
                    mCompletion.run();
                }
            }
        });

        DrawerOpenFragment openPage = new DrawerOpenFragment();
        openPage.setListener(this);
        openPage.getNavigationItem().setTitle(R.string.cash_register_title);
        openPage.getNavigationItem().setLeftButton(closeButton);
        openPage.getNavigationItem().setRightButton(mDoneButton);

        // Only one page is pushed here; the open page follows the close page later, from its right
        // button.
        mNavigationFragment.pushFragmentAnimated(DBCashRegister.getActiveCashRegister() == null ? openPage : createClosePage(closeButton, openPage), false);
        getChildFragmentManager().beginTransaction().replace(R.id.container, mNavigationFragment).commit();
        return view;
    }

    // The open drawer is from an earlier day: its close report first, then the open page
    private DrawerOperationFragment createClosePage(Button closeButton, final DrawerOpenFragment openPage) {
        OfflineDrawerCloseFragment closePage = new OfflineDrawerCloseFragment();
        closePage.setListener(this);
        closePage.getNavigationItem().setTitle(R.string.cash_register_title);
        closePage.getNavigationItem().setLeftButton(closeButton);

        Button openButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        openButton.setText(R.string.cash_register_open_new);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushes the open page only when no active register remains; pressed while one
                // remains, the button does nothing.
                if (DBCashRegister.getActiveCashRegister() == null) {
                    mNavigationFragment.pushFragmentAnimated(openPage, true);
                }
            }
        });
        closePage.getNavigationItem().setRightButton(openButton);
        return closePage;
    }

    @Override
    public void onDrawerOperationFinished(DrawerOperationFragment fragment, boolean success) {
        // Only the open page's result matters. A close result leaves Done unchanged, and a failed
        // open disables it again.
        if (fragment instanceof DrawerOpenFragment) {
            mDoneButton.setEnabled(success);
        }
    }
}
