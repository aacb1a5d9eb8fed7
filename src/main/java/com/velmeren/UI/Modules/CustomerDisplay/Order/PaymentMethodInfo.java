/*
 * Fixed-value copy of a payment method's id, description, icon resource and icon font, taken at
 * construction, so OrderInfo can carry it as a discounted payment method without holding the
 * PaymentMethod itself.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.UI.Shared.FontCache;

import java.io.Serializable;

public class PaymentMethodInfo implements Serializable {
	private final int mId;
	private final String mTitle;
	private final int mIcon;
	private final FontCache.TypeFaceName mIconFontName;

	public PaymentMethodInfo(PaymentMethod pm) {
		mId = pm.getId();
		mTitle = pm.getDescription();
		mIcon = pm.iconResourceId;
		mIconFontName = pm.getIconFontName();
	}

	public int getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getIcon() {
		return mIcon;
	}

	public FontCache.TypeFaceName getIconFontName() {
		return mIconFontName;
	}
}
