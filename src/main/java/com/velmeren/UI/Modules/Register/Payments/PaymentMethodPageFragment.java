/*
 * Base page for taking one payment with a chosen payment method in the register. It holds the
 * amount, tip, signature, refund and void state and turns them into DBPayment records. Tips come
 * from one of four routes: a popup on this screen, a PinPad that supports TIP_REQUEST, the
 * customer display's TIPS state, or a fallback popup. Every route ends in onTipsReceived.
 * Signatures arrive through SignatureView or a sticky broadcast and end in onSignatureReceived.
 * The page pushes and pops states on the shared CustomerDisplayServer singleton. Subclasses supply
 * the device and key handling and report results through the notifyListenerOf helpers.
 */
package com.velmeren.UI.Modules.Register.Payments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.TipsInfo;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.UI.Shared.Components.SignatureView;
import com.velmeren.UI.Shared.Tips.TipsPopupFragment;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.lang.ref.WeakReference;

/**
 * Serves as its own key-input, signature and tips-popup listener. The host's listener must
 * implement the nested EventListener, because getListener casts to it.
 */
public abstract class PaymentMethodPageFragment extends ICFragment
        implements KeyInputReadyFrameLayout.KeyInputListener, SignatureView.EventListener, TipsPopupFragment.EventListener {

    // properties
    private PaymentMethod mPaymentMethod;
    private DBOrder mOrder;
    /**
     * Amount before tip. The cents value and the displayed totals use its absolute value, so the
     * shown sign comes from mIsRefund, not from this field.
     */
    private double mRequestedPaymentAmount;
    /**
     * Added to the requested amount in getFullPaymentAmount and copied into prepared payments.
     */
    private double mTipAmount;
    /**
     * Kept as null rather than empty (see setSignature), so callers only need a null check.
     */
    private String mSignature;
    private boolean mIsRefund;
    private DBPayment mOriginalPayment;
    /**
     * Held weakly so this page does not keep the layout alive after it is gone.
     */
    private WeakReference<KeyInputReadyFrameLayout> mKeyInputHandler;
    /**
     * Read in onStart to decide whether to paint the themed background.
     */
    private boolean mSetDefaultBackground = true;
    /**
     * When set, promptForTips uses the bill's temporary order and this bill's share of the
     * subtotal instead of the whole order.
     */
    private DBOrder.BillInfo mBillInfo;
    private double mRestToPay;
    private boolean mIsLastPaymentTimedOut = false;
    /**
     * A non-null value is what makes isPreviousPaymentUnfinished return true.
     */
    private DBPayment.PaymentInProgressInfo mPaymentInProgressInfo;

    /**
     * Either view may be null; updateTitle checks each before writing to it.
     */
    protected TextView mPaymentTitleTextView;
    protected TextView mPaymentTotalTextView;

    public boolean isSetDefaultBackground() {
        return mSetDefaultBackground;
    }

    public void setSetDefaultBackground(boolean setDefaultBackground) {
        mSetDefaultBackground = setDefaultBackground;
    }

    public DBOrder.BillInfo getBillInfo() {
        return mBillInfo;
    }

    public void setBillInfo(DBOrder.BillInfo billInfo) {
        mBillInfo = billInfo;
    }

    @Override
    public PaymentMethodPageFragment.EventListener getListener() {
        // Throws ClassCastException if the attached listener does not implement
        // PaymentMethodPageFragment.EventListener.
        return (PaymentMethodPageFragment.EventListener) super.getListener();
    }

    public PaymentMethod getPaymentMethod() {
        return mPaymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        mPaymentMethod = paymentMethod;
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setOrder(DBOrder order) { mOrder = order; }

    public double getRequestedPaymentAmount() {
        return mRequestedPaymentAmount;
    }

    protected int getPaymentAmountInCents() {
        // Sign is dropped before conversion. For example, a requested amount of -12.34 becomes
        // 1234 cents, and the int cast drops any fraction left after rounding.
        return (int)Money.roundToCents(Math.abs(getRequestedPaymentAmount()) * 100);
    }

    public double getFullPaymentAmount() {
        // Tip is included here. For example, 20.00 requested plus a 3.00 tip gives 23.00, which
        // the titles display.
        return Money.add(getRequestedPaymentAmount(), getTipAmount());
    }

    public void setRequestedPaymentAmount(double amount) {
        mRequestedPaymentAmount = amount;
    }

    public double getTipAmount() {
        return mTipAmount;
    }

    public void setTipAmount(double tipAmount) { mTipAmount = tipAmount; }

    public String getSignature() { return mSignature; }

    /**
     * Normalizes both null and "" to null.
     */
    public void setSignature(String signature) { mSignature = TextUtils.isEmpty(signature)?null:signature; }

    private String getTitle() {
        // Returns an empty title when there is no payment method or the navigation bar is hidden.
        if (getPaymentMethod() != null && isNavigationBarVisible()) {
            // The sign comes only from the refund flag. A full amount of 10 shows as -10 for a
            // refund, whatever sign is stored.
            double amount = Math.abs(getFullPaymentAmount()) * (isRefund() ? -1 : 1);
            return String.format(
                    "%s %s: %s",
                    getPaymentMethod().getName(),
                    LocalizationManager.getString(isRefund() ? R.string.app_general_refund: R.string.charge),
                    Money.formatCurrency(amount));
        }
        return "";
    }

    public void updateNavigationBarTitle() {
        // Guards the getNavigationItem calls below, which need a navigation fragment.
        if (getNavigationFragment() == null) {
            // do nothing, if navigation bar is not available
            return;
        }

        if (isNavigationBarVisible()) {
            getNavigationItem().setTitle(getTitle());
        }

        // reset the navigation bar's right padding
        if (getView() == null) {
            getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        }
    }

    protected String getPaymentMethodTitle() {
        String paymentMethodTitle = "";
        if (getPaymentMethod() != null) {
            // A void of the original payment replaces both the refund and the pay headings.
            int titleRes = isRefund() ? R.string.amount_to_be_refunded_via : R.string.amount_to_be_paid_via;
            if (getOriginalPayment() != null && getOriginalPayment().isVoid()) {
                titleRes = R.string.amount_to_be_voided;
            }

            // Produces the localized heading, a line break, then the method name followed by a
            // colon.
            paymentMethodTitle = String.format(
                    "%s\n%s:",
                    LocalizationManager.getString(titleRes),
                    getPaymentMethod().getName());
        }

        return paymentMethodTitle;
    }

    protected void updateTitle() {
        if (mPaymentTitleTextView != null) {
            mPaymentTitleTextView.setText(getPaymentMethodTitle());
        }
        if (mPaymentTotalTextView != null) {
            // Applies the same sign rule as getTitle: the absolute full amount, negated for
            // refunds.
            double total = Math.abs(getFullPaymentAmount()) * (isRefund() ? -1 : 1);
            mPaymentTotalTextView.setText(Money.formatCurrency(total));
        }
    }

    public boolean isRefund() {
        return mIsRefund;
    }

    public void setIsRefund(boolean isRefund) {
        mIsRefund = isRefund;
    }

    public void setLastPaymentTimedOut(boolean lastPaymentTimedOut) {
        mIsLastPaymentTimedOut = lastPaymentTimedOut;
    }

    public boolean isLastPaymentTimedOut() {
        return mIsLastPaymentTimedOut;
    }

    public void setPaymentInProgressInfo(DBPayment.PaymentInProgressInfo paymentInProgressInfo) {
        mPaymentInProgressInfo = paymentInProgressInfo;
    }

    public DBPayment.PaymentInProgressInfo getPaymentInProgressInfo() {
        return mPaymentInProgressInfo;
    }

    public boolean isPreviousPaymentUnfinished() {
        return getPaymentInProgressInfo() != null;
    }

    public DBPayment preparePayment(double amount) {

        return preparePayment(null, amount);
    }

    /**
     * Status is REFUNDED or PAID according to the refund flag. The tip and requested amount come
     * from this page's fields. The amount is passed separately, so it can differ from the
     * requested amount.
     */
    public DBPayment preparePayment(DBPayment payment, double amount) {
        DBPayment.PaymentStatus paymentStatus = isRefund() ? DBPayment.PaymentStatus.REFUNDED :
                DBPayment.PaymentStatus.PAID;

        return preparePayment(payment, getPaymentMethod(), paymentStatus, amount, getTipAmount(),
                getRequestedPaymentAmount());
    }

    /**
     * This static overload always marks the payment PAID.
     */
    public static DBPayment preparePayment(DBPayment payment, PaymentMethod paymentMethod,
                                           double amount, double tipAmount,
                                           double requestedAmount) {
        return preparePayment(payment, paymentMethod, DBPayment.PaymentStatus.PAID, amount,
                tipAmount, requestedAmount);
    }

    public static DBPayment preparePayment(DBPayment payment, PaymentMethod paymentMethod,
                                           DBPayment.PaymentStatus paymentStatus, double amount,
                                           double tipAmount, double requestedAmount) {
        // An existing payment is updated in place, so fields not set below keep their values;
        // otherwise a new record is created.
        if (payment == null) {
            payment = new DBPayment();
        }
        payment.paymentStatusId = paymentStatus.id;
        payment.paymentAmount = Money.roundToCents(amount);
        // Approved amount mirrors the already rounded payment amount, not the requested amount,
        // which is rounded separately below.
        payment.approvedAmount = payment.paymentAmount;
        payment.requestedAmount = Money.roundToCents(requestedAmount);
        payment.setTipAmount(Money.roundToCents(tipAmount));
        payment.setPaymentMethod(paymentMethod);

        // Default transaction data is filled only when none exists, so data already on a reused
        // payment is kept.
        if (TextUtils.isEmpty(payment.externalTransactionData)) {
            payment.externalTransactionData = paymentMethod.createDefaultTransactionData();
        }

        return payment;
    }

    public KeyInputReadyFrameLayout getKeyInputHandler() {
        return mKeyInputHandler != null ? mKeyInputHandler.get() : null;
    }

    public void setKeyInputHandler(KeyInputReadyFrameLayout keyInputHandler) {
        // Only when the handler is cleared does the old one get its default key handling back and
        // lose its listener, so it stops calling this page. Replacing it with another non-null
        // handler skips this reset.
        KeyInputReadyFrameLayout oldKeyInputHandler = getKeyInputHandler();
        if (oldKeyInputHandler != null && keyInputHandler == null) {
            // restore the default 'key events handling' state
            oldKeyInputHandler.setHandleKeyEvents(true);
            oldKeyInputHandler.setKeyInputListener(null);
        }

        mKeyInputHandler = keyInputHandler != null ? new WeakReference<>(keyInputHandler) : null;
    }

    // **** Activity/Fragment lifecycle listeners ****

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationFragment navigationFragment = getNavigationFragment();
        if (navigationFragment != null) {
            // Hides the bar without animation when this page does not want it, so it is already
            // hidden when the page appears.
            navigationFragment.setNavigationBarHiddenAnimated(!isNavigationBarVisible(), false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PaymentMethod paymentMethod = getPaymentMethod();
        if (paymentMethod != null) {
            // Tells the customer display which method is being used, once the view exists.
            getCustomerDisplay().updatePaymentMethod(paymentMethod.getName());
        }
    }

    public void setOriginalPayment(DBPayment originalPayment) {
        mOriginalPayment = originalPayment;
    }

    public DBPayment getOriginalPayment() {
        return mOriginalPayment;
    }

    // override point
    protected PaymentDevice getPaymentDevice() {
        return null;
    }

    protected com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer getCustomerDisplay() {
        return com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer.getInstance();
    }

    public void requestToCancelPayment() {
        // Leaves the TIPS state first, so the customer display does not stay on the tip prompt
        // after cancelling.
        if (getCustomerDisplay().getState() == com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer.State.TIPS) {
            getCustomerDisplay().popState();
        }
        if (getListener() != null) {
            // A cancelled void clears the void mark on the original payment. This happens only
            // when a listener is attached.
            if (mOriginalPayment != null && mOriginalPayment.isVoid()) {
                mOriginalPayment.setIsVoid(false);
            }
            notifyListenerOfCancelledPayment(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        View v = getView();
        if (v != null && isSetDefaultBackground()) {
            v.setBackgroundColor(ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_colored_background_light_color));
        }
    }

    @Override
    protected void willMoveToParent(NavigationFragment parent) {
        super.willMoveToParent(parent);

        // A null parent means the page is being removed. Unless the display already shows
        // PAYMENT_METHODS, it is reset to root and then returned to the method list with the
        // order's discounted methods.
        if (parent == null) {
            if (getCustomerDisplay().getState() != com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer.State.PAYMENT_METHODS) {
                getCustomerDisplay().popToRootState();
                getCustomerDisplay().setDiscountedPaymentMethods(PaymentMethod.getDiscountedPaymentMethods(getOrder()));
                getCustomerDisplay().pushState(com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer.State.PAYMENT_METHODS);
            }

            hideKeyboard();
        }
    }

    // **** Broadcast listeners ****

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        // Sticky observation delivers a signature or tip sent while this page was not observing.
        // Each receiver clears its sticky broadcast after handling it.
        BroadcastManager.observeStickyBroadcast(observe, "CUSTOMER_DISPLAY_SIGNATURE_DID_ARRIVE", mCustomerDisplaySignatureReceiver);
        BroadcastManager.observeStickyBroadcast(observe, "CUSTOMER_DISPLAY_TIPS_DID_ARRIVE", mCustomerDisplayTipsReceiver);
    }

    // **** Key input ****

    @Override
    public void onKeyInputCompleted(String inputText) {
        onKeyInputReceived(inputText);
    }

    @Override
    public boolean onKeyEvent(KeyEvent keyEvent, String currentInput) {
        // Forwards to the subclass hook and returns false whatever the hook does.
        onKeyEventReceived(keyEvent, currentInput);
        return false;
    }

    // **** Tips ****

    public boolean promptForTipsOnCurrentScreen() {
        return promptForTips(true);
    }

    public boolean promptForTips() {
        return promptForTips(false);
    }

    private boolean promptForTips(boolean currentScreen) {
        return promptForTips(currentScreen, null);
    }

    protected boolean promptForTips(Callback<Object> onErrorCallback) {
        return promptForTips(false, onErrorCallback);
    }

    protected boolean promptForTips(boolean currentScreen, final Callback<Object> onErrorCallback) {

        // A split bill uses its own temporary order, so eligibility and the subtotal are taken per
        // bill.
        DBOrder order;
        if (mBillInfo == null) {
            order = getOrder();
        } else {
            order = mBillInfo.billTempOrder;
        }

        DBPayment originalPayment = getOriginalPayment();

        boolean deviceSupportsTipsOperation = false;

        DBPaymentSettings paymentSettings = mPaymentMethod.getPaymentSettings();
        boolean isTipPromptNeeded = paymentSettings != null && paymentSettings.isTipPromptNeeded();
        boolean isVoid = originalPayment != null && originalPayment.isVoid();
        // Tips are prompted only for an order eligible for tips, with a method whose settings
        // require a prompt, and when the payment is neither a refund nor a void.
        boolean mayPromptForTips = order.isEligibleForTips()
                && !isVoid
                && !isRefund() && isTipPromptNeeded;

        if (!mayPromptForTips) {
            return false;
        }

        // for a split check, use this bill's evenly rounded share of the subtotal
        double tipEligibleSubTotal = order.getTipEligibleSubTotal();
        // Passes the split count and whether this is bill number 0 to the rounding, so the
        // per-bill base follows the rounding of the split.
        if (mBillInfo != null) {
            tipEligibleSubTotal = Money.roundToEven(tipEligibleSubTotal,
                    order.getCheckSplitCount(),
                    mBillInfo.billNumber == 0);
        }

        // Subclass hook, called on every prompting route before any prompt is shown.
        onWaitingForTips();

        // show tips popup, or ask the PinPad or Customer Display to do it

        final double baseTipsAmount = tipEligibleSubTotal;
        // The prompt gets both the tip-eligible base and the requested payment amount.
        TipsInfo tipsInfo = new TipsInfo(baseTipsAmount, getRequestedPaymentAmount());

        // The current-screen variant always uses the local popup, whatever device or display is
        // available.
        if (currentScreen) {
            TipsPopupFragment.show(getFragmentManager(), tipsInfo, this);
            return true;
        }

        PaymentDevice device = getPaymentDevice();
        // The device route is tried only when an error callback is supplied, since the failure
        // branch below calls it.
        if (onErrorCallback != null) {
            deviceSupportsTipsOperation = device != null
                    && device.isOperationSupported(PaymentDeviceController.DeviceOperation.TIP_REQUEST);
        }

        if (deviceSupportsTipsOperation) {
            device.setOperationListener(new PaymentDevice.PinPadOperationListener() {
                @Override
                public void onPinPadOperationCompleted(boolean success, String errorMessage, Object resultObject) {
                    if (success) {
                        // A successful result with no object counts as a zero tip.
                        double tipAmount = 0f;
                        if (resultObject != null) {
                            tipAmount = (double)resultObject;
                        }
                        onTipsReceived(tipAmount);
                    } else {
                        if (errorMessage == null) {
                            errorMessage = LocalizationManager.getString(R.string.pinpad_tips_request_failed);
                        }
                        ICAlertDialog.toastError(errorMessage);

                        // The toast is shown even after the view is destroyed, but the error
                        // callback is skipped then.
                        if (getView() == null) {
                            return;
                        }
                        onErrorCallback.onError(new Exception(errorMessage));
                    }
                }
            });
            // The device gets the tip-eligible base, not the requested amount.
            device.performOperation(PaymentDeviceController.DeviceOperation.TIP_REQUEST, baseTipsAmount);
            return true;
        } else if (DBCustomerDisplay.canPromptForTips()) {
            getCustomerDisplay().setTipsInfo(tipsInfo);
            getCustomerDisplay().pushState(CustomerDisplayServer.State.TIPS);
            return true;
        } else {
            // Falls back to the local popup when neither the device nor the customer display can
            // prompt.
            TipsPopupFragment.show(getFragmentManager(), tipsInfo, this);
        }

        // Every prompting route returns true; false means no tip prompt was needed.
        return true;
    }

    @Override
    public void onTipAmountSelected(double tipAmount) {
        // Mirrors the tip chosen in the local popup on the customer display before applying it.
        getCustomerDisplay().updateTipState(null, tipAmount);

        onTipsReceived(tipAmount);
    }

    @Override
    public void onTipsBackButtonClick() {
        requestToCancelPayment();
    }

    // **** Signature ****

    @Override
    public void onSignatureSubmitted(String signature) {
        onSignatureReceived(signature);
    }

    /**
     * Every tip route ends here. The stored tip changes the full amount, so the title is refreshed
     * before the listener is told.
     */
    protected void onTipsReceived(double tipAmount) {
        setTipAmount(tipAmount);
        updateNavigationBarTitle();

        if (getListener() != null) {
            getListener().onTipsReceived(tipAmount);
        }

        // Pops only if the display is still in TIPS, so routes that never pushed it leave the
        // display alone.
        if (getCustomerDisplay().getState() == CustomerDisplayServer.State.TIPS) {
            getCustomerDisplay().popState();
        }
    }

    protected void onSignatureReceived(String signature) {
        // Stores the signature first; the customer display leaves its signature state only if it
        // is still in it.
        setSignature(signature);

        if (getCustomerDisplay().getState() == com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer.State.SIGNATURE) {
            getCustomerDisplay().popState();
        }
    }

    protected void onKeyEventReceived(KeyEvent keyEvent, String currentInput) {
        // skip processing by default.
        // Implement it in the child page, if needed.
    }

    protected void onKeyInputReceived(String inputText) {
        // override point
    }

    protected void onWaitingForTips() {
        // override point
    }

    /**
     * Differs from notifyListenerOfFinishedPayment only by passing allPaymentsCompleted as false.
     */
    protected void notifyListenerOfAddedPayment(DBPayment payment) {
        LogManager.log("Payment added: %s", payment);
        if (getListener() != null) {
            getListener().onPaymentMethodPageFinishedPayment(payment, false);
        }
    }

    protected void notifyListenerOfFinishedPayment(DBPayment payment) {
        LogManager.log("Payment finished: %s", payment);
        if (getListener() != null) {
            getListener().onPaymentMethodPageFinishedPayment(payment, true);
        }
    }

    protected void notifyListenerOfCancelledPayment(DBPayment payment) {
        if (getListener() != null) {
            getListener().onPaymentMethodPageCancelledPayment(payment);
        }
    }

    protected void notifyListenerOfPaymentError(String error) {
        if (getListener() != null) {
            getListener().onPaymentMethodPagePaymentError(error);
        }
    }

    protected void notifyListenerOfPaymentRetry() {
        if (getListener() != null) {
            getListener().onPaymentMethodPagePaymentRetry();
        }
    }

    protected void notifyListenerOnComplete() {
        if (getListener() != null) {
            getListener().onPaymentMethodPageCompletedPayments();
        }
    }

    public void setRestToPay(double restToPay) {
        // Stored for callers and subclasses; nothing in this class reads it.
        mRestToPay = restToPay;
    }

    public double getRestToPay() {
        return mRestToPay;
    }

    // **** Interface listener ****

    public interface EventListener extends ICFragment.EventListener {
        /**
         * Receives the tip from every route, including ones that come back later from the customer
         * display or the PinPad.
         */
        void onTipsReceived(double tipAmount);
        /**
         * The flag is true from notifyListenerOfFinishedPayment and false from
         * notifyListenerOfAddedPayment.
         */
        void onPaymentMethodPageFinishedPayment(DBPayment payment, boolean allPaymentsCompleted);
        /**
         * Cancels arriving through requestToCancelPayment pass a null payment.
         */
        void onPaymentMethodPageCancelledPayment(DBPayment payment);
        void onPaymentMethodPagePaymentError(String errorMessage);
        void onPaymentMethodPagePaymentRetry();
        void onPaymentMethodPageCompletedPayments();
    }

    private BroadcastReceiver mCustomerDisplaySignatureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("FROM CD", "Signature received");
            // Cleared before handling, so the same signature is not delivered again the next time
            // broadcasts are observed.
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_SIGNATURE_DID_ARRIVE");

            String signature = intent.getStringExtra("CUSTOMER_DISPLAY_SIGNATURE_KEY");
            onSignatureReceived(signature);
        }
    };

    private BroadcastReceiver mCustomerDisplayTipsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("FROM CD", "Tips received");
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_TIPS_DID_ARRIVE");

            // A missing extra gives a zero tip, which is still applied and passed to the listener.
            double tipAmount = intent.getDoubleExtra("CUSTOMER_DISPLAY_TIP_KEY", 0);
            onTipsReceived(tipAmount);
        }
    };
}
