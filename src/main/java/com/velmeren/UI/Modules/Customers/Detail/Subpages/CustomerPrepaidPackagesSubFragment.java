/*
 * Lists prepaid package items owned by the customer, or by the parent for a sub contact, sorted by
 * expiration date. Matching ids come from a raw query, and then each item is loaded as a model to
 * build its row. A row shows the product name, falling back to the sku, then the quantity and
 * expiration date. Rows are rebuilt when package item data changes.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrderPackageItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

public class CustomerPrepaidPackagesSubFragment extends CustomerRowsSubPageFragment {
    @Override
    protected int getEmptyViewTextId() {
        return R.string.customer_prepaid_packages_empty;
    }

    @Override
    protected List<String> loadRows(DBCustomer customer) {
        // Packages are matched on customerId using the server id of the customer that
        // getParentOrSelf returns.
        DBCustomer owner = customer.getParentOrSelf();
        List<String> rows = new ArrayList<>();
        // Without a server id nothing can match customerId, so an empty list is returned and the
        // empty text shows.
        if (owner.id == null) {
            return rows;
        }

        List<String> args = new ArrayList<>();
        args.add(String.valueOf(owner.id));
        for (String[] row : query("SELECT _id FROM DBOrderPackageItem WHERE isDeleted = 0 AND customerId = ?"
                + " ORDER BY expirationDate", args, 1)) {
            // Each id from the query is loaded by its local _id; one that loads as null is
            // skipped.
            DBOrderPackageItem item = DBOrderPackageItem.load(DBOrderPackageItem.class, Long.parseLong(row[0]));
            if (item == null) {
                continue;
            }
            DBProductService product = item.productId == null ? null : SyncableEntity.findById(DBProductService.class, item.productId);
            // Name falls back from the product name to the sku and then to an empty string.
            String name = product != null ? product.name : (item.sku == null ? "" : item.sku);
            String expiration = item.expirationDate == null ? "" : LocalizationManager.formatDate(item.expirationDate, 524292);
            // Fields are separated by two spaces, with "x" placed before the quantity and a
            // missing expiration left blank.
            rows.add(String.format("%s  x%s  %s", name, Money.formatDecimal(item.quantity), expiration));
        }
        return rows;
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        BroadcastManager.observeBroadcast(observe,
                SyncableEntity.getDataDidChangeEventName(DBOrderPackageItem.class), mDataDidChangeReceiver);
    }

    private final BroadcastReceiver mDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };
}
