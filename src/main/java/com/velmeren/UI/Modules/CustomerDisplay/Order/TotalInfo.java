/*
 * Serializable title and formatted value of one order total. The title is fixed at construction,
 * while setValue may overwrite the value text.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import com.velmeren.DB.Models.DBOrder;

import java.io.Serializable;

public class TotalInfo implements Serializable {
	private final String mTitle;
	private String mValue;

	public TotalInfo(DBOrder.OrderTotal total) {
		mTitle = total.getTitle();
		mValue = total.getFormattedValue();
	}

	public String getTitle() {
		return mTitle;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}
}
