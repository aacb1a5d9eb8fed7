/*
 * Lists the store's non-deleted products in a grid under the shared self ordering menu page,
 * narrowed by the search phrase. onCreateView adds the grid and loads once. Each search change
 * runs the query again and replaces the adapter. Each cell shows the name, image and price, and a
 * tap passes the product to the base's onProductServiceSelected.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Retail;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.BaseMenuItemsAdapter;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseMenuFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseProductDetailsFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.SelfOrderingProductDetailsFragment;

import java.util.List;

/**
 * The store's products for self ordering, narrowed by the search phrase.
 */
public class RetailMenuFragment extends BaseMenuFragment {
    private RecyclerView mProductsRecyclerView;
    /**
     * Null or empty means no filter; kept so a view built later loads with the last phrase.
     */
    private String mSearchPhrase;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        mProductsRecyclerView = new RecyclerView(inflater.getContext());
        // The column count is read from the SELF_ORDERING_MENU_COLUMNS setting, with the resource
        // value passed as its default.
        mProductsRecyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(),
                Settings.getInt("SELF_ORDERING_MENU_COLUMNS", getResources().getInteger(R.integer.self_ordering_default_columns))));
        // Height 0 with weight 1 fills the space the base page's views leave.
        rootView.addView(mProductsRecyclerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        loadProducts();

        return rootView;
    }

    @Override
    protected BaseProductDetailsFragment createProductDetailsFragment() {
        return new SelfOrderingProductDetailsFragment();
    }

    @Override
    protected void onSearchChanged(String searchPhrase) {
        mSearchPhrase = searchPhrase;
        loadProducts();
    }

    private void loadProducts() {
        // A search change can come before the view is built; the phrase is kept and the first
        // onCreateView loads with it.
        if (mProductsRecyclerView == null) {
            return;
        }

        From query = new Select().from(DBProductService.class).where("isDeleted = 0");
        if (!TextUtils.isEmpty(mSearchPhrase)) {
            // Trimmed and wrapped for a contains match on name or sku, so ' cola' gives '%cola%',
            // passed as bound arguments. A phrase of only spaces passes the emptiness check and
            // becomes '%%', which matches every non-null name or sku.
            String pattern = "%" + mSearchPhrase.trim() + "%";
            query = query.and("(name LIKE ? OR sku LIKE ?)", pattern, pattern);
        }
        // Sorted by name, ignoring case.
        List<DBProductService> products = query.orderBy("name COLLATE NOCASE").execute();

        // A new adapter on every load, so the grid is rebuilt in full from the new list.
        mProductsRecyclerView.setAdapter(new ProductsAdapter(getActivity(), products));
    }

    private class ProductsAdapter extends BaseMenuItemsAdapter<ProductsAdapter.ViewHolder, DBProductService> {

        ProductsAdapter(Context context, List<DBProductService> items) {
            super(context, items);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_so_product, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final DBProductService product = mItems.get(position);

            // Uses the e-commerce image unless it is null, then the product image; an empty string
            // is still used as it is.
            String imageUrl = product.ecommerceImageUrl != null ? product.ecommerceImageUrl : product.imageUrl;
            holder.bindTitleAndImage(product.name, imageUrl);
            holder.priceTextView.setText(Money.formatCurrency(product.price));

            // The listener is set on every bind, so a reused cell opens the product it shows now.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onProductServiceSelected(product);
                }
            });
        }

        class ViewHolder extends BaseMenuItemsAdapter.ViewHolder {
            final TextView priceTextView;

            ViewHolder(View itemView) {
                super(itemView);
                priceTextView = (TextView) itemView.findViewById(R.id.priceTextView);
            }
        }
    }
}
