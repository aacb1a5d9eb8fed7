/*
 * A synced customer goes straight to the rewards request. Otherwise a single-customer upload runs
 * first, and the rewards request follows from its finish callback.
 */
package com.velmeren.Syncronization.Managers;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask;
import com.velmeren.Syncronization.Specific.SingleCustomerPutTask;

import java.util.List;

/**
 * Gets a customer's Astro rewards, uploading the customer first when the server does not know it.
 */
public final class AstroRewardsSyncManager {
    private AstroRewardsSyncManager() { }

    public static void requestAstroRewards(final DBCustomer customer,
                                           final TaskWithResultCompletionListener<List<GetAstroRewardsTask.AstroReward>> listener) {
        if (customer.isSynced()) {
            new GetAstroRewardsTask(customer, listener).execute();
            return;
        }
        new SingleCustomerPutTask(customer, new SingleCustomerPutTask.OnFinishListener() {
            @Override
            public void onCustomerSyncFinish(boolean isSuccess, String messageKey) {
                // Reads the stored customer again by mobileId, and asks for rewards only if the
                // upload succeeded and that row is synced. Otherwise the listener gets a failure
                // with the upload's message key, a null task and no rewards.
                DBCustomer syncedCustomer = DBCustomer.findByMobileId(DBCustomer.class, customer.mobileId);
                if (isSuccess && syncedCustomer != null && syncedCustomer.isSynced()) {
                    new GetAstroRewardsTask(syncedCustomer, listener).execute();
                } else {
                    listener.onCompleted(null, false, messageKey, null);
                }
            }
        }).execute();
    }
}
