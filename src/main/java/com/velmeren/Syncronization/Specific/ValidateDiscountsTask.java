/*
 * Asks the server whether a set of discounts, each with its cart quantity, may be applied for one
 * customer. The constructor turns the discount map into a list of parameter maps, one per
 * discount, and that list becomes the JSON array request body. The listener gets true for any
 * valid reply, and false with the error message otherwise. stop detaches the listener first, so a
 * stopped task reports nothing.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Encapsulates cloud call to verify that specified discounts can be applied to specified customer
 */
public class ValidateDiscountsTask extends AuthenticatedJsonTask {
    public interface ValidateDiscountsCompletionListener {
        void onValidateDiscountCompleted(boolean success, String errorMessage);
    }

    private static final String mResourceUrl = "pos/discounts/validate";
    /**
     * Built once in the constructor, then used both for the request body and for the params text.
     */
    private final List<Map<String, Object>> params;
    private ValidateDiscountsCompletionListener mListener;

    public ValidateDiscountsTask(HashMap<DBDiscount, Integer> discountsCartQuantity, DBCustomer customer, ValidateDiscountsCompletionListener listener) {
        // Parameters are null because getRequestBody builds the body from the params field.
        super(1, mResourceUrl, null);
        params = prepareParams(discountsCartQuantity, customer);
        mListener = listener;
    }

    @Override
    protected String getRequestBody() {
        // Two discounts produce a two-element array of objects. An empty discount map produces an
        // empty array.
        return new JSONArray(params).toString();
    }

    @Override
    public String getParamsJsonString() {
        // The Map.toString form is the fallback. If pretty printing fails, the error listener is
        // notified and the fallback is returned.
        String json = params.toString();
        try {
            json = new JSONArray(params).toString(4);
        } catch (Exception ex) {
            notifyListenerOfError(ex);
        }
        return json;
    }

    private static List<Map<String, Object>> prepareParams(HashMap<DBDiscount, Integer> discountsCartQuantity, DBCustomer customer) {
        List<Map<String, Object>> params = new ArrayList<>();
        for (Map.Entry<DBDiscount, Integer> entry : discountsCartQuantity.entrySet()) {
            Map<String, Object> singleSetOfParameters = new HashMap<>();
            DBDiscount discount = entry.getKey();
            Integer cartQuantity = entry.getValue();
            singleSetOfParameters.put("discountId", discount.id);
            singleSetOfParameters.put("discountLimitationType", discount.discountLimitationType);
            singleSetOfParameters.put("limitationTimes", discount.discountLimitation);
            // customer.id is read for every entry, so customer must not be null unless the map is
            // empty.
            singleSetOfParameters.put("customerId", customer.id);
            singleSetOfParameters.put("cartUsageTimes", cartQuantity);
            params.add(singleSetOfParameters);
        }
        return params;
    }

    @Override
    protected void onError(Exception e) {
        // The failure goes to the completion listener with the exception's message.
        notifyCompletionListeners(false, e.getMessage());
    }

    @Override
    public void stop() {
        // The listener is cleared before the base stop, so a late reply or error reaches no one.
        mListener = null;
        super.stop();
    }

    @Override
    protected void onReceivedValidJson(JSONObject response) {
        notifyCompletionListeners(true, null);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage) {
        if (mListener != null) {
            mListener.onValidateDiscountCompleted(success, errorMessage);
        }
    }
}
