/*
 * Shows a customer's Astro rewards in a popup and, when one is picked, checks that the customer
 * has the contact data the reward needs before opening the item-selection popup. The static show
 * sets the customer and rewards, and onCreateView passes the rewards to the hosted list fragment
 * and registers this popup as its listener. A missing email or address shows an error dialog and
 * closes the popup. Otherwise it opens AstroRewardItemsPopup for the chosen reward and closes
 * itself. The right button is hidden, so choosing happens only through the row buttons.
 */
package com.velmeren.UI.Modules.Register.Subpages.Astro;

import android.app.FragmentManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

public class AstroRewardsPopup extends AstroPopupBase implements AstroRewardsFragment.EventListener {

    /**
     * The single hosted list, returned by getFragment and fed in onCreateView.
     */
    private final AstroRewardsFragment mAstroRewardsFragment = new AstroRewardsFragment();

    private List<GetAstroRewardsTask.AstroReward> mAstroRewards;
    private DBCustomer mCustomer;

    public void setRewards(List<GetAstroRewardsTask.AstroReward> rewards) {
        mAstroRewards = rewards;
    }

    /**
     * Private, so the customer can only be supplied through the static show.
     */
    private void setCustomer(DBCustomer customer) {
        mCustomer = customer;
    }

    public static void show(FragmentManager fragmentManager, DBCustomer customer, List<GetAstroRewardsTask.AstroReward> rewards) {
        AstroRewardsPopup popup = new AstroRewardsPopup();
        popup.setCustomer(customer);
        popup.setRewards(rewards);
        popup.show(fragmentManager, LocalizationManager.getString(R.string.astro_rewards));
    }

    @Override
    protected ICFragment getFragment() {
        return mAstroRewardsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rewards and listener are set each time the view is created; a null rewards list is
        // stored but never bound.
        mAstroRewardsFragment.setPrograms(mAstroRewards);
        mAstroRewardsFragment.setListener(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected Button getRightButton() {
        Button button = super.getRightButton();
        // Hidden with INVISIBLE, which keeps the button's place in the layout.
        button.setVisibility(View.INVISIBLE);
        return button;
    }

    @Override
    public void onAstroRewardSelected(GetAstroRewardsTask.AstroReward astroReward) {
        // Without a reward or a customer, the popup just closes.
        if (astroReward != null && mCustomer != null) {
            if (astroReward.addressRequired || astroReward.emailRequired) {
                // Email is checked first, so when both are required and both are missing, only the
                // email error appears.
                if (astroReward.emailRequired && TextUtils.isEmpty(mCustomer.email)) {
                    ICAlertDialog.error(R.string.astro_email_required);
                    dismiss();
                    return;
                }
                if (astroReward.addressRequired) {
                    // The address counts only if street, city and postal code are non-empty and a
                    // state or province id is set; for example, an empty postal code shows the
                    // address error.
                    boolean validAddress = !TextUtils.isEmpty(mCustomer.address) &&
                            !TextUtils.isEmpty(mCustomer.city) &&
                            !TextUtils.isEmpty(mCustomer.zipPostal) &&
                            mCustomer.stateProvinceId != null;

                    if (!validAddress) {
                        ICAlertDialog.error(R.string.astro_addres_required);
                        dismiss();
                        return;
                    }
                }
            }

            // The item popup is shown through this popup's fragment manager, which is read before
            // dismiss runs.
            AstroRewardItemsPopup.show(getFragmentManager(), astroReward);
            dismiss();
        }
        else {
            dismiss();
        }


    }

    @Override
    protected int getTitleRes() {
        return R.string.astro_rewards;
    }
}
