/*
 * A popup that embeds an ItemSearchResultsFragment as a child to list the matched products under a
 * message. A pick in that list is forwarded to this popup's listener and then dismisses the popup.
 * The message and items must be set before the view is created.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shown when a scanned code matches several products: the one picked is reported.
 */
public class MultipleMatchesFoundPopupFragment extends PopupFragment {
    public interface EventListener {
        void onProductServiceSelected(DBProductService productService);
    }

    /**
     * One results fragment per popup, added to the results container as a child fragment.
     */
    private final ItemSearchResultsFragment mResultsFragment = new ItemSearchResultsFragment();
    private String mMessage;
    private List<DBProductService.SearchItem> mItems = new ArrayList<>();
    private EventListener mListener;

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setItems(List<DBProductService.SearchItem> items) {
        // There is no null check here; ItemSearchResultsFragment swaps a null list for an empty
        // one.
        mItems = items;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_multiple_matches_found, container, false);
        TextView messageTextView = view.findViewById(R.id.message_text_view);
        // The message is inserted into a formatted string resource rather than shown as it is.
        messageTextView.setText(getString(R.string.register_multiple_matches_found_format, mMessage));

        mResultsFragment.setSearchResultItems(mItems);
        mResultsFragment.setListener(new ItemSearchResultsFragment.EventListener() {
            @Override
            public void onProductServiceSelected(DBProductService productService) {
                // The popup closes after a pick even when no listener is attached.
                if (mListener != null) {
                    mListener.onProductServiceSelected(productService);
                }
                dismiss();
            }
        });
        getChildFragmentManager().beginTransaction().replace(R.id.results_container, mResultsFragment).commit();

        return view;
    }
}
