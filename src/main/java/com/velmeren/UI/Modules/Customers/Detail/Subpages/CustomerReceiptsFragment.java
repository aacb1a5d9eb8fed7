/*
 * Lists orders placed by the customer and, for a customer without a parent, its sub contacts,
 * newest first. Each row shows the creation date, order reference and formatted total.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomerReceiptsFragment extends CustomerRowsSubPageFragment {
    @Override
    protected int getEmptyViewTextId() {
        return R.string.customer_receipts_empty;
    }

    @Override
    protected List<String> loadRows(DBCustomer customer) {
        List<String> ids = familyMobileIds(customer);
        // Ids always hold at least the customer's own, so the IN list is never empty; the
        // placeholder count follows ids.size so binding matches.
        List<String[]> orders = query("SELECT _id FROM DBOrder WHERE isDeleted = 0 AND customerMobileId IN ("
                + placeholders(ids.size()) + ") ORDER BY createdOn DESC", ids, 1);

        List<String> rows = new ArrayList<>();
        for (String[] row : orders) {
            DBOrder order = DBOrder.load(DBOrder.class, Long.parseLong(row[0]));
            if (order == null) {
                continue;
            }
            // createdOn is turned into a java.util.Date through getTime before formatting; a null
            // date gives a blank field.
            String date = order.createdOn == null ? "" : LocalizationManager.formatDate(new Date(order.createdOn.getTime()), 524292);
            // A null reference shows as blank rather than the text "null".
            String reference = order.getOrderReference() == null ? "" : order.getOrderReference();
            rows.add(String.format("%s  %s  %s", date, reference, Money.formatCurrency(order.total)));
        }
        return rows;
    }
}
