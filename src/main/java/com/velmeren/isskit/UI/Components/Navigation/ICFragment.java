/*
 * Base fragment for screens inside a NavigationFragment. It keeps a weak link to that parent, with
 * hooks that run around each change, and it pairs observeBroadcasts(true) and
 * observeBroadcasts(false) with resume and pause. It also owns a lazily built NavigationItem, a
 * bar visibility flag and a listener slot. It offers keyboard hiding, recursive enabling of a view
 * tree, and a receiver base that moves broadcast handling onto the view's thread.
 */
package com.velmeren.isskit.UI.Components.Navigation;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class ICFragment extends Fragment {
    public interface EventListener {}

    protected void willMoveToParent(NavigationFragment parent) {}
    protected void didMoveToParent(NavigationFragment parent) {}

    private WeakReference<NavigationFragment> mWeakNavigationFragment;
    /**
     * willMoveToParent runs while getNavigationFragment still returns the old parent, and
     * didMoveToParent runs after the new one is stored; null clears the link. The weak reference
     * lets the parent be collected, so getNavigationFragment can later return null even after a
     * non-null set.
     */
    protected void setNavigationFragment(NavigationFragment navigationFragment) {
        willMoveToParent(navigationFragment);
        mWeakNavigationFragment = (navigationFragment != null) ? new WeakReference<>(navigationFragment) : null;
        didMoveToParent(navigationFragment);
    }

    public void hideKeyboard() {
        View currentView = getView();
        if (currentView == null) {
            return;
        }

        // Nothing happens before the view exists; the view's window token selects the window whose
        // soft keyboard is hidden, with flags 0.
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        }
    }

    @Override
    public void onDetach() {
        // Clear the framework's private child fragment manager field via reflection
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached whether or not the reflection succeeded, because the catch above only prints the
        // error.
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        setObservingBroadcasts(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        setObservingBroadcasts(false);
    }

    private boolean mIsObservingBroadcasts;

    /**
     * The guard gives observeBroadcasts strictly alternating true and false calls: the flag starts
     * false, so the first onResume registers, and a repeated resume or pause does nothing.
     */
    private void setObservingBroadcasts(boolean observe) {
        if (observe == mIsObservingBroadcasts) {
            return;
        }

        observeBroadcasts(observe);
        mIsObservingBroadcasts = observe;
    }

    protected void observeBroadcasts(boolean observe) { }

    private boolean mIsNavigationBarVisible = true;

    public boolean isNavigationBarVisible() {
        return mIsNavigationBarVisible;
    }

    public void setNavigationBarVisible(boolean visible) {
        mIsNavigationBarVisible = visible;
    }

    private NavigationItem mNavigationItem;

    /**
     * Created on the first request and reused afterwards, so settings made before the bar reads
     * the item are kept.
     */
    public NavigationItem getNavigationItem() {
        if (mNavigationItem == null) {
            mNavigationItem = new NavigationItem();
        }
        return mNavigationItem;
    }

    public NavigationFragment getNavigationFragment() {
        if (mWeakNavigationFragment == null) {
            return null;
        }

        return mWeakNavigationFragment.get();
    }

    private EventListener mListener;

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        try {
            mListener = listener;
        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString() + " must implement EventListener");
        }
    }

    /**
     * As an inner class it reads the enclosing fragment's view. A broadcast arriving with no view
     * is dropped; otherwise handleIntent is posted to the view and runs later on that view's
     * thread rather than inside onReceive.
     */
    public abstract class UiThreadBroadcastReceiver extends BroadcastReceiver {
        protected UiThreadBroadcastReceiver() {}

        public abstract void handleIntent(Context context, Intent intent);

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (getView() == null) {
                return;
            }

            getView().post(new Runnable() {
                @Override
                public void run() {
                    handleIntent(context, intent);
                }
            });
        }
    }

    protected void enableView(boolean enabled) {
        enableView(getView(), enabled);
    }

    /**
     * The view is set first and then each child of a ViewGroup recursively, so a whole subtree
     * gets the same state; a null view ends that branch.
     */
    protected void enableView(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
                enableView(viewGroup.getChildAt(idx), enabled);
            }
        }
    }
}
