/*
 * Serializable row for one order item, with every value converted to display text at construction.
 * Price and total become currency, quantity becomes a decimal, and the description is chosen by
 * the given receipt settings. Later changes to the item are not reflected.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.Money;

import java.io.Serializable;

public class ItemInfo implements Serializable {
	private final String mProductName;
	private final String mProductPrice;
	private final String mQuantity;
	private final String mTotal;
	private final String mDescription;

	public ItemInfo(DBOrderItem item, ReceiptSettings settings) {
		mProductName = item.getDisplayName();
		mProductPrice = Money.formatCurrency(item.price);
		mQuantity = Money.formatDecimal(item.quantity);
		mTotal = Money.formatCurrency(item.getVisibleTotal());
		mDescription = item.getOrderItemDescriptionForReceiptSettings(settings);
	}

	public String getProductName() {
		return mProductName;
	}

	public String getProductPrice() {
		return mProductPrice;
	}

	public String getQuantity() {
		return mQuantity;
	}

	public String getTotal() {
		return mTotal;
	}

	public String getDescription() {
		return mDescription;
	}
}
