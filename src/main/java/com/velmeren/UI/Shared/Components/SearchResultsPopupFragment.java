/*
 * Dialog popup that lists search results next to an anchor point and reports the user's pick. The
 * caller sets the items, the anchor and the listener before showing it. onCreateView hosts a
 * navigation fragment and pushes an ItemSearchResultsFragment holding the items, and onStart sizes
 * and dims the window. A selection is forwarded to the listener and closes the dialog, and every
 * dismissal then calls onDialogDismissed.
 */
package com.velmeren.UI.Shared.Components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.SearchResultItem;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.ItemSearchResultsFragment;
import com.velmeren.isskit.Helpers.GraphicsHelper;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsPopupFragment extends PopupFragment {

    /**
     * Sizes in dp, converted to pixels with the screen density in onStart: each row is budgeted
     * 100 dp, and the height is capped at 400 dp.
     */
    private static final int ITEM_HEIGHT = 100;
    private static final int DIALOG_WIDTH_DISPLAY = 350;
    private static final int DIALOG_HEIGHT_DISPLAY = 400;

    /**
     * Screen x and y of the anchor view; null leaves the dialog at its default position.
     */
    private int[] anchorLocation;
    private EventListener mListener;

    private NavigationFragment mNavigationFragment = new NavigationFragment();
    private ItemSearchResultsFragment mItemsFragment = new ItemSearchResultsFragment();

    private boolean mWatchingForEvents = false;

    /**
     * Starts as an empty list so onStart can size the dialog even if no items were set.
     */
    private List<? extends SearchResultItem> mItems = new ArrayList<>();

    public void setSearchResultItems(List<? extends SearchResultItem> searchResultItems) {
        mItems = searchResultItems;
    }

    public void setAnchorLocation(int[] anchorLocation) {
        this.anchorLocation = anchorLocation;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public interface EventListener {
        void onProductServiceSelected(DBProductService productService);
        void onDialogDismissed();
    }

    /**
     * Pins the window's top-left corner to the anchor, shifted 16 dp to its left and 3 dp below
     * its top edge.
     */
    private void setDialogPosition() {
        if (anchorLocation == null) {
            return;
        }

        int x = anchorLocation[0];
        int y = anchorLocation[1];
        Window window = getDialog().getWindow();
        if(window == null) {
            return;
        }

        window.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.x = x - GraphicsHelper.dpToPx(getActivity(), 16);
        layoutParams.y = y + GraphicsHelper.dpToPx(getActivity(), 3);
        window.setAttributes(layoutParams);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        final Window window = dialog.getWindow();
        if (window != null) {
            // Title removal is requested while the dialog is created, before any content is set,
            // which requestFeature needs.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        float screenDensity = ICDevice.getScreenDensity();
        int widthItem = (int)(DIALOG_WIDTH_DISPLAY * screenDensity);
        // Height is max(3, item count) rows capped at 400 dp, plus 5 dp. For example 2 items give
        // 305 dp and 10 items give 405 dp, each times the density.
        int heightItem = (int)((Math.min(Math.max(3, mItems.size()) * ITEM_HEIGHT, DIALOG_HEIGHT_DISPLAY) + 5) * screenDensity);

        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Dims the screen behind the popup by 30%.
            attributes.dimAmount = 0.3f;
            attributes.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

            window.setLayout(widthItem, heightItem);
            window.setAttributes(attributes);
        }

        setListeningToEvents(true);
    }

    @Override
    public void onStop() {
        super.onStop();

        setListeningToEvents(false);
    }

    private void setListeningToEvents(boolean listeningToEvents) {
        if (mWatchingForEvents == listeningToEvents) {
            return;
        }

        mWatchingForEvents = listeningToEvents;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_search_results, container, false);

        // The navigation fragment fills the layout's container with its bar hidden and no
        // animation; the results page is pushed onto it 100 ms later rather than within this call.
        getChildFragmentManager().beginTransaction().replace(R.id.navigation_container, mNavigationFragment).commit();

        mItemsFragment.setSearchResultItems(mItems);
        mItemsFragment.setListener(new ItemSearchResultsFragment.EventListener() {
            @Override
            public void onProductServiceSelected(DBProductService productService) {
                // Selections are forwarded only when a listener is set, and only then is the popup
                // dismissed.
                if (mListener != null) {
                    mListener.onProductServiceSelected(productService);
                    dismiss();
                }
            }
        });

        mNavigationFragment.setNavigationBarHiddenAnimated(true, false);

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mNavigationFragment.pushFragmentAnimated(mItemsFragment, false);
            }
        }, 100);

        // Uses the anchorLocation set before showing; without it the window keeps its default
        // position.
        setDialogPosition();

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Fires on every dismissal, including the one after a selection, so the caller can reset
        // its state.
        if (mListener != null) {
            mListener.onDialogDismissed();
        }
    }
}
