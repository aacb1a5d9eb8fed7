/*
 * Runs the checkout part of self-ordering as a small state machine inside its own child
 * NavigationFragment. The steps are an optional loyalty phone step, payment method choice, the
 * payment page, an optional order reference step and a final receipt page. setState returns to the
 * root page before pushing the next one, so each page is built fresh, except the single reused
 * payment fragment. Loyalty lookups go through a cancellable customer search, and payments are
 * appended to the order until its paid total covers the charge. An inactivity timer, restarted on
 * user touches, ends the session through the parent's onStartNewOrder.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CustomerSearchSyncManager;
import com.velmeren.Syncronization.Specific.CustomerSearchTask;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.FinishFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages.BasePaymentFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.UserInterceptFrameLayout;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * The order arrives through setOrder, and callbacks such as onPaymentFinished dereference mOrder
 * without a null check, so setOrder must be called before the flow starts.
 */
public class SelfOrderingCheckoutFragment extends ICFragment implements SelfOrderingLoyaltyFragment.EventListener,
        SelfOrderingPaymentMethodsFragment.EventListener, BasePaymentFragment.EventListener, FinishFragment.EventListener,
        SelfOrderingTableNumberFragment.EventListener, UserInterceptFrameLayout.UserActionListener {
    /**
     * Child navigation stack for the checkout pages; the first page pushed stays as its root for
     * the whole session.
     */
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    /**
     * Created once and reused for every payment; its listener is set in onCreateView, and each
     * method choice loads a new page into it through showPaymentPage.
     */
    private final BasePaymentFragment<PaymentMethodPageFragment> mPaymentFragment = new SelfOrderingPaymentFragment();

    private DBOrder mOrder;
    private DBSelfCheckout mSelfCheckout;

    private final Handler mHandler = new Handler();
    /**
     * Posted by resetInactivityTimer; when it fires, the parent is asked to start a new order,
     * abandoning this checkout.
     */
    private final Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (getListener() != null) getListener().onStartNewOrder();
        }
    };

    /**
     * Cancels any pending timeout and arms a new one. The finalize page uses receiptScreenTimeout
     * and every other page uses checkoutScreenTimeout, both in seconds; a value of 45 posts the
     * runnable 45000 ms later, and null or zero disables it. The top page is checked only when
     * this runs, so the choice follows the page shown at the last touch.
     */
    private void resetInactivityTimer() {
        mHandler.removeCallbacks(mTimeOutRunnable);

        if (mSelfCheckout == null) return;

        Integer timeout = (mNavigationFragment.getTopFragment() instanceof SelfOrderingFinalizeFragment)
                ? mSelfCheckout.receiptScreenTimeout
                : mSelfCheckout.checkoutScreenTimeout;

        if (timeout == null || timeout == 0) return;

        mHandler.postDelayed(mTimeOutRunnable, timeout * 1000);
    }

    @Override
    public void onUserAction() {
        resetInactivityTimer();
    }

    @Override
    public void onDestroyView() {
        // Stops a pending timeout so it cannot reach the listener after the view is gone.
        mHandler.removeCallbacks(mTimeOutRunnable);
        super.onDestroyView();
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    private boolean isLoyalTyProgramEnabled() {
        DBCompany dbCompany = DBCompany.currentCompany();
        return dbCompany != null && dbCompany.isLoyaltyProgramEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_so_checkout, container, false);
        // Read before the first resetInactivityTimer call, which returns early while mSelfCheckout
        // is null.
        mSelfCheckout = DBSelfCheckout.currentSelfCheckout();

        ((UserInterceptFrameLayout) view.findViewById(R.id.container)).setUserActionListener(this);
        resetInactivityTimer();

        getChildFragmentManager().beginTransaction().replace(R.id.container, mNavigationFragment).commit();
        mNavigationFragment.setNavigationBarHiddenAnimated(true, false);
        mNavigationFragment.showDivider(false);

        mPaymentFragment.setListener(this);

        // Starts on the loyalty page only when a current company exists with loyalty enabled;
        // otherwise payment method selection becomes the root page.
        setState(isLoyalTyProgramEnabled() ? STATE_LOYALTY : STATE_PAYMENT_METHOD);

        return view;
    }

    /**
     * Hides the keyboard and pops to the root without animation before pushing the new page, so
     * the stack holds the root plus at most one page. For example, after loyalty it becomes
     * loyalty then payment methods, and going back returns to loyalty.
     */
    private void setState(@State int newState) {
        hideKeyboard();
        mNavigationFragment.popToRootFragmentAnimated(false);

        switch (newState) {
            case STATE_LOYALTY: {
                SelfOrderingLoyaltyFragment fragment = new SelfOrderingLoyaltyFragment();
                fragment.setListener(this);
                mNavigationFragment.pushFragmentAnimated(fragment, true);
                break;
            }
            case STATE_PAYMENT_METHOD: {
                SelfOrderingPaymentMethodsFragment fragment = new SelfOrderingPaymentMethodsFragment();
                fragment.setOrder(mOrder);
                fragment.setListener(this);
                mNavigationFragment.pushFragmentAnimated(fragment, true);
                break;
            }
            case STATE_PAYMENT: {
                mNavigationFragment.pushFragmentAnimated(mPaymentFragment, true);
                break;
            }
            case STATE_TABLE_NUMBER: {
                SelfOrderingTableNumberFragment fragment = new SelfOrderingTableNumberFragment();
                fragment.setListener(this);
                mNavigationFragment.pushFragmentAnimated(fragment, true);
                break;
            }
            case STATE_FINALIZE: {
                SelfOrderingFinalizeFragment fragment = new SelfOrderingFinalizeFragment();
                fragment.setListener(this);
                // Reads the self-checkout settings again instead of using mSelfCheckout.
                fragment.init(DBSelfCheckout.currentSelfCheckout(), mOrder);
                mNavigationFragment.pushFragmentAnimated(fragment, true);
                break;
            }
        }
    }

    @Override
    public void onPhoneNumberEntered(final String phoneNumber) {
        // Numbers shorter than three characters are ignored and the page stays as it is.
        if (phoneNumber.length() < 3) return;
        // Stored for the search callback, which matches on this value rather than on its result
        // argument.
        mLastSearchedPhoneNumber = phoneNumber;
        if (DBLoyaltyProgram.isSynergy()) {
            // Synergy loyalty takes the phone number as is, without a customer search
            DBOrder.OrderCustomerInfo customerInfo = new DBOrder.OrderCustomerInfo();
            customerInfo.cellPhone = phoneNumber;
            mOrder.setCustomerInfo(customerInfo);
            setState(STATE_PAYMENT_METHOD);
        } else {
            // Aborts any search still in flight, so mCustomerSearchSyncManager tracks only the
            // latest search.
            cancelCurrentSearch();
            mCustomerSearchSyncManager = CustomerSearchSyncManager.performCustomerSearch(
                    CustomerSearchTask.prepareParams(phoneNumber, CustomerSearchTask.SearchFilter.Phone),
                    mCustomersSearchCallback);
        }
    }

    private String mLastSearchedPhoneNumber;
    private CustomerSearchSyncManager mCustomerSearchSyncManager;

    private void cancelCurrentSearch() {
        if (mCustomerSearchSyncManager == null) return;
        mCustomerSearchSyncManager.abort();
    }

    private final Callback mCustomersSearchCallback = new Callback() {
        @Override
        public void onSuccess(Object result) {
            // Takes the first non-deleted local customer whose cellPhone or phone starts with the
            // searched digits, ordered by parentCustomerId; for example 555 matches 5551234.
            DBCustomer customer = new Select()
                    .from(DBCustomer.class)
                    .where("isDeleted = 0").and(
                            "(cellPhone LIKE ? OR phone LIKE ?)",
                            mLastSearchedPhoneNumber + "%",
                            mLastSearchedPhoneNumber + "%")
                    .orderBy("parentCustomerId")
                    .executeSingle();

            if (customer != null) {
                // A matched customer is replaced by its parent, or itself when getParentOrSelf
                // finds none, before being set on the order.
                DBCustomer parentCustomer = customer.getParentOrSelf();
                mOrder.setCustomer(parentCustomer);
            }

            // The phone number is kept on the order even when no customer matched.
            DBOrder.OrderCustomerInfo customerInfo = new DBOrder.OrderCustomerInfo();
            customerInfo.cellPhone = mLastSearchedPhoneNumber;
            mOrder.setCustomerInfo(customerInfo);

            setState(STATE_PAYMENT_METHOD);
            mCustomerSearchSyncManager = null;
        }

        @Override
        public void onError(Exception e) {
            // Only a toast is shown and the loyalty page stays, so the number can be entered
            // again.
            ICAlertDialog.toastError(R.string.error_cd_loyalty_customer_search);
            mCustomerSearchSyncManager = null;
        }
    };

    @Override
    public void onLoyaltyCanceled() {
        clearCustomer();
        setState(STATE_PAYMENT_METHOD);
    }

    /**
     * Drops loyalty info and switches to the guest customer; if no guest customer exists, the
     * customer already on the order stays.
     */
    private void clearCustomer() {
        mOrder.setCustomerInfo(null);
        DBCustomer customer = DBCustomer.getGuestCustomer();
        if (customer != null) mOrder.setCustomer(customer);
    }

    @Override
    public void onBackNavigation() {
        // Checked before popping: when only the root page is left, the parent listener also
        // navigates back, leaving checkout.
        boolean isInitialFragment = mNavigationFragment.getFragments().size() == 1;
        mNavigationFragment.popFragmentAnimated(true);

        if (getListener() != null && isInitialFragment) {
            getListener().onBackNavigation();
        }
    }

    @Override
    public void onPaymentMethodSelected(PaymentMethod method) {
        PaymentMethodPageFragment paymentMethodPageFragment = null;
        try {
            // Card payments use the self-ordering pin pad page, while other methods instantiate
            // their page class reflectively. Any exception leaves the page null, which is reported
            // below and keeps the current page.
            if (method.type == PaymentMethod.Type.CreditCard) {
                paymentMethodPageFragment = new SelfOrderingPinPadFragment();
            } else {
                paymentMethodPageFragment = (PaymentMethodPageFragment) method.getFragmentClass().newInstance();
            }
        } catch (Exception ignored) {}

        if (paymentMethodPageFragment == null) {
            ICAlertDialog.toastError("Failed to create payment method subpage");
            return;
        }

        // Loads the chosen page into the shared payment fragment before it is pushed.
        mPaymentFragment.showPaymentPage(mOrder, method, paymentMethodPageFragment);

        setState(STATE_PAYMENT);
    }

    @Override
    public void onPaymentFinished(DBPayment payment) {
        // The payment is stamped and appended, then the list is set back on the order so the
        // totals below include it.
        List<DBPayment> payments = mOrder.getPayments();
        payment.createdOn = DateUtil.sqlNow();
        payments.add(payment);
        mOrder.setPayments(payments);

        double chargeTotal = mOrder.getChargeTotal();
        double paidTotal = mOrder.getPaidTotal();
        // Counts as paid when the paid total reaches the charge, or when both amounts format to
        // the same currency string, which absorbs floating point differences too small to appear
        // in the formatted amount.
        boolean paid = paidTotal >= chargeTotal
                || Money.formatCurrency(paidTotal).equals(Money.formatCurrency(chargeTotal));
        if (paid) {
            DBCompany company = DBCompany.currentCompany();
            // When the company prompts for an order reference, the table number page comes first
            // and onTableNumberEntered finalizes afterwards.
            if (company != null && company.isOrderReferencePromptEnabled()) {
                setState(STATE_TABLE_NUMBER);
            } else {
                finalizeOrder();
            }
        } else {
            // Only a partial gift card payment reports the remaining amount; for example, a charge
            // of 20 with 15 paid formats 5 into the message. Every partial payment returns to
            // payment method selection.
            if (payment.getPaymentType() == PaymentMethod.Type.GiftCard) {
                String message = LocalizationManager.getString(R.string.self_checkout_partial_payment_message);
                double remaining = chargeTotal - paidTotal;
                String amountString = Money.formatCurrency(remaining);

                ICAlertDialog.success(String.format(message, amountString));
            }
            setState(STATE_PAYMENT_METHOD);
        }
    }

    @Override
    public void onPaymentCancelled(DBPayment payment) {
        // Pops the payment page without animation, returning to the page beneath it.
        mNavigationFragment.popFragmentAnimated(false);
    }

    private void finalizeOrder() {
        // The order is finalized and saved before the receipt page appears, so the receipt actions
        // below work on the saved order.
        mOrder.finalizeAndSave();
        setState(STATE_FINALIZE);
    }

    @Override
    public void onCloseButtonPressed() {
        if (getListener() != null) getListener().onStartNewOrder();
    }

    @Override
    public void onEmailButtonPressedWithEmail(String email) {
        DBOrderEmailReceipt emailReceipt = new DBOrderEmailReceipt();
        DBCompany company = DBCompany.currentCompany();
        emailReceipt.toEmail = email;
        // The sender is the company admin email, or null when no company is current.
        emailReceipt.fromEmail = company != null ? company.adminEmail : null;
        emailReceipt.orderId = mOrder.id;
        emailReceipt.orderMobileId = mOrder.mobileId;
        emailReceipt.saveWithoutRelations();
    }

    @Override
    public void onPhoneButtonPressedWithPhone(String phone) {
        DBOrderSmsReceipt smsReceipt = new DBOrderSmsReceipt();
        smsReceipt.phoneNumber = phone;
        smsReceipt.orderId = mOrder.id;
        smsReceipt.orderMobileId = mOrder.mobileId;
        smsReceipt.saveWithoutRelations();
    }

    @Override
    public void onOrderPrintButtonPressed() {
        ReceiptSettings receiptSettings = new ReceiptSettings(
            ReceiptSettings.RenderMode.RECEIPT_PRINT,
            ReceiptSettings.ReceiptType.CUSTOMER_COPY);

        OrderDetailsDialog.printReceiptForOrder(mOrder, receiptSettings, getChildFragmentManager());
    }

    @Override
    public void onTableNumberEntered(String number) {
        // The reference is set before finalizing so the finalize page title can show it.
        mOrder.setOrderReference(number);
        finalizeOrder();
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /**
     * Implemented by the parent: onBackNavigation leaves checkout from its root page, and
     * onStartNewOrder ends the session on a timeout or the close button.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onBackNavigation();
        void onStartNewOrder();
    }

    /**
     * Source-only marker for setState arguments, which take the STATE_ constants below.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {}
    public static final int STATE_LOYALTY = 0;
    public static final int STATE_PAYMENT_METHOD = 1;
    public static final int STATE_TABLE_NUMBER = 3;
    public static final int STATE_FINALIZE = 4;
    public static final int STATE_PAYMENT = 5;
}
