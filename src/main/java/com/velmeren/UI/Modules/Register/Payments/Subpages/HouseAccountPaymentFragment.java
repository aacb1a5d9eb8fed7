/*
 * Pays from a customer's house account through the web payment flow it inherits. The order's
 * customer must be valid, the customer's cell phone serves as the account, and the PIN typed into
 * the code field goes into the request.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WebPaymentTask;

import java.util.Map;

/**
 * Pays from the customer's house account: the account is the customer's cell phone, the code
 * entered is the account's PIN.
 */
public class HouseAccountPaymentFragment extends GiftCardBasedPaymentFragment {
    @Override
    public void processPayment() {
        DBCustomer customer = getOrder().getCustomer();
        if (!DBCustomer.isValidCustomer(customer)) {
            reportError(R.string.register_payment_customer_required);
            return;
        }

        WebPaymentTask.WebPaymentType type = getGiftCardWebPaymentType();
        // If there is no web payment type, nothing happens and no error is reported.
        if (type != null) {
            performWebPayment(type, customer.cellPhone);
        }
    }

    @Override
    protected void mapAdditionalParametersForRequest(Map<String, Object> map) {
        // These keys are put after the parent's entries, so they replace any "pin" or
        // "isHouseAccount" value the parent may have set.
        super.mapAdditionalParametersForRequest(map);
        map.put("pin", getPureCode());
        map.put("isHouseAccount", true);
    }

    @Override
    protected int getHintForCodeField() {
        return R.string.register_house_account_pin_hint;
    }

    @Override
    protected String getIconForCodeField() {
        return "ic_account_box";
    }
}
