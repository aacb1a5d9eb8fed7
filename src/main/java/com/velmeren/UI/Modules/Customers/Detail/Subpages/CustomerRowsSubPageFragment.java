/*
 * Base for customer tabs that show plain text rows in a ListView. Subclasses supply loadRows.
 * invalidateView calls it and installs a new adapter when the customer is set and when the view is
 * created, and subclasses call it again from their broadcast receivers. The static helpers build
 * family id lists and placeholder strings, and run raw SQL on the ActiveAndroid database with
 * every column read as a string.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;

import java.util.ArrayList;
import java.util.List;

abstract class CustomerRowsSubPageFragment extends CustomerSubPageFragment {
    private ListView mListView;

    protected abstract int getEmptyViewTextId();

    protected abstract List<String> loadRows(DBCustomer customer);

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);
        // Safe before the view exists because invalidateView returns early; onViewCreated loads
        // the rows later.
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_data_list_base, container, false);
        mListView = view.findViewById(R.id.list_view);
        TextView emptyTextView = view.findViewById(R.id.empty_text_view);
        emptyTextView.setText(getEmptyViewTextId());
        mListView.setEmptyView(emptyTextView);
        // These tabs show no sync progress, so the shared layout's progress bar is hidden.
        view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    protected void invalidateView() {
        if (getView() == null) {
            return;
        }

        DBCustomer customer = getCustomer();
        // With no customer the adapter gets an empty list and the empty text shows. A new adapter
        // replaces the old one on every call.
        List<String> rows = customer == null ? new ArrayList<String>() : loadRows(customer);
        mListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }

    // The customer and, for a top-level customer, its sub contacts.
    protected static List<String> familyMobileIds(DBCustomer customer) {
        List<String> ids = new ArrayList<>();
        // The customer's own id is always first; children are added only when it has no parent,
        // the same rule used by CustomerDataListBaseFragment.
        ids.add(String.valueOf(customer.mobileId));
        if (!customer.hasParent()) {
            for (DBCustomer child : customer.getChildren()) {
                ids.add(String.valueOf(child.mobileId));
            }
        }
        return ids;
    }

    /**
     * Builds comma-separated marks: 3 gives "?,?,?" and 0 gives "".
     */
    protected static String placeholders(int count) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < count; i++) {
            result.append(i == 0 ? "?" : ",?");
        }
        return result.toString();
    }

    /**
     * Binds args in list order and reads the first columns columns of each row as strings; an SQL
     * NULL comes back as a null entry. The cursor is closed in finally even if reading throws.
     */
    protected static List<String[]> query(String sql, List<String> args, int columns) {
        List<String[]> rows = new ArrayList<>();
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                String[] row = new String[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = cursor.getString(i);
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
