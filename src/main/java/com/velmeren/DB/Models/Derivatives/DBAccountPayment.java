/*
 * Represents a house-account payment in the shared payment table; it differs from its parent only
 * in the method name it reports.
 */
package com.velmeren.DB.Models.Derivatives;

import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

@Table(name = "DBPayment", id = "_id")
public class DBAccountPayment extends DBPayment {
    /**
     * The name comes from a localized string resource.
     */
    @Override
    public String getMethodName() {
        return LocalizationManager.getString(R.string.payment_method_GiftCard_HouseAccount);
    }
}
