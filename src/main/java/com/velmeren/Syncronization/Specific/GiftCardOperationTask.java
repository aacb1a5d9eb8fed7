package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.Map;

/**
 * Looks gift cards up: by "code" the one card (its amount and transaction data), by "giftCards"
 * (server ids) the remaining amount of each.
 */
public class GiftCardOperationTask extends AuthenticatedJsonTask {
    public GiftCardOperationTask(Map<String, Object> params) {
        super(1, "pos/giftcards/check", params);
    }
}
