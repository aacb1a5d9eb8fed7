/*
 * Uploads locally stored credit card tokens, then deletes the local rows the server acknowledged.
 * The reply's data.map array holds objects whose key is a token's mobileId. These keys are joined
 * into an SQL IN list, and the matching rows are removed.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.Delete;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Synchronization.StandardPutTask;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardTokenPutTask extends StandardPutTask {
    public CreditCardTokenPutTask() {
        super("pos/tokens", DBCreditCardToken.class);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject response) throws ParseException, InstantiationException, JSONException, IllegalAccessException {
        logServerResponse();

        JSONObject data = response.getJSONObject("data");
        String tokensMobileIds = ListHelper.join(ListHelper.select(data.getJSONArray("map"), new ListHelper.ItemDelegate<JSONObject, Long>() {
            @Override
            public Long getItem(JSONObject item) {
                // optLong yields 0 when an entry has no key, so such an entry puts 0 in the list.
                return item.optLong("key");
            }
        }));

        // The joined ids are written straight into the SQL text rather than bound as arguments.
        new Delete().from(getEntityClass())
                .where(String.format("%s IN (%s)", "mobileId", tokensMobileIds))
                .execute();
    }
}
