/*
 * Pays with a customer's loyalty bonuses through a web payment service instead of typed input, so
 * the numpad and key handling are turned off. checkBalance fetches the customer's available
 * bonuses with a task that the subclass supplies and uses that figure as the amount ready to pay.
 * processBonuses then redeems the chosen amount plus tip in one WebPaymentTask. Subclasses also
 * choose the web payment type and the not-enough-bonuses message. Both requests set the Wait state
 * first, and their callbacks either hand a prepared payment to onPaymentPrepared or report an
 * error.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

public abstract class BuiltInCustomerBonusesPaymentFragment extends CustomerBonusesPaymentFragment {
    @Override
    protected void showNumpad() {
        // we don't need to show numpad
    }

    @Override
    public KeyInputReadyFrameLayout getKeyInputHandler() {
        // we don't handle key inputs directly
        return null;
    }

    @Override
    public void checkBalance() {
        final DBCustomer customer = getOrder().getCustomer();

        // A customer that is missing or not synced makes the method return silently, so no request
        // is sent and the state is left unchanged.
        if (!DBCustomer.isValidSyncedCustomer(customer)) {
            return;
        }

        setState(BaseProcessingPaymentFragment.State.Wait);

        createCheckBalanceTask(customer, new Callback<CustomerInfo.LoyaltyInfo>() {
            @Override
            public void onSuccess(CustomerInfo.LoyaltyInfo loyaltyInfo) {
                // The balance the server reports becomes the most that can be paid on the
                // ready-to-pay screen.
                goToReadyToPayState(loyaltyInfo.availableAmount);
            }

            @Override
            public void onError(Exception e) {
                reportError(e.getMessage());
            }
        }).execute();
    }

    @Override
    protected void processBonuses() throws Exception {
        DBOrder order = getOrder();
        boolean isRefund = isRefund();
        double paymentAmount = getAmountToRedeem();

        // A zero or negative redemption is rejected before any request is made; the exception goes
        // to the caller with a localized message.
        if (paymentAmount <= 0) {
            String message = LocalizationManager.getString(R.string.zero_payments_are_not_allowed);
            throw new Exception(message);
        }

        WebPaymentTask.WebPaymentCompletionListener listener = new WebPaymentTask.WebPaymentCompletionListener() {
            @Override
            public void onWebPaymentCompleted(WebPaymentTask task, boolean success, String message, WebPaymentTask.WebPaymentResponse response) {
                if (success) {
                    // A successful response that redeemed nothing is treated as not enough
                    // bonuses, so no zero-amount payment is recorded.
                    if (response.amount == 0) {
                        reportError(getNotEnoughBonusesErrorMessage());
                    } else {
                        DBPayment payment = preparePayment(response);
                        // The web payment type is taken from the response, not from
                        // getWebPaymentType, so the stored value reflects what the server actually
                        // processed.
                        payment.getCustomAttributes().webPaymentTypeId = response.type.getValue();

                        onPaymentPrepared(payment);
                    }
                } else {
                    reportError(message);
                }
            }
        };

        // The charged amount is the redemption plus tip, added with Money.add; for example 10.00
        // redeemed with a 1.50 tip sends 11.50.
        WebPaymentTask webPaymentTask = new WebPaymentTask(
                getWebPaymentType(),
                order.customerId,
                null,
                Money.add(paymentAmount, getTipAmount()),
                isRefund,
                true,
                null,
                listener);

        setState(BaseProcessingPaymentFragment.State.Wait);

        webPaymentTask.execute();
    }

    @Override
    protected int getHintForCodeField() {
        return R.string.customer_bonuses;
    }

    @Override
    protected String getIconForCodeField() {
        return "ic_local_play";
    }

    /**
     * Hook for subclasses; by default the payment records the amount the server reported, which
     * can differ from the amount requested.
     */
    protected DBPayment preparePayment(WebPaymentTask.WebPaymentResponse response) {
        return preparePayment(response.amount);
    }

    protected abstract WebPaymentTask.WebPaymentType getWebPaymentType();

    protected abstract int getNotEnoughBonusesErrorMessage();

    protected abstract AuthenticatedJsonTask createCheckBalanceTask(DBCustomer customer, Callback<CustomerInfo.LoyaltyInfo> callback);
}
