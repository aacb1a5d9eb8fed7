/*
 * Offers loyalty reward points as a payment method only while the loyalty program is built in and
 * the order's customer is a valid synced customer. Besides answering availability, isAvailable
 * rebuilds mDescription with the reward amount, so that text reflects an order only after
 * isAvailable has run for it. For returns, both availability and the payable cap come from what
 * the previous order paid in reward points. Otherwise the cap is the discounted subtotal when the
 * program redeems as a discount, and the base class limit when it does not.
 */
package com.velmeren.Configuration.PaymentMethods;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.Subpages.RewardPointsPaymentFragment;

public class BuiltInRewardsPaymentMethod extends PaymentMethod {

    public BuiltInRewardsPaymentMethod(int paymentMethodId) {
        super(paymentMethodId, Type.RewardPoints, RewardPointsPaymentFragment.class, R.string.payment_method_RewardPoints, R.string.ic_stars, true);
    }

    @Override
    public String getName() {
        return DBLoyaltyProgram.getCurrentProgramName();
    }

    @Override
    public boolean isAvailable(DBOrder order) {
        if (!DBLoyaltyProgram.isBuiltIn()) {
            return false;
        }
        if (!DBCustomer.isValidSyncedCustomer(order.getCustomer())) {
            return false;
        }
        //Checking if payment method is available in the configuration
        boolean available = super.isAvailable(order);

        double reward = 0;        
        if (order.isReturn) {
            reward = order.getPreviousOrderPaymentsAmount(Type.RewardPoints);
            // A previous points payment of 0 means the original sale used other tenders. The
            // method then leaves before mDescription is rewritten, so the old description stays.
            if (reward == 0) {
                //Product was purchase with something else than rewards points, returning it with rewards points is not allowed.
                return false;
            }
        }

        DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
        // Valid customer reward info overrides the return amount too. For a sale without valid
        // info, reward stays 0, and the description shows a zero amount.
        if (available && customerInfo != null && customerInfo.hasValidReward()) {
            reward = customerInfo.rewardAmount.doubleValue();
        }

        mDescription = String.format(
                "%s: %s",
                super.getDisplayName(),
                Money.formatCurrency(reward));

        return available;
    }

    @Override
    public double maxPaymentAmountForOrder(DBOrder order) {
        if (order.isReturn) {
            return order.getPreviousOrderPaymentsAmount(Type.RewardPoints);
        }

        // This class's shouldApplyAsDiscount ignores its payment argument, so passing null is
        // enough to read the program's redemption type.
        if (!shouldApplyAsDiscount(null)) {
            return super.maxPaymentAmountForOrder(order);
        }

        return order.getDiscountedSubTotal();
    }

    @Override
    public boolean shouldApplyAsDiscount(DBPayment payment) {
        DBLoyaltyProgram program = DBLoyaltyProgram.currentProgram();
        return program != null && program.getRedemptionType() == DBLoyaltyProgram.RedemptionType.Discount;
    }
}
