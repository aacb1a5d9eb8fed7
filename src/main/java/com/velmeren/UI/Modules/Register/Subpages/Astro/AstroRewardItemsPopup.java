/*
 * Shows a popup in which the user picks one product to redeem for a single Astro reward, hosting a
 * list fragment filled with that reward's eligible store products. The static show builds the
 * popup, stores the reward and displays it, and onCreateView passes the store products to the
 * fragment before the base class builds the view. Pressing the right button matches the selected
 * product against the reward's eligible items using the current company's Astro configuration. On
 * a match it broadcasts a register-module activation carrying the reward, the matched item and the
 * product, and every path through the handler ends by dismissing the popup.
 */
package com.velmeren.UI.Modules.Register.Subpages.Astro;

import android.app.FragmentManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class AstroRewardItemsPopup extends  AstroPopupBase {

    /**
     * Created once per popup and returned by getFragment, so the instance that receives the free
     * items is the same one later asked for the selection.
     */
    private final AstroRewardItemsFragment mAstroRewardItemsFragment = new AstroRewardItemsFragment();

    /**
     * Set only through setReward before the popup is shown; if it stays null, the list gets no
     * items and the select button only dismisses.
     */
    private GetAstroRewardsTask.AstroReward mReward;

    public void setReward(GetAstroRewardsTask.AstroReward reward) {
        mReward = reward;
    }

    public static void show(FragmentManager fragmentManager, GetAstroRewardsTask.AstroReward reward) {
        AstroRewardItemsPopup popup = new AstroRewardItemsPopup();
        popup.setReward(reward);
        popup.show(fragmentManager, LocalizationManager.getString(R.string.select_item_to_redeem));
    }

    @Override
    protected ICFragment getFragment() {
        return mAstroRewardItemsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Skipped when no reward was set, leaving the fragment's item list untouched.
        if (mReward != null) {
            mAstroRewardItemsFragment.setFreeItems(mReward.eligibleStoreProducts);
        }
        // Items are handed over before delegating, so they are in place when the base class builds
        // the view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected Button getRightButton() {
        // Reuses the base class's button, relabels it and replaces its click listener with the
        // selection handler.
        Button okButton = super.getRightButton();
        okButton.setText(R.string.option_select);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectButtonPressed();
            }
        });
        return okButton;
    }

    private void selectButtonPressed() {
        final DBCompany company = DBCompany.currentCompany();
        final DBProductService.SearchItem selectedProduct = mAstroRewardItemsFragment.getSelectedProduct();
        // Four conditions must all hold: a current company, a reward, a non-empty reward id and a
        // selected product. If any is missing, the popup just closes.
        if (company != null && mReward != null && !TextUtils.isEmpty(mReward.rewardId) && selectedProduct != null) {
            final DBCompany.AstroConfiguration astroConfiguration = company.getAstroConfiguration();
            // Picks the first eligible item that the match delegate accepts, and the null check
            // below handles the case where none matched.
            final GetAstroRewardsTask.AstroItem rewardProduct = ListHelper.firstOrDefault(mReward.eligibleProducts, new ListHelper.ItemDelegate<GetAstroRewardsTask.AstroItem, Boolean>() {
                @Override
                public Boolean getItem(GetAstroRewardsTask.AstroItem astroItem) {
                    // The company configuration captured above decides whether this Astro item
                    // corresponds to the product chosen in the list.
                    return astroConfiguration.matchProduct(astroItem, selectedProduct);
                }
            });
            if (rewardProduct == null) {
                dismiss();
                return;
            }
            // The register module type is resolved for the current company, and the three values
            // travel in the broadcast under these string keys.
            IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                    .putUserInfo("astroReward", mReward)
                    .putUserInfo("astroItem", rewardProduct)
                    .putUserInfo("product", selectedProduct)
                    .broadcast();
            dismiss();
        }
        else {
            dismiss();
        }
    }

    @Override
    protected int getTitleRes() {
        // The same string that show passes when it displays the popup.
        return R.string.select_item_to_redeem;
    }
}
