/*
 * Keeps a stack of child fragments and shows only the top one in its content area. A navigation
 * bar takes its title and buttons from the top fragment's navigation item. Push, pop and replace
 * change the stack at once and record the fragments they remove; showTopFragment then applies
 * everything in one child fragment transaction, removing those fragments, hiding covered ones and
 * showing or adding the top one. Only the top fragment's item has this fragment as its listener,
 * so only that item's changes refresh the bar.
 */
package com.velmeren.isskit.UI.Components.Navigation;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class NavigationFragment extends ICFragment implements NavigationItem.ItemEventListener {
    private final Stack<ICFragment> mFragments = new Stack<>();
    /**
     * Fragments taken off the stack that still have to be removed from the child fragment manager.
     * The next showTopFragment that runs with a view empties it.
     */
    private final List<ICFragment> mRemovedFragments = new ArrayList<>();

    private View mNavigationBar;
    private View mDivider;
    private TextView mTitleTextView;
    private ViewGroup mLeftButtonContainer;
    private ViewGroup mRightButtonContainer;

    /**
     * Setting this alone does not show the bar; the item's visibility and the top fragment's own
     * setting must also allow it.
     */
    private boolean mIsNavigationBarHidden;
    private boolean mIsDividerShown = true;

    public Stack<ICFragment> getFragments() {
        return mFragments;
    }

    public ICFragment getTopFragment() {
        // Returns null for an empty stack instead of throwing as peek would.
        return mFragments.isEmpty() ? null : mFragments.get(mFragments.size() - 1);
    }

    public View getNavigationBar() {
        return mNavigationBar;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation, container, false);
        mNavigationBar = view.findViewById(R.id.navigation_bar);
        mDivider = view.findViewById(R.id.navigation_divider);
        mTitleTextView = (TextView) view.findViewById(R.id.navigation_title);
        mLeftButtonContainer = (ViewGroup) view.findViewById(R.id.navigation_left_container);
        mRightButtonContainer = (ViewGroup) view.findViewById(R.id.navigation_right_container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Changes made before the view existed were kept only in the stack; this applies them now,
        // without animation.
        showTopFragment(false);
    }

    public void pushFragmentAnimated(ICFragment fragment, boolean animated) {
        ICFragment previousTop = getTopFragment();
        if (previousTop != null) {
            // The covered fragment's item stops notifying, so its changes do not refresh the bar
            // until it is on top again.
            previousTop.getNavigationItem().listener = null;
        }
        mFragments.add(fragment);
        fragment.setNavigationFragment(this);
        showTopFragment(animated);
    }

    public void popFragmentAnimated(boolean animated) {
        // The root fragment is never popped; with one fragment or none, this does nothing.
        if (mFragments.size() <= 1) {
            return;
        }
        removeFragment(mFragments.size() - 1);
        showTopFragment(animated);
    }

    public void popToRootFragmentAnimated(boolean animated) {
        if (mFragments.size() <= 1) {
            return;
        }
        while (mFragments.size() > 1) {
            removeFragment(mFragments.size() - 1);
        }
        showTopFragment(animated);
    }

    /**
     * Replaces the whole stack. A fragment present both before and after is recorded as removed,
     * but showTopFragment skips any recorded fragment that is still on the stack.
     */
    public void setFragmentsAnimated(List<ICFragment> fragments, boolean animated) {
        while (!mFragments.isEmpty()) {
            removeFragment(mFragments.size() - 1);
        }
        if (fragments != null) {
            for (ICFragment fragment : fragments) {
                mFragments.add(fragment);
                fragment.setNavigationFragment(this);
            }
        }
        showTopFragment(animated);
    }

    private void removeFragment(int index) {
        ICFragment fragment = mFragments.remove(index);
        mRemovedFragments.add(fragment);
        fragment.getNavigationItem().listener = null;
        fragment.setNavigationFragment(null);
    }

    public void setNavigationBarHiddenAnimated(boolean hidden, boolean animated) {
        // Takes effect at once if the view exists, and otherwise at the next update.
        mIsNavigationBarHidden = hidden;
        updateNavigationBar();
    }

    public void showDivider(boolean show) {
        mIsDividerShown = show;
        updateNavigationBar();
    }

    private void showTopFragment(boolean animated) {
        // Without a view, or while not added, no transaction is made; the stack changes and
        // recorded removals wait for the next call.
        if (getView() == null || !isAdded()) {
            return;
        }
        android.app.FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (animated) {
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        }
        // the fragments under the top stay added (hidden), as their pages keep working while covered
        for (ICFragment fragment : mRemovedFragments) {
            // Only fragments attached to this child manager can be removed; ones that were never
            // added are simply dropped from the list.
            if (fragment.getFragmentManager() == manager && !mFragments.contains(fragment)) {
                transaction.remove(fragment);
            }
        }
        mRemovedFragments.clear();
        ICFragment topFragment = getTopFragment();
        for (ICFragment fragment : mFragments) {
            // Covered fragments that were never added stay unadded; only the top one is added.
            if (fragment != topFragment && fragment.getFragmentManager() == manager) {
                transaction.hide(fragment);
            }
        }
        if (topFragment != null) {
            if (topFragment.getFragmentManager() == manager) {
                transaction.show(topFragment);
                if (!animated && topFragment.getView() != null) {
                    // a page faded out when it was covered keeps that alpha; shown without animation it is drawn whole
                    final View topView = topFragment.getView();
                    transaction.runOnCommit(() -> topView.setAlpha(1f));
                }
            } else {
                // A top fragment not yet in this manager is added into the content container.
                transaction.add(R.id.navigation_content, topFragment);
            }
        }
        // Commits while allowing state loss, so calls made after the state has been saved still
        // apply but may be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
        updateNavigationBar();
    }

    @Override
    public void onNavigationItemChanged(NavigationItem item) {
        ICFragment topFragment = getTopFragment();
        // Changes to any item other than the top fragment's are ignored.
        if (topFragment != null && topFragment.getNavigationItem() == item) {
            updateNavigationBar();
        }
    }

    private void placeButton(ViewGroup container, Button button, int paddingDimenRes) {
        // The slot is cleared first, so a null button leaves it empty.
        container.removeAllViews();
        if (button == null) {
            return;
        }
        // A view can have only one parent, so the button is detached from its current parent, such
        // as the slot it filled earlier, before it is added here.
        if (button.getParent() instanceof ViewGroup) {
            ((ViewGroup) button.getParent()).removeView(button);
        }
        int padding = getResources().getDimensionPixelSize(paddingDimenRes);
        container.setPadding(padding, 0, padding, 0);
        container.addView(button);
    }

    private void updateNavigationBar() {
        if (getView() == null) {
            return;
        }
        ICFragment topFragment = getTopFragment();
        NavigationItem item = topFragment == null ? null : topFragment.getNavigationItem();
        // The bar shows only if it is not hidden here, the top fragment has an item, the item is
        // visible and the top fragment allows it; the divider also needs mIsDividerShown.
        boolean visible = !mIsNavigationBarHidden && item != null && item.isVisible()
                && topFragment.isNavigationBarVisible();

        mNavigationBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        mDivider.setVisibility(visible && mIsDividerShown ? View.VISIBLE : View.GONE);
        // With an empty stack the bar is hidden, and its earlier title and buttons are left in
        // place.
        if (item == null) {
            return;
        }
        // Sets this fragment as the listener on every update, which also reattaches it to a
        // fragment that is back on top after a pop.
        item.listener = this;
        mTitleTextView.setText(item.getTitle());
        placeButton(mLeftButtonContainer, item.getLeftButton(), item.getLeftPaddingDimenRes());
        placeButton(mRightButtonContainer, item.getRightButton(), item.getRightPaddingDimenRes());
    }
}
