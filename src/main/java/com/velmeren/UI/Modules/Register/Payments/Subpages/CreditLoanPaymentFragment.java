/*
 * Allows a credit-loan payment only when a current loan program exists and the order has a valid
 * synced customer, and then applies the base non-zero amount check.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import com.velmeren.DB.Models.DBCreditLoanProgram;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;

public class CreditLoanPaymentFragment extends BaseProcessingPaymentFragment {
    @Override
    public boolean validate() {
        // The checks stop at the first failure and each one reports its own message; no hint is
        // set here, so the code field stays hidden and only that message shows.
        if (DBCreditLoanProgram.currentCreditLoanProgram() == null) {
            reportError(R.string.register_credit_loan_not_available);
            return false;
        }

        if (!DBCustomer.isValidSyncedCustomer(getOrder().getCustomer())) {
            reportError(R.string.register_payment_customer_required);
            return false;
        }

        return super.validate();
    }
}
