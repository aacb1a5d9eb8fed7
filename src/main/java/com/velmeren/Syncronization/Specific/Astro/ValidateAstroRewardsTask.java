package com.velmeren.Syncronization.Specific.Astro;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;

import java.util.List;

/**
 * Asks whether the rewards redeemed in an order are still valid; each reward comes back with its
 * isValid flag.
 */
public class ValidateAstroRewardsTask extends GetAstroRewardsTask {
    private final GetAstroRewardsTask.AstroRewards mRewards;

    public ValidateAstroRewardsTask(GetAstroRewardsTask.AstroRewards rewards,
                                    TaskWithResultCompletionListener<List<GetAstroRewardsTask.AstroReward>> listener) {
        super(1, "pos/astro/rewards/validate", null, listener);
        mRewards = rewards;
    }

    @Override
    protected String getRequestBody() {
        return JsonParser.toJson(mRewards);
    }
}
