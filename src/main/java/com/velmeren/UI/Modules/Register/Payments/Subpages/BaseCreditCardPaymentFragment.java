package com.velmeren.UI.Modules.Register.Payments.Subpages;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;

/**
 * The base class for all our "credit card" payment fragment.
 * When a payment is finished, it extracts a credit card token from the payment's transaction data
 * (unless a token is already set) and applies it to the current order.
 */
public abstract class BaseCreditCardPaymentFragment extends PaymentMethodPageFragment {
    private DBCreditCardToken mCreditCardToken;

    protected DBCreditCardToken getCreditCardToken() {
        return mCreditCardToken;
    }

    protected void setCreditCardToken(DBCreditCardToken token) {
        mCreditCardToken = token;
        if (mCreditCardToken != null) {
            getOrder().applyCreditCardToken(mCreditCardToken);
        }
    }

    protected void finalizePayment(DBPayment payment) {
        saveCreditCardToken(payment.externalTransactionData);
        notifyListenerOfFinishedPayment(payment);
    }

    protected void saveCreditCardToken(String transactionData) {
        if (getCreditCardToken() != null) {
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return;
        }
        setCreditCardToken(DBCreditCardToken.extract(getOrder(), company.getMerchantType(), transactionData));
    }
}
