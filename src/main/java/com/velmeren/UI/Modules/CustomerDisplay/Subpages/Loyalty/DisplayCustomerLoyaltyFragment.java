/*
 * Runs the loyalty lookup on the customer display as a small state machine. mState picks what a
 * child NavigationFragment shows: the phone input fragment at its root, or the sign-up fragment
 * pushed on top of it. A phone number of at least ten characters starts a customer search, whose
 * callback moves to sign-up when no customer matches or to loyalty info when one does. Outcomes go
 * to the host listener and, with the current order, through CustomerDisplayClient. The welcome
 * screens close after a delay through a posted runnable.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages.Loyalty;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Delete;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CustomerSearchSyncManager;
import com.velmeren.Syncronization.Specific.CustomerSearchTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.DisplayPhoneNumberInputFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DisplayCustomerLoyaltyFragment extends ICFragment implements DisplayPhoneNumberInputFragment.EventListener, DisplayLoyaltySignUpFragment.EventListener {
    public static final int STATE_IN_PROGRESS = 0;
    public static final int STATE_PHONE_INPUT = 1;
    public static final int STATE_LOYALTY_SIGN_UP = 2;
    public static final int STATE_LOYALTY_SUCCESS = 3;
    public static final int STATE_LOYALTY_INFO = 4;

    /**
     * Source-only marker for the STATE_ constants taken by setState and returned by getState; it
     * lists no values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {}

    /**
     * The child fragments are created with this fragment rather than with its view, so the same
     * instances are reused when the view is recreated.
     */
    private NavigationFragment mNavigationFragment = new NavigationFragment();
    private DisplayPhoneNumberInputFragment mPhoneNumberInputFragment = new DisplayPhoneNumberInputFragment();
    private DisplayLoyaltySignUpFragment mSignUpFragment = new DisplayLoyaltySignUpFragment();
    private View mNavigationContainer;
    private View mProgressBar;

    private OrderInfo mOrderInfo;

    private int mState = STATE_PHONE_INPUT;
    /**
     * The number from the latest search; the success callback looks the customer up by it, and
     * notifyLoyaltyInfoChanged writes it into the cell phone field.
     */
    private String mLastSearchedPhoneNumber;
    private CustomerSearchSyncManager mCustomerSearchSyncManager;

    /**
     * Posted by dismissAfter, and removed again in reset so that a pending close never fires after
     * the flow has restarted.
     */
    private Runnable mOnCloseWelcomeMessageRunnable = new Runnable() {
        @Override
        public void run() {
            reset();
            if (getListener() != null) {
                getListener().onCloseWelcomeMessage();
            }
        }
    };

    public DisplayCustomerLoyaltyFragment() {
        super();
    }

    public void setOrderInfo(OrderInfo orderInfo) {
        mOrderInfo = orderInfo;
    }

    /**
     * The search is aborted even without a view, but removing the pending close and returning to
     * phone input both need one.
     */
    public void reset() {
        cancelCurrentSearch();
        View view = getView();
        if (view == null) {
            return;
        }
        view.removeCallbacks(mOnCloseWelcomeMessageRunnable);
        setState(STATE_PHONE_INPUT);
    }

    public void setShowCloseButton(boolean showCloseButton) {
        mPhoneNumberInputFragment.setShowCloseButton(showCloseButton);
    }

    private void cancelCurrentSearch() {
        if (mCustomerSearchSyncManager != null) {
            mCustomerSearchSyncManager.abort();
            mCustomerSearchSyncManager = null;
        }
    }

    /**
     * A user activity notification with true is sent only on a change into phone input, so
     * repeated calls in that state send nothing. The state is stored before the view is refreshed.
     */
    private void setState(@State int state) {
        if (mState != state && state == STATE_PHONE_INPUT) {
            CustomerDisplayClient.getInstance().sendUserActivityNotification(mOrderInfo, true);
        }
        mState = state;
        invalidateView();
    }

    public @State int getState() {
        return mState;
    }

    /**
     * At most one close is pending because an earlier one is removed before reposting. The delay
     * is in milliseconds, so 0 closes on the next pass of the main loop.
     */
    private void dismissAfter(int timeout) {
        View view = getView();
        if (view != null) {
            view.removeCallbacks(mOnCloseWelcomeMessageRunnable);
            view.postDelayed(mOnCloseWelcomeMessageRunnable, timeout);
        }
    }

    private void showLoyaltySignUp() {
        pushFragment(mSignUpFragment);
        mSignUpFragment.setState(0);
    }

    /**
     * isSignedUp selects the sign-up screen mode and the dismiss delay: 30000 ms after signing up,
     * 15000 ms when showing existing loyalty info.
     */
    public void showLoyaltySuccess(boolean isSignedUp) {
        pushFragment(mSignUpFragment);

        if (isSignedUp) {
            mSignUpFragment.setState(1);
            dismissAfter(30000);
        } else {
            mSignUpFragment.setState(3);
            dismissAfter(15000);
        }
    }

    /**
     * A null customer clears the remembered number first, so the empty info sent by
     * notifyLoyaltyInfoChanged carries no phone.
     */
    public void showLoyaltyInfo(CustomerInfo customerInfo) {
        mSignUpFragment.setCustomerInfo(customerInfo);
        if (customerInfo == null) {
            mLastSearchedPhoneNumber = null;
            reset();
            notifyLoyaltyInfoChanged(null);
        } else {
            setState(STATE_LOYALTY_INFO);
        }
    }

    public void showLoading() {
        reset();
        setState(DisplayCustomerLoyaltyFragment.STATE_IN_PROGRESS);
    }

    private void showProgressBar(boolean show) {
        mNavigationContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The listener is rebound on every call. The push is skipped when the fragment is already on
     * top, so repeated refreshes in the same state don't stack copies.
     */
    private void pushFragment(ICFragment fragment) {
        fragment.setListener(this);
        if (mNavigationFragment.getTopFragment() != fragment) {
            mNavigationFragment.pushFragmentAnimated(fragment, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_loyalty, container, false);

        mNavigationContainer = view.findViewById(R.id.loyalty_container);
        mProgressBar = view.findViewById(R.id.loyalty_progress_bar);

        mPhoneNumberInputFragment.setLogoRes(R.drawable.customer_loyalty_star);
        mPhoneNumberInputFragment.setEnterPhoneMessageRes(R.string.customer_display_enter_phone);

        mNavigationFragment.setNavigationBarHiddenAnimated(true, false);
        mNavigationFragment.showDivider(false);

        // An empty stack means this is the first view, so the phone input becomes the root. On a
        // recreated view the stack is kept and only unwound to that root.
        if (mNavigationFragment.getFragments().empty()) {
            pushFragment(mPhoneNumberInputFragment);
        } else {
            mNavigationFragment.popToRootFragmentAnimated(false);
        }

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.loyalty_container, mNavigationFragment)
                .commit();

        return view;
    }

    /**
     * Clears the phone input on every refresh, then drives the navigation stack from mState. The
     * in-progress state leaves the stack alone and only switches the spinner on.
     */
    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        mPhoneNumberInputFragment.clear();

        switch (mState) {
            case STATE_LOYALTY_INFO:
                showLoyaltySuccess(false);
                break;
            case STATE_LOYALTY_SIGN_UP:
                showLoyaltySignUp();
                break;
            case STATE_LOYALTY_SUCCESS:
                showLoyaltySuccess(true);
                break;
            case STATE_PHONE_INPUT:
                mNavigationFragment.popToRootFragmentAnimated(false);
                break;
            case STATE_IN_PROGRESS:
                break;
        }

        showProgressBar(mState == STATE_IN_PROGRESS);
    }

    /**
     * Reapplies the spinner, because setState calls made while there was no view skipped
     * invalidateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        showProgressBar(mState == STATE_IN_PROGRESS);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setState(STATE_PHONE_INPUT);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            setState(STATE_PHONE_INPUT);
        }
    }

    @Override
    public void onPhoneEntered(String phoneNumber) {
        // Shorter input is ignored without a state change: 9 digits do nothing, while 10 start a
        // search.
        if (phoneNumber.length() < 10) {
            return;
        }

        mLastSearchedPhoneNumber = phoneNumber;
        setState(STATE_IN_PROGRESS);

        // For Synergy programs no search runs. The listener and the display get empty info holding
        // only the entered number, and this fragment leaves the state in progress.
        if (DBLoyaltyProgram.isSynergy()) {
            notifyLoyaltyInfoChanged(null);
            return;
        }

        if (Settings.isCustomerDisplayAppConfig()) {
            // Clear previously stored customers before a new search
            new Delete().from(DBCustomer.class).execute();
        }

        cancelCurrentSearch();

        mCustomerSearchSyncManager = CustomerSearchSyncManager.performCustomerSearch(CustomerSearchTask.prepareParams(phoneNumber, CustomerSearchTask.SearchFilter.Phone), mCustomersSearchCallback);
    }

    /**
     * A null argument becomes an empty info object. The cell phone is always overwritten with the
     * last searched number, which may be null. The listener hears first, then the display client,
     * and the sign-up fragment's customer is cleared last.
     */
    private void notifyLoyaltyInfoChanged(DBOrder.OrderCustomerInfo customerInfo) {
        if (customerInfo == null) {
            customerInfo = new DBOrder.OrderCustomerInfo();
        }

        customerInfo.cellPhone = mLastSearchedPhoneNumber;

        if (getListener() != null) {
            getListener().onCustomerSelected(new CustomerInfo(customerInfo));
        }
        CustomerDisplayClient.getInstance().sendCustomerInfo(mOrderInfo, customerInfo);

        mSignUpFragment.setCustomerInfo(null);
    }

    /**
     * Runs when a search finishes. onSuccess reads the result from the local DBCustomer table for
     * the searched phone instead of using the callback argument.
     */
    private Callback mCustomersSearchCallback = new Callback() {
        @Override
        public void onSuccess(Object context) {
            DBCustomer customer = DBCustomer.findByCellPhone(String.valueOf(mLastSearchedPhoneNumber));
            if (customer == null) {
                setState(DisplayCustomerLoyaltyFragment.STATE_LOYALTY_SIGN_UP);
            } else {
                // Only the parent account is displayed
                DBCustomer parentCustomer = customer.getParentCustomer();
                if (parentCustomer != null) {
                    customer = parentCustomer;
                }

                // Moving to loyalty info pushes the sign-up fragment before the listener, the
                // display client and the sign-up fragment receive the customer.
                setState(DisplayCustomerLoyaltyFragment.STATE_LOYALTY_INFO);
                CustomerInfo customerInfo = new CustomerInfo(customer, null);

                if (getListener() != null) {
                    getListener().onCustomerSelected(customerInfo);
                }

                CustomerDisplayClient.getInstance().sendCustomer(mOrderInfo, customer);
                mSignUpFragment.setCustomerInfo(customerInfo);
                mCustomerSearchSyncManager = null;
            }
        }

        @Override
        public void onError(Exception error) {
            ICAlertDialog.toastError(R.string.error_cd_loyalty_customer_search);
            setState(STATE_PHONE_INPUT);
            mCustomerSearchSyncManager = null;
        }
    };

    /**
     * While the number is being typed, the activity notification is sent with false; leaving the
     * input sends true.
     */
    @Override
    public void onPhoneEntering() {
        CustomerDisplayClient.getInstance().sendUserActivityNotification(mOrderInfo, false);
    }

    @Override
    public void onClosePhoneNumberInput() {
        if (getListener() != null) {
            getListener().onCloseLoyalty();
        }
        CustomerDisplayClient.getInstance().sendUserActivityNotification(mOrderInfo, true);
    }

    @Override
    public void onLoyaltySignUpPressed() {
        setState(STATE_LOYALTY_SUCCESS);
        // Signing up switches to the success screen, which starts the 30 s dismiss, and sends info
        // built with 0.0 that carries the searched number.
        notifyLoyaltyInfoChanged(new DBOrder.OrderCustomerInfo(0.0));
    }

    /**
     * Declining returns to phone input and sends empty customer info with no number, unlike
     * notifyLoyaltyInfoChanged.
     */
    @Override
    public void onLoyaltySignUpDeclined() {
        setState(STATE_PHONE_INPUT);
        CustomerDisplayClient.getInstance().sendCustomerInfo(mOrderInfo, new DBOrder.OrderCustomerInfo());
        CustomerDisplayClient.getInstance().sendUserActivityNotification(mOrderInfo, true);
    }

    @Override
    public void onLoyaltySignUpDismiss() {
        dismissAfter(0);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public interface EventListener extends ICFragment.EventListener {
        void onCloseLoyalty();
        void onCloseWelcomeMessage();
        void onCustomerSelected(CustomerInfo customerInfo);
    }
}
