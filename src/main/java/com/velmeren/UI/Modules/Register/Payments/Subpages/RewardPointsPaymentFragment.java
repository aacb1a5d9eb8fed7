/*
 * Reward-points version of the built-in customer bonus payment screen. On view creation it picks
 * an amount: the order customer's valid reward amount, or the requested payment amount for a
 * refund. With an amount it validates it and starts the bonus payment right away; without one it
 * asks for the customer's balance. For non-refunds, validation adds a redeemability check against
 * the current loyalty program. The other overrides supply the loyalty balance task, the
 * reward-points payment type, the hint and error strings, and the response's transaction data on
 * the payment.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.os.Bundle;
import android.view.View;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CustomerBonuses.GetBonusAmountTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

public class RewardPointsPaymentFragment extends BuiltInCustomerBonusesPaymentFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DBOrder order = getOrder();
        Double amount = null;

        if (order != null) {
            DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
            if (customerInfo != null && customerInfo.hasValidReward()) {
                amount = customerInfo.rewardAmount;
            }

            // A refund replaces any reward amount, even a valid one.
            if (isRefund()) {
                amount = getRequestedPaymentAmount();
            }
        }

        if (amount != null) {
            // On failed validation the error state set by goToReadyToPayState is left showing and
            // no payment starts.
            if (!goToReadyToPayState(amount)) { return; }
            try {
                processBonuses();
            } catch (Exception ex) {
                LogManager.log("Failed to initiate payment automatically: %s", ex.getMessage());
            }
        } else {
            checkBalance();
        }
    }

    @Override
    protected boolean goToReadyToPayState(double requestedAmount) {
        // The base result is kept, but the loyalty check below can only turn it false.
        boolean isValidAmount = super.goToReadyToPayState(requestedAmount);

        if (!isRefund()) {
            DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();

            if (loyaltyProgram == null || !loyaltyProgram.isRewardRedeemable(requestedAmount)) {
                isValidAmount = false;

                String errorMessage;
                // With no program the message is always "nothing to redeem". Otherwise an amount
                // of 0 gives the same message, and 5 below the program's minimum gives the
                // minimum-to-redeem message.
                if (requestedAmount > 0.0d && loyaltyProgram != null) {
                    errorMessage = LocalizationManager.getString(R.string.reward_points_min_to_redeem_format,
                            Money.formatCurrency(loyaltyProgram.minimalRedeemableAmount));
                } else {
                    errorMessage = LocalizationManager.getString(getNotEnoughBonusesErrorMessage());
                }

                mCodeEditText.setText(errorMessage);
                showFailedValidationState();
                mActionButton.setEnabled(false);
            }
        }

        return isValidAmount;
    }

    @Override
    protected AuthenticatedJsonTask createCheckBalanceTask(DBCustomer customer, Callback<CustomerInfo.LoyaltyInfo> callback) {
        return new GetBonusAmountTask(customer.id, DBCustomer.BonusType.Loyalty, callback);
    }

    @Override
    protected WebPaymentTask.WebPaymentType getWebPaymentType() {
        return WebPaymentTask.WebPaymentType.RewardPoints;
    }

    @Override
    protected DBPayment preparePayment(WebPaymentTask.WebPaymentResponse response) {
        DBPayment payment = super.preparePayment(response);
        // Keeps the provider's transaction data on the stored payment.
        payment.externalTransactionData = response.transactionData;
        return payment;
    }

    @Override
    protected int getHintForCodeField() {
        return R.string.customer_rewards;
    }

    @Override
    protected int getNotEnoughBonusesErrorMessage() {
        return R.string.reward_points_nothing_to_redeem;
    }
}
