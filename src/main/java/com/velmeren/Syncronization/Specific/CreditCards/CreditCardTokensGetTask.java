/*
 * Fetches the stored card tokens of one customer for one provider and hands them to the optional
 * listener as new DBCreditCardToken objects filled from the reply. Each element of the data array
 * is mapped in turn. If any element fails, the whole result is dropped and reported through
 * onError. A missing array yields an empty list with success.
 */
package com.velmeren.Syncronization.Specific.CreditCards;

import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets the card tokens a customer keeps with a gateway; they are not stored on the device.
 */
public class CreditCardTokensGetTask extends AuthenticatedJsonTask {
    public interface GettingCreditCardTokensCompletionListener {
        void onGettingCreditCardTokensCompleted(boolean success, String errorMessage, List<DBCreditCardToken> creditCardTokens);
    }

    private final GettingCreditCardTokensCompletionListener mListener;

    public CreditCardTokensGetTask(Integer customerId, Integer creditCardProviderId, GettingCreditCardTokensCompletionListener listener) {
        super(0, "pos/tokens", prepareParams(customerId, creditCardProviderId));
        mListener = listener;
    }

    private static Map<String, Object> prepareParams(Integer customerId, Integer creditCardProviderId) {
        Map<String, Object> params = new HashMap<>();
        // Null ids are still put in the map, and how they are sent is up to the base class.
        params.put("customerId", customerId);
        params.put("creditCardProviderId", creditCardProviderId);
        return params;
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        List<DBCreditCardToken> tokens = new ArrayList<>();
        JSONArray data = json.optJSONArray(NODE_DATA);
        try {
            for (int i = 0; data != null && i < data.length(); i++) {
                DBCreditCardToken token = new DBCreditCardToken();
                // getJSONObject throws when an element is not an object, and that lands in the
                // catch below.
                token.mapPropertyValuesFromJSON(data.getJSONObject(i));
                tokens.add(token);
            }
        } catch (Exception e) {
            onError(e);
            return;
        }
        super.onReceivedValidJson(json);
        if (mListener != null) {
            mListener.onGettingCreditCardTokensCompleted(true, null, tokens);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        if (mListener != null) {
            mListener.onGettingCreditCardTokensCompleted(false, e.getMessage(), null);
        }
    }
}
