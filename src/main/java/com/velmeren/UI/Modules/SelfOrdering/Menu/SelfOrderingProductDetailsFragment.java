package com.velmeren.UI.Modules.SelfOrdering.Menu;

import com.velmeren.R;

/**
 * A product's name, picture, quantity and total on a self ordering menu.
 */
public class SelfOrderingProductDetailsFragment extends BaseProductDetailsFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_so_product_details;
    }

    @Override
    protected void saveItemState() {
        showProductImage(mProductService);
    }
}
