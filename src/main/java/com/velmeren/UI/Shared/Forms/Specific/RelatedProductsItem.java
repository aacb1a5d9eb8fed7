/*
 * Lets the user pick quantities of the products related to a meal product. setProductService runs
 * one SQL query for the related products and loads them with quantity zero into mRelatedProducts,
 * the single list that the rows, quantities and value all share. The plus and minus buttons change
 * quantities in place through changeQuantity, and setValue copies quantities in from outside. Both
 * publish the items with a quantity above zero as the value and notify listeners, and
 * invalidateView rebuilds every row from the list.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The sides of a meal: one row per product related to the meal product, each with a quantity
 * changed by minus and plus; the value is the related products with a quantity above zero. The
 * total quantity stays within the meal's allowed item count.
 */
public class RelatedProductsItem extends TitleValueFormItem<List<DBMenuProduct.RelatedProductItem>> {
    /**
     * Joins related products to their menu products and product records for one product id,
     * leaving out deleted rows. GROUP BY keeps one row per related product when several menu
     * products share it, ordered by its smallest display order and then by name, ignoring case.
     */
    private static final String RELATED_PRODUCTS_QUERY =
            "SELECT RP.productId AS productId, P.name AS name, P.price AS price FROM DBMenuRelatedProduct RP"
                    + " INNER JOIN DBMenuProduct MP ON MP.id = RP.menuProductId"
                    + " INNER JOIN DBProductService P ON P.id = RP.productId"
                    + " WHERE MP.productId = ? AND RP.isDeleted = 0 AND MP.isDeleted = 0 AND P.isDeleted = 0"
                    + " GROUP BY RP.productId ORDER BY MIN(RP.displayOrder), P.name COLLATE NOCASE";

    private ViewGroup mRowsContainer;
    private DBProductService mProductService;
    /**
     * The items published as the value are these same objects, so their quantities change in
     * place.
     */
    private final List<DBMenuProduct.RelatedProductItem> mRelatedProducts = new ArrayList<>();

    public RelatedProductsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_related_products;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);
        mRowsContainer = (ViewGroup) findViewById(R.id.related_products_container);
    }

    public void setProductService(DBProductService productService) {
        mProductService = productService;
        mRelatedProducts.clear();
        // Without a product or a product id, the list stays empty.
        if (productService != null && productService.id != null) {
            Cursor cursor = ActiveAndroid.getDatabase().rawQuery(RELATED_PRODUCTS_QUERY,
                    new String[]{String.valueOf(productService.id)});
            try {
                while (cursor.moveToNext()) {
                    DBMenuProduct.RelatedProductItem item = new DBMenuProduct.RelatedProductItem();
                    item.productId = cursor.getInt(cursor.getColumnIndexOrThrow("productId"));
                    item.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    int priceIndex = cursor.getColumnIndexOrThrow("price");
                    // A missing price stays null, and the row then shows the plain name.
                    item.price = cursor.isNull(priceIndex) ? null : cursor.getDouble(priceIndex);
                    item.quantity = 0;
                    mRelatedProducts.add(item);
                }
            } finally {
                // Closed in finally so the cursor is released even when a column lookup throws.
                cursor.close();
            }
        }
        // Starts with nothing selected and doesn't notify listeners.
        setValue(new ArrayList<DBMenuProduct.RelatedProductItem>(), false, true, false);
    }

    public List<DBMenuProduct.RelatedProductItem> getRelatedProducts() {
        // Returns the live list, not a copy.
        return mRelatedProducts;
    }

    /**
     * The quantity of each related product is taken from the given items (zero for the others).
     */
    @Override
    public void setValue(List<DBMenuProduct.RelatedProductItem> value) {
        for (DBMenuProduct.RelatedProductItem related : mRelatedProducts) {
            DBMenuProduct.RelatedProductItem match = null;
            if (value != null) {
                for (DBMenuProduct.RelatedProductItem item : value) {
                    // There is no break, so if the same product appears twice in the given items,
                    // the last one wins; items for products not in the list are ignored.
                    if (related.productId.equals(item.productId)) match = item;
                }
            }
            related.quantity = match == null ? 0 : match.quantity;
        }
        // Publishes the related products with a quantity above zero and notifies listeners.
        super.setValue(selectedProducts(), false, true, true);
    }

    private List<DBMenuProduct.RelatedProductItem> selectedProducts() {
        List<DBMenuProduct.RelatedProductItem> selected = new ArrayList<>();
        for (DBMenuProduct.RelatedProductItem item : mRelatedProducts) {
            if (item.quantity > 0) selected.add(item);
        }
        return selected;
    }

    private double totalQuantity() {
        double total = 0;
        for (DBMenuProduct.RelatedProductItem item : mRelatedProducts) {
            total += item.quantity;
        }
        return total;
    }

    private void changeQuantity(DBMenuProduct.RelatedProductItem item, int delta) {
        if (!isInEditableState()) return;
        Integer allowed = mProductService == null ? null : mProductService.maximumItemAllowed;
        // A null or non-positive maximum means no limit. Otherwise plus is refused once the total
        // reaches the maximum; for example, with a maximum of 2 and quantities 1 and 1, another
        // plus does nothing.
        if (delta > 0 && allowed != null && allowed > 0 && totalQuantity() >= allowed) return;
        // Minus on a zero quantity does nothing.
        if (item.quantity + delta < 0) return;

        item.quantity += delta;
        // The value is republished after every step, notifying listeners each time.
        super.setValue(selectedProducts(), false, true, true);
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();
        if (mRowsContainer == null) return;

        // Every row is inflated again on each refresh, with its buttons bound to the item it
        // shows.
        mRowsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final DBMenuProduct.RelatedProductItem item : mRelatedProducts) {
            // A null or zero price shows the name alone; otherwise the formatted price follows in
            // parentheses.
            View row = inflater.inflate(R.layout.item_related_product, mRowsContainer, false);
            ((TextView) row.findViewById(R.id.related_product_name)).setText(item.price == null || item.price == 0
                    ? item.name
                    : String.format("%s (%s)", item.name, Money.formatCurrency(item.price)));
            ((TextView) row.findViewById(R.id.related_product_quantity)).setText(Money.formatDecimal(item.quantity));
            row.findViewById(R.id.related_product_minus).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeQuantity(item, -1);
                }
            });
            row.findViewById(R.id.related_product_plus).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeQuantity(item, 1);
                }
            });
            mRowsContainer.addView(row);
        }
    }
}
