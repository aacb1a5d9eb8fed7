/*
 * Serializable view of a related product, keyed by its productId2 value. The title stays null
 * until setProductTitle supplies it.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import com.velmeren.DB.Models.DBRelatedProduct;
import com.velmeren.Helpers.Money;

import java.io.Serializable;

public class RelatedProductInfo implements Serializable {
	private final int mProductId;
	private final String mImageUrl;
	private final String mProductPrice;
	private String mProductTitle;

	public RelatedProductInfo(DBRelatedProduct relatedProduct) {
		mProductId = relatedProduct.productId2;
		mImageUrl = relatedProduct.imageUrl;
		mProductPrice = Money.formatCurrency(relatedProduct.price);
	}

	public int getProductId() {
		return mProductId;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public String getProductPrice() {
		return mProductPrice;
	}

	public String getProductTitle() {
		return mProductTitle;
	}

	public void setProductTitle(String productTitle) {
		mProductTitle = productTitle;
	}

	/**
	 * Identity is the product id alone, so two entries for the same product with a different price
	 * or title are equal and collapse into one in sets.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof RelatedProductInfo && ((RelatedProductInfo) o).mProductId == mProductId;
	}

	@Override
	public int hashCode() {
		return mProductId;
	}
}
