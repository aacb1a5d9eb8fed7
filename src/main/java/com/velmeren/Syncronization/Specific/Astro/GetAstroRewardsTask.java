/*
 * A JSON web task that sends the customer id, turns the response's data array into reward objects
 * with Gson, then reports the list or a failure to one optional listener. The protected
 * constructor lets subclasses choose another request method, resource and parameters while keeping
 * the same parsing and reporting.
 */
package com.velmeren.Syncronization.Specific.Astro;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets the Astro loyalty rewards of a customer, each with the items it makes free and the store
 * products that match them.
 */
public class GetAstroRewardsTask extends AuthenticatedJsonTask {
    public static class AstroItem implements Serializable {
        public String id;
        public String sku;
        public double quantity;
    }

    /**
     * Field names must match the JSON keys, because Gson maps them by name.
     */
    public static class AstroReward implements Serializable {
        public String rewardId;
        public String programName;
        public int currentQuantity;
        public int targetQuantity;
        public int freeQuantity;
        public boolean isValid;
        public boolean addressRequired;
        public boolean emailRequired;
        public List<AstroItem> eligibleProducts = new ArrayList<>();
        public List<DBProductService.SearchItem> eligibleStoreProducts = new ArrayList<>();
    }

    public static class AstroRewards {
        public Integer customerId;
        public List<AstroReward> rewards = new ArrayList<>();
    }

    private final TaskWithResultCompletionListener<List<AstroReward>> mListener;

    public GetAstroRewardsTask(DBCustomer customer, TaskWithResultCompletionListener<List<AstroReward>> listener) {
        this(0, "pos/astro/rewards", prepareParams(customer), listener);
    }

    protected GetAstroRewardsTask(int method, String resource, Map<String, Object> params,
                                  TaskWithResultCompletionListener<List<AstroReward>> listener) {
        super(method, resource, params);
        mListener = listener;
    }

    private static Map<String, Object> prepareParams(DBCustomer customer) {
        Map<String, Object> params = new HashMap<>();
        params.put("customerId", customer.id);
        return params;
    }

    /**
     * A missing data array yields an empty list instead of null; malformed data throws, and the
     * caller handles it.
     */
    static List<AstroReward> parseRewards(JSONArray data) {
        if (data == null) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(data.toString(), new TypeToken<List<AstroReward>>() { }.getType());
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        List<AstroReward> rewards;
        try {
            // optJSONArray gives null when data is absent or not an array, and parseRewards turns
            // that into an empty list.
            rewards = parseRewards(json.optJSONArray(NODE_DATA));
        } catch (Exception e) {
            // A parse failure is reported as an error, and the base success handling is skipped.
            onError(e);
            return;
        }
        // The listener hears of success before the base handling runs.
        notifyCompletionListener(true, null, rewards);
        super.onReceivedValidJson(json);
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        // The message may be null when the exception carries none.
        notifyCompletionListener(false, e.getMessage(), null);
    }

    private void notifyCompletionListener(boolean success, String message, List<AstroReward> rewards) {
        // A null listener is allowed; results are then dropped.
        if (mListener != null) {
            mListener.onCompleted(this, success, message, rewards);
        }
    }
}
