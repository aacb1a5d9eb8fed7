/*
 * Decides whether the house-account option, entered through HouseAccountPaymentFragment, can be
 * offered for an order. It combines the base class's availability with checks on the customer, the
 * company and any unpaid debt on the order being returned.
 */
package com.velmeren.Configuration.PaymentMethods;

import android.text.TextUtils;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.Subpages.HouseAccountPaymentFragment;

public class AccountPaymentMethod extends PaymentMethod {

    public AccountPaymentMethod() {
        super(9, Type.GiftCard, HouseAccountPaymentFragment.class, R.string.payment_method_GiftCard_HouseAccount, R.string.ic_account_box, true);
    }

    @Override
    public boolean isAvailable(DBOrder order) {
        DBCustomer customer = order.getCustomer();
        DBCompany company = DBCompany.currentCompany();
        // The || chain short-circuits, so cellPhone and pinCode are read only after
        // isValidCustomer passes. TextUtils.isEmpty treats null and zero-length alike, so both
        // fields need real content.
        if (!DBCustomer.isValidCustomer(customer) || TextUtils.isEmpty(customer.cellPhone) || TextUtils.isEmpty(customer.pinCode) || company == null) {
            return false;
        }

        boolean available = super.isAvailable(order);
        DBOrder orderToReturn = order.getReturnedOrder();
        // A return against an order whose debt is not covered disables the option when the company
        // auto-balances pay-later transactions.
        if (orderToReturn != null && !orderToReturn.isDebtCovered()) {
            available &= !company.autoBalancePayLaterTransactions;
        }
        return available && company.houseAccountEnabled;
    }
}
