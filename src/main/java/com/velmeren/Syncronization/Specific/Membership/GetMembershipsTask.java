/*
 * Requests the memberships of one customer as DBMembershipInfo entities and reports through the
 * callback set in the constructor. The parameter map holds only customerId, which may be null.
 */
package com.velmeren.Syncronization.Specific.Membership;

import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.Syncronization.Specific.SpecialGetTask;
import com.velmeren.isskit.Helpers.Callback;

import java.util.HashMap;
import java.util.Map;

/**
 * Gets the memberships of a customer.
 */
public class GetMembershipsTask extends SpecialGetTask {
    public GetMembershipsTask(Integer customerId, Callback callback) {
        super(0, "pos/memberships", prepareParams(customerId), DBMembershipInfo.class);
        setCallback(callback);
    }

    private static Map<String, Object> prepareParams(Integer customerId) {
        Map<String, Object> params = new HashMap<>();
        params.put("customerId", customerId);
        return params;
    }
}
