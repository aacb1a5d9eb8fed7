/*
 * Serializable snapshot of a discount order item, keeping its display name and visible total as
 * read at construction.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import com.velmeren.DB.Models.DBOrderItem;

import java.io.Serializable;

public class DiscountInfo implements Serializable {
	private final String mName;
	private final double mAmount;

	public DiscountInfo(DBOrderItem discountItem) {
		mName = discountItem.getDisplayName();
		mAmount = discountItem.getVisibleTotal();
	}

	public String getName() {
		return mName;
	}

	public double getAmount() {
		return mAmount;
	}
}
