package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.isskit.Helpers.Callback;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the customers whose customer code, cell phone, phone or email equals one of the given
 * values; the callback gets the list of customers found.
 */
public class CustomerSearchExactTask extends EntitiesSearchTask {
    private static final String mResourceUrl = "v1/customer/search/exact";

    public CustomerSearchExactTask(Map<String, Object> searchParams, Callback callback) {
        super(mResourceUrl, searchParams, DBCustomer.class);
        setCallback(callback);
    }

    public static Map<String, Object> prepareParams(String customerCode, String cellPhone, String phone, String email) {
        Map<String, Object> params = new HashMap<>();
        params.put("customerCode", customerCode);
        params.put("cellPhone", cellPhone);
        params.put("phone", phone);
        params.put("email", email);
        return params;
    }

    @Override
    protected void notifyListenerOfStart() {
        super.notifyListenerOfStart();
        if (getCallback() != null) {
            getCallback().onProgress(null);
        }
    }
}
