/*
 * Shows a customer's prepaid package items as a tappable list and hands the tapped one to the
 * listener. onCreateView queries the database for that customer's package items that are not
 * deleted and still have quantity left, and shows each as its SKU with the remaining quantity. A
 * tap notifies the listener and then dismisses the popup. setCustomer and setListener must be
 * called before the view is created; with no customer or no customer id the list stays empty.
 */
package com.velmeren.UI.Modules.Register.Subpages.Customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrderPackageItem;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the customer's prepaid packages with uses left; the one picked is redeemed on the order.
 */
public class CustomerPrepaidPackagesPopupFragment extends PopupFragment {
    public interface EventListener extends ICFragment.EventListener {
        void onPrepaidPackageItemSelected(DBOrderPackageItem packageItem);
    }

    private DBCustomer mCustomer;
    private EventListener mListener;
    /**
     * Kept in query order, so a tapped row position indexes it directly.
     */
    private List<DBOrderPackageItem> mPackageItems = new ArrayList<>();

    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_list, container, false);
        ListView listView = view.findViewById(R.id.listView);

        if (mCustomer != null && mCustomer.id != null) {
            // The query runs on the main thread each time the view is created.
            mPackageItems = new Select().from(DBOrderPackageItem.class)
                    .where("customerId = ?", mCustomer.id)
                    .and("isDeleted = 0")
                    .and("quantity > 0")
                    .execute();
        }

        List<String> titles = new ArrayList<>();
        for (DBOrderPackageItem item : mPackageItems) {
            // Each title is the SKU followed by the quantity in parentheses, as formatted by
            // Money.formatDecimal. Titles are built in the same order as mPackageItems.
            titles.add(String.format("%s (%s)", item.sku, Money.formatDecimal(item.quantity)));
        }

        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                if (mListener != null) {
                    mListener.onPrepaidPackageItemSelected(mPackageItems.get(position));
                }
                // Dismisses even when there is no listener, so a tap always closes the popup.
                dismiss();
            }
        });

        return view;
    }
}
