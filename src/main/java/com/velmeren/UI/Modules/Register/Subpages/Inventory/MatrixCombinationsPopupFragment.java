/*
 * A popup listing the combinations of one matrix product for multi-selection. Product, employee,
 * customer and listener are set through the setters before it is shown, because onCreateView reads
 * them to load the combinations and fill the list. Done collects the checked rows and passes them,
 * with the employee and customer unchanged, to the listener. Both buttons dismiss the popup.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the matrix combinations (size, color...) of a matrix product to add to the order.
 */
public class MatrixCombinationsPopupFragment extends PopupFragment {
    public interface EventListener extends ICFragment.EventListener {
        void onMatrixCombinationsSelected(List<DBProductService.SearchItem> selectedCombinations, DBEmployee salesPerson, DBCustomer customer);
    }

    private DBProductService mProductService;
    private DBEmployee mEmployee;
    private DBCustomer mCustomer;
    private EventListener mListener;
    /**
     * Empty until loaded, so a popup without a product lists nothing and Done reports nothing.
     */
    private List<DBProductService.SearchItem> mCombinations = new ArrayList<>();

    public void setProductService(DBProductService productService) {
        mProductService = productService;
    }

    public void setEmployee(DBEmployee employee) {
        mEmployee = employee;
    }

    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_matrix_combinations, container, false);
        TextView titleTextView = view.findViewById(R.id.title_text_view);
        final ListView listView = view.findViewById(R.id.combinations_list_view);

        titleTextView.setText(mProductService != null ? mProductService.name : "");
        // Combinations are the products whose parentProductId equals this product's id; without an
        // id, no query runs.
        if (mProductService != null && mProductService.id != null) {
            mCombinations = DBProductService.searchProductsWithCombinations("parentProductId = ?", new String[] {String.valueOf(mProductService.id)});
        }

        List<String> titles = new ArrayList<>();
        for (DBProductService.SearchItem item : mCombinations) {
            // Each row shows the name, two spaces, then the formatted price.
            titles.add(String.format("%s  %s", item.name, Money.formatCurrency(item.price)));
        }
        // Checked state lives in the list view; the multiple-choice row layout shows a checkbox
        // for each title.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, titles));

        view.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<DBProductService.SearchItem> selected = new ArrayList<>();
                // Index i in mCombinations is row i in the list, since the titles were built in
                // the same order. For example, with rows 0 and 2 checked out of three, the first
                // and third combinations are sent.
                for (int i = 0; i < mCombinations.size(); i++) {
                    if (listView.isItemChecked(i)) {
                        selected.add(mCombinations.get(i));
                    }
                }
                // The listener hears nothing when no row is checked, but the popup still closes.
                if (mListener != null && !selected.isEmpty()) {
                    mListener.onMatrixCombinationsSelected(selected, mEmployee, mCustomer);
                }
                dismiss();
            }
        });
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
