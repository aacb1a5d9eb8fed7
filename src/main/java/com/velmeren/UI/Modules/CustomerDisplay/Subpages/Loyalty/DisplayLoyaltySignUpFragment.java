/*
 * Shows a customer-facing loyalty panel in one of three layouts: a sign-up prompt, a link-sent
 * confirmation, or a rewards summary. The owner sets the state and the customer info through
 * setters, and each setter reruns invalidateView. That method builds the shared title, rebuilds
 * the rewards text from the current program, and shows only the layout that matches the state.
 * Setter calls made before the view exists are kept in fields and applied once onViewCreated runs
 * invalidateView. Button presses are forwarded to an EventListener obtained from the base
 * fragment.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages.Loyalty;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DisplayLoyaltySignUpFragment extends ICFragment {
    /**
     * State codes are compared only by equality in invalidateView and getSuccessMessageTitle, so
     * any value other than these three hides all three layouts and yields the greeting title.
     */
    public static final int STATE_SIGN_UP = 0;
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_INFO = 3;

    /**
     * Retained only in source, so the annotation marks intent for readers and tools and adds no
     * runtime check.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {}

    @State
    private int mState = STATE_SIGN_UP;

    private View mSignUpSuccessLayout;
    private TextView mSuccessTitleTextView;
    private View mSignUpLayout;
    private View mInfoLayout;
    private TextView mInfoTitleTextView;
    private TextView mInfoRewardsSummaryDisclaimerTextView;
    private TextView mInfoRewardsSummaryTextView;
    private CustomerInfo mCustomerInfo;

    /**
     * May be called before the view is created: invalidateView returns early then, and
     * onViewCreated applies the stored state later.
     */
    public void setState(@State int state) {
        mState = state;
        invalidateView();
    }

    public void setCustomerInfo(CustomerInfo customerInfo) {
        mCustomerInfo = customerInfo;
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot false, the container only supplies layout parameters, and the
        // framework attaches the returned view.
        View fragmentView = inflater.inflate(R.layout.fragment_customer_display_loyalty_signup, container, false);

        mSignUpSuccessLayout = fragmentView.findViewById(R.id.loyalty_sign_up_success_layout);
        mSuccessTitleTextView = fragmentView.findViewById(R.id.loyalty_success_title_text_view);

        mSignUpLayout = fragmentView.findViewById(R.id.loyalty_sign_up_layout);
        mInfoLayout = fragmentView.findViewById(R.id.loyalty_info_layout);

        mInfoTitleTextView = fragmentView.findViewById(R.id.loyalty_info_title_text_view);
        mInfoRewardsSummaryTextView = fragmentView.findViewById(R.id.loyalty_info_rewards_summary_text_view);
        mInfoRewardsSummaryDisclaimerTextView = fragmentView.findViewById(R.id.loyalty_info_rewards_disclaimer_text_view);

        Button signUpButton = fragmentView.findViewById(R.id.loyalty_sign_up_button);
        Button cancelButton = fragmentView.findViewById(R.id.loyalty_cancel_button);
        Button dismissButton = fragmentView.findViewById(R.id.loyalty_sign_up_dismiss_button);

        // Each handler looks the listener up at click time and skips the call when none is set, so
        // a press with no listener attached does nothing.
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventListener listener = getListener();
                if (listener != null) {
                    listener.onLoyaltySignUpPressed();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventListener listener = getListener();
                if (listener != null) {
                    listener.onLoyaltySignUpDeclined();
                }
            }
        });

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventListener listener = getListener();
                if (listener != null) {
                    listener.onLoyaltySignUpDismiss();
                }
            }
        });

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reapplies any state and customer info set before the views were found, since earlier
        // invalidateView calls returned early.
        invalidateView();
    }

    /**
     * Returns without doing anything until getView is non-null, because the cached view fields are
     * only assigned in onCreateView.
     */
    public void invalidateView() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        String successMessageTitle = getSuccessMessageTitle();

        mSuccessTitleTextView.setText(successMessageTitle);
        // The info layout reuses the success layout's title, so in the success state both show the
        // link-sent text.
        mInfoTitleTextView.setText(successMessageTitle);
        updateLoyaltySummary();

        mSignUpLayout.setVisibility(mState == STATE_SIGN_UP ? View.VISIBLE : View.GONE);
        mSignUpSuccessLayout.setVisibility(mState == STATE_SUCCESS ? View.VISIBLE : View.GONE);
        mInfoLayout.setVisibility(mState == STATE_INFO ? View.VISIBLE : View.GONE);
    }

    /**
     * Callers pass only a non-empty name. A one-letter name is fully upper-cased, so "j" becomes
     * "J", and "ana" becomes "Ana".
     */
    private static String getNormalizedGreetingName(String name) {
        // Upper-cases the first letter and leaves the rest as entered.
        return name.length() > 1
                ? name.substring(0, 1).toUpperCase() + name.substring(1)
                : name.toUpperCase();
    }

    /**
     * The success state uses the link-sent text whatever the customer. Otherwise the order's first
     * name is preferred, the loyalty record's name is used only when that is empty, and the
     * UNREGISTERED marker counts as no name.
     */
    private String getSuccessMessageTitle() {
        if (mState == STATE_SUCCESS) {
            return LocalizationManager.getString(R.string.loyalty_sign_up_link_sent);
        }

        String customerFirstName = "";
        boolean isLoyaltyApplicable = false;
        if (mCustomerInfo != null) {
            customerFirstName = mCustomerInfo.getFirstName();
            CustomerInfo.LoyaltyInfo loyaltyInfo = mCustomerInfo.getLoyaltyInfo();

            if (TextUtils.isEmpty(customerFirstName) && loyaltyInfo != null && loyaltyInfo.hasValidCustomerName()) {
                customerFirstName = loyaltyInfo.customerFirstName;
            }
            if (CustomerInfo.UNREGISTERED.equals(customerFirstName)) {
                customerFirstName = "";
            }

            Double availableAmount = loyaltyInfo != null ? loyaltyInfo.availableAmount : null;
            Double pointsBalance = loyaltyInfo != null ? loyaltyInfo.pointsBalance : null;

            // Loyalty counts as applicable when either the cash rewards or the points are strictly
            // positive, and this only matters when no name is left. For example, no name with a
            // points balance of 12 gives the generic loyalty message, while no name and no
            // balances gives the plain welcome.
            isLoyaltyApplicable = availableAmount != null && availableAmount > 0
                    || pointsBalance != null && pointsBalance > 0;
        }

        if (TextUtils.isEmpty(customerFirstName)) {
            return LocalizationManager.getString(isLoyaltyApplicable
                    ? R.string.customer_display_loyalty_message_generic
                    : R.string.customer_display_welcome);
        }
        // When a name is known, the greeting uses the capitalized name and ignores the balances.
        return LocalizationManager.getString(R.string.customer_display_loyalty_message, getNormalizedGreetingName(customerFirstName));
    }

    private void updateLoyaltySummary() {
        // Both texts stay empty, which clears the info views, when there is no customer info or no
        // current program.
        String loyaltySummary = "";
        String loyaltyRewardsMinInfo = "";

        DBLoyaltyProgram program = DBLoyaltyProgram.currentProgram();
        if (mCustomerInfo != null && program != null) {
            CustomerInfo.LoyaltyInfo loyaltyInfo = mCustomerInfo.getLoyaltyInfo();
            Double availableAmount = loyaltyInfo != null ? loyaltyInfo.availableAmount : null;
            Double pointsBalance = loyaltyInfo != null ? loyaltyInfo.pointsBalance : null;
            Double pointsUntilNextReward = loyaltyInfo != null ? loyaltyInfo.pointsUntilNextReward : null;

            // A null amount or the INVALID_REWARDS_AMOUNT marker means no amount is known, and the
            // summary then shows the not-available text in place of a formatted reward.
            boolean hasRewardsAmount = availableAmount != null && !availableAmount.equals(DBOrder.OrderCustomerInfo.INVALID_REWARDS_AMOUNT);
            String formattedAmount = LocalizationManager.getString(R.string.customer_display_loyalty_message_rewards_not_available);
            if (hasRewardsAmount) {
                formattedAmount = DBLoyaltyProgram.formatReward(availableAmount, true);
            }

            // Only built-in programs check redeemability; other programs and unknown amounts go to
            // the plain redeemable-today line.
            if (hasRewardsAmount && DBLoyaltyProgram.isBuiltIn(program)) {
                // An amount the program will not redeem is shown as zero redeemable next to the
                // full balance, plus a disclaimer with the program's minimal redeemable amount.
                // For example, an available 3.5 that is not redeemable gives a redeemable amount
                // of 0, so the details line pairs the formatted 0 with the 3.5 reward.
                double redeemableAmount = program.isRewardRedeemable(availableAmount) ? availableAmount : 0d;
                if (redeemableAmount > 0) {
                    loyaltySummary += LocalizationManager.getString(R.string.customer_display_loyalty_message_redeemable_today_format, formattedAmount);
                } else {
                    loyaltySummary += LocalizationManager.getString(R.string.customer_display_loyalty_message_rewards_details_format, Money.formatCurrency(redeemableAmount), formattedAmount);
                    loyaltyRewardsMinInfo += LocalizationManager.getString(R.string.customer_display_loyalty_message_min_redeemable_format, DBLoyaltyProgram.formatReward(program.minimalRedeemableAmount, false));
                }
            } else {
                loyaltySummary += LocalizationManager.getString(R.string.customer_display_loyalty_message_redeemable_today_format, formattedAmount);
            }

            // Each points line is appended after a blank line, and only when its value is present,
            // even if that value is zero.
            if (pointsBalance != null) {
                loyaltySummary += "\n\n" + LocalizationManager.getString(R.string.customer_display_loyalty_message_point_balance_format,
                        Money.formatDecimal(pointsBalance.doubleValue()));
            }

            if (pointsUntilNextReward != null) {
                loyaltySummary += "\n\n" + LocalizationManager.getString(R.string.customer_display_loyalty_message_next_reward_format,
                        Money.formatDecimal(pointsUntilNextReward.doubleValue()));
            }
        }

        mInfoRewardsSummaryTextView.setText(loyaltySummary);
        mInfoRewardsSummaryDisclaimerTextView.setText(loyaltyRewardsMinInfo);
    }

    /**
     * The cast throws ClassCastException if the base fragment holds a listener of another type, so
     * the owner has to set one that implements this interface.
     */
    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /**
     * One callback for each button: sign-up, cancel and dismiss.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onLoyaltySignUpPressed();
        void onLoyaltySignUpDeclined();
        void onLoyaltySignUpDismiss();
    }
}
