/*
 * Adds one check in front of the base validation: when the order has no valid synced customer, an
 * error is reported and validation fails before the base rules run.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;

public class StoreCreditPaymentFragment extends BaseProcessingPaymentFragment {
    @Override
    public boolean validate() {
        if (!DBCustomer.isValidSyncedCustomer(getOrder().getCustomer())) {
            reportError(R.string.register_payment_customer_required);
            return false;
        }

        return super.validate();
    }
}
