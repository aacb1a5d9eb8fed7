/*
 * Serializable copy of an advertisement's name, SKU and three slide image URLs, compared by value.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import com.velmeren.DB.Models.DBAdvertisements;

import java.io.Serializable;

public class AdInfo implements Serializable {
	private final String mName;
	private final String mSku;
	private final String mSlideImageUrl1;
	private final String mSlideImageUrl2;
	private final String mSlideImageUrl3;

	public AdInfo(DBAdvertisements ad) {
		mName = ad.name;
		mSku = ad.sku;
		mSlideImageUrl1 = ad.slideImageUrl1;
		mSlideImageUrl2 = ad.slideImageUrl2;
		mSlideImageUrl3 = ad.slideImageUrl3;
	}

	/**
	 * All five fields take part, with two nulls counting as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AdInfo)) {
			return false;
		}
		AdInfo other = (AdInfo) o;
		return equal(mName, other.mName) && equal(mSku, other.mSku)
				&& equal(mSlideImageUrl1, other.mSlideImageUrl1)
				&& equal(mSlideImageUrl2, other.mSlideImageUrl2)
				&& equal(mSlideImageUrl3, other.mSlideImageUrl3);
	}

	/**
	 * Only name and SKU feed the hash. This stays consistent with equals, because equal objects
	 * share those two fields.
	 */
	@Override
	public int hashCode() {
		return (mName == null ? 0 : mName.hashCode()) * 31 + (mSku == null ? 0 : mSku.hashCode());
	}

	private static boolean equal(String first, String second) {
		return first == null ? second == null : first.equals(second);
	}
}
