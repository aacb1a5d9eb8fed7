/*
 * Shows a module's page fragment over the root activity in a full-screen dialog.
 * showModuleFragmentInRootActivity either refreshes a page that is already added or builds a
 * dialog from createDialogFragment, hands it the module and data, and shows it. The dialog places
 * the page in its module_container in onViewCreated and removes it in onDestroyView. The
 * DialogFragment subclasses choose whether the system bars are hidden and whether closing the
 * dialog ends the user session.
 */
package com.velmeren.Configuration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.velmeren.R;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UserSession;
import com.velmeren.isskit.UI.Components.ICDialogFragment;

import java.util.Map;

/** A module whose page opens over the root page in a full-screen dialog. */
public abstract class FullscreenDialogModule extends Module {
    /**
     * Fragment-manager tag given to each dialog this class shows.
     */
    private static final String DIALOG_TAG = "FullscreenDialogModule";

    public FullscreenDialogModule(Type type, Class<? extends ModuleDetailFragment> fragmentClass, int descriptionId, int iconResourceId) {
        super(type, fragmentClass, descriptionId, iconResourceId);
    }

    /**
     * Called on each opening while the page is not added; showing a fragment instance that is
     * already added throws, so this should return a new one each time.
     */
    public abstract DialogFragment createDialogFragment();

    public String getPageTitle() {
        return toString();
    }

    @Override
    public void showModuleFragmentInRootActivity(RootActivity rootActivity, Map<String, Object> data) {
        if (getModulePageFragment().isAdded()) {
            // the page is already shown: it takes the new data
            if (data != null) {
                getModulePageFragment().processInfoForPage(data);
            }
            getModulePageFragment().onActivated();
            return;
        }
        DialogFragment dialogFragment = createDialogFragment();
        // mModule and mData are private fields of the nested class, set here before show so that
        // onViewCreated can find the page and its data.
        dialogFragment.mModule = this;
        dialogFragment.mData = data;
        dialogFragment.show(rootActivity.getFragmentManager(), DIALOG_TAG);
        getModulePageFragment().onActivated();
    }

    /** Holds the module's page in the view with id module_container of its layout. */
    public static class DialogFragment extends ICDialogFragment {
        private FullscreenDialogModule mModule;
        private Map<String, Object> mData;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            // A log-outable dialog ignores back presses and outside taps, so only its close
            // button, which also ends the session, dismisses it.
            if (isLogOutable()) {
                setCancelable(false);
            }
        }

        /**
         * Layout inflated by onCreateView; a replacement layout needs a module_container view for
         * the page and may have a module_dialog_close_button.
         */
        public int getResource() {
            return R.layout.fragment_fullscreen_module_dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(getResource(), container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            ModuleDetailFragment moduleFragment = getModuleFragment();
            // The page is placed only when the module is set, the layout has module_container and
            // the page is not already added; otherwise the dialog opens without it.
            if (moduleFragment != null && view.findViewById(R.id.module_container) != null && !moduleFragment.isAdded()) {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.module_container, moduleFragment)
                        .commitAllowingStateLoss();
                if (mData != null) {
                    moduleFragment.processInfoForPage(mData);
                }
            }
            View closeButton = view.findViewById(R.id.module_dialog_close_button);
            if (closeButton != null) {
                // Hidden when isClosable is false; the click listener is attached either way.
                closeButton.setVisibility(isClosable() ? View.VISIBLE : View.GONE);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCloseButtonClick();
                    }
                });
            }
        }

        public ModuleDetailFragment getModuleFragment() {
            return mModule == null ? null : mModule.getModulePageFragment();
        }

        protected boolean isClosable() {
            return true;
        }

        /** Returns true for a page that stays open until the user signs out; its close button ends the session. */
        protected boolean isLogOutable() {
            return false;
        }

        protected void onCloseButtonClick() {
            if (isLogOutable()) {
                UserSession.getInstance().close();
            }
            // Dismissing with state loss allowed keeps a click that arrives after the activity
            // saved its state from throwing.
            dismissAllowingStateLoss();
        }

        @Override
        public void onDestroyView() {
            ModuleDetailFragment moduleFragment = getModuleFragment();
            // Removing the page lets isAdded turn false once the removal runs, so the next
            // showModuleFragmentInRootActivity opens a new dialog instead of refreshing a page
            // that is gone.
            if (moduleFragment != null && moduleFragment.isAdded()) {
                getChildFragmentManager().beginTransaction().remove(moduleFragment).commitAllowingStateLoss();
            }
            super.onDestroyView();
        }
    }

    /** For a customer at the device: full screen without the system bars. */
    public static class ClosableCustomerFacingDialogFragment extends DialogFragment {
        @Override
        public void onStart() {
            super.onStart();
            // getDialog is null when the fragment shows no dialog, so the flags are set only when
            // a window exists.
            Window window = getDialog() == null ? null : getDialog().getWindow();
            if (window != null) {
                // Hides the status and navigation bars; sticky immersive mode lets a swipe show
                // them briefly and then hides them again.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    }

    /** Stays open until the user signs out; its button ends the session. */
    public static class LogOutableDialogFragment extends DialogFragment {
        @Override
        protected boolean isLogOutable() {
            return true;
        }
    }

    public static class LogOutableCustomerFacingDialogFragment extends ClosableCustomerFacingDialogFragment {
        @Override
        protected boolean isLogOutable() {
            return true;
        }
    }
}
