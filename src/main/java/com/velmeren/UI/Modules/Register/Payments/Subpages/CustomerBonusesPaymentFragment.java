/*
 * Pays from a customer's bonus balance. Subclasses fetch the balance in checkBalance() and report
 * it to goToReadyToPayState(), which caps the requested amount at that balance and enables the
 * action button. processPayment() hands over to processBonuses() and reports any exception it
 * throws as a page error.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import com.velmeren.Helpers.Money;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;

/**
 * A payment from the bonuses a customer has collected: the balance is checked first, then at most
 * that balance is redeemed.
 */
public abstract class CustomerBonusesPaymentFragment extends BaseProcessingPaymentFragment {
    /**
     * This stays 0 until goToReadyToPayState() runs, so a sale cannot validate before the balance
     * is known.
     */
    private double mAvailableAmount;

    public abstract void checkBalance();

    protected abstract void processBonuses() throws Exception;

    protected double getAmountToRedeem() {
        double requested = Math.abs(getRequestedPaymentAmount());
        // A refund redeems the whole requested amount; a sale redeems at most the balance, for
        // example 20 when 30 is requested against a balance of 20.
        return isRefund() ? requested : Math.min(requested, mAvailableAmount);
    }

    protected boolean goToReadyToPayState(double availableAmount) {
        mAvailableAmount = Money.roundToCents(availableAmount);
        setState(State.Default);

        // Only sales are capped; a refund keeps its amount and sign.
        if (!isRefund() && Math.abs(getRequestedPaymentAmount()) > mAvailableAmount) {
            setRequestedPaymentAmount(mAvailableAmount);
            updateNavigationBarTitle();
        }

        boolean isValidAmount = getAmountToRedeem() > 0;
        if (mActionButton != null) {
            mActionButton.setEnabled(isValidAmount);
        }
        updateTitle();

        return isValidAmount;
    }

    /**
     * This replaces the base non-zero check, but onActionButtonPressed() still rejects a zero
     * amount first.
     */
    @Override
    public boolean validate() {
        return getAmountToRedeem() > 0;
    }

    @Override
    public void processPayment() {
        try {
            processBonuses();
        } catch (Exception e) {
            reportError(e.getMessage());
        }
    }
}
