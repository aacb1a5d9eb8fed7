/*
 * Redeems reward points looked up by the order's cell phone number, and checkBalance runs whenever
 * the view is created. A valid reward already stored on the order is used directly, and a missing
 * phone number ends with the nothing-to-redeem message. Otherwise an amount request is sent by
 * phone, and its available amount readies the payment. Payments go out as the SynergyRewardPoints
 * web payment type.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Synergy.SynergyOperationTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

public class SynergyPaymentFragment extends BuiltInCustomerBonusesPaymentFragment {

    /**
     * A phone entered for this order takes precedence. The customer's own cellPhone is used only
     * for a valid customer, and null means there is no phone at all.
     */
    private String getCellPhone() {
        DBOrder order = getOrder();
        DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
        if (customerInfo != null && !TextUtils.isEmpty(customerInfo.cellPhone)) {
            return customerInfo.cellPhone;
        }

        DBCustomer customer = order.getCustomer();
        return DBCustomer.isValidCustomer(customer) ? customer.cellPhone : null;
    }

    @Override
    public void checkBalance() {
        DBOrder.OrderCustomerInfo customerInfo = getOrder().getCustomerInfo();
        if (customerInfo != null && customerInfo.hasValidReward()) {
            goToReadyToPayState(customerInfo.rewardAmount);
            return;
        }

        if (TextUtils.isEmpty(getCellPhone())) {
            reportError(getNotEnoughBonusesErrorMessage());
            return;
        }

        // Wait holds until the request calls back with either the available amount or an error.
        setState(State.Wait);
        createCheckBalanceTask(getOrder().getCustomer(), new Callback<CustomerInfo.LoyaltyInfo>() {
            @Override
            public void onSuccess(CustomerInfo.LoyaltyInfo loyaltyInfo) {
                goToReadyToPayState(loyaltyInfo.availableAmount);
            }

            @Override
            public void onError(Exception e) {
                reportError(e.getMessage());
            }
        }).execute();
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        checkBalance();
    }

    @Override
    protected AuthenticatedJsonTask createCheckBalanceTask(DBCustomer customer, Callback<CustomerInfo.LoyaltyInfo> callback) {
        // The customer argument is not used; the request goes by phone only.
        return SynergyOperationTask.createAmountRequest(getCellPhone(), callback);
    }

    @Override
    protected WebPaymentTask.WebPaymentType getWebPaymentType() {
        return WebPaymentTask.WebPaymentType.SynergyRewardPoints;
    }

    @Override
    protected int getNotEnoughBonusesErrorMessage() {
        return R.string.reward_points_nothing_to_redeem;
    }
}
