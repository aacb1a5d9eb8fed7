/*
 * Lists every discount that has progress tracking enabled, each with the total quantity bought of
 * the products it applies to. Purchases are counted for the customer and, for a customer without a
 * parent, its sub contacts. loadRows runs one aggregate SQL query per discount, so the cost grows
 * with the number of tracked discounts.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.Helpers.Money;
import com.velmeren.R;

import java.util.ArrayList;
import java.util.List;

public class CustomerDiscountsProgressFragment extends CustomerRowsSubPageFragment {
    @Override
    protected int getEmptyViewTextId() {
        return R.string.customer_discounts_progress_empty;
    }

    // Each progress-tracked discount with the quantity the customer bought of the products it applies to.
    @Override
    protected List<String> loadRows(DBCustomer customer) {
        List<String> ids = familyMobileIds(customer);
        List<String> rows = new ArrayList<>();
        for (DBDiscount discount : DBDiscount.getDiscountsWithProgressTrackingEnabled()) {
            List<String> args = new ArrayList<>();
            // The discount id is bound first because its ? comes before the IN list in the SQL;
            // the family ids follow in placeholder order.
            args.add(String.valueOf(discount.id));
            args.addAll(ids);
            // The join matches an order by server id or by mobile id, so items linked only through
            // orderMobileId still count; deleted items and orders are excluded.
            List<String[]> result = query("SELECT TOTAL(DBOrderItem.quantity) FROM DBOrderItem"
                    + " INNER JOIN DBOrder ON (DBOrder.id == DBOrderItem.orderId OR DBOrder.mobileId == DBOrderItem.orderMobileId)"
                    + " WHERE DBOrderItem.isDeleted = 0 AND DBOrder.isDeleted = 0"
                    + " AND DBOrderItem.productId IN (SELECT productId FROM DBDiscountAppliedToProductService"
                    + " WHERE isDeleted = 0 AND discountId = ?)"
                    + " AND DBOrder.customerMobileId IN (" + placeholders(ids.size()) + ")", args, 1);
            // SQLite TOTAL gives 0.0 when no rows match, and the null and empty checks fall back
            // to 0 as well; items of 3 and 2.5 give 5.5.
            double bought = result.isEmpty() || result.get(0)[0] == null ? 0 : Double.parseDouble(result.get(0)[0]);
            rows.add(String.format("%s  %s", discount.discountName, Money.formatDecimal(bought)));
        }
        return rows;
    }
}
