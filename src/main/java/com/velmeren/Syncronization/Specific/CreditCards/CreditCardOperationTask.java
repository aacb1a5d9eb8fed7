/*
 * Sends one of the gateway operations in the enum to pos/creditcard/operation, carrying only its
 * numeric code as the operation parameter. The reply goes to the base class unchanged.
 */
package com.velmeren.Syncronization.Specific.CreditCards;

import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs a gateway operation that involves no card: voiding the last transaction, closing the batch.
 */
public class CreditCardOperationTask extends AuthenticatedJsonTask {
    public enum CreditCardOperation {
        /**
         * These numbers, not the ordinals, are what the request sends, so reordering the constants
         * does not change them.
         */
        Void(1),
        CloseBatch(2);

        private final int mValue;

        CreditCardOperation(int value) {
            mValue = value;
        }
    }

    public CreditCardOperationTask(CreditCardOperation operation) {
        super(1, "pos/creditcard/operation", prepareParams(operation));
    }

    private static Map<String, Object> prepareParams(CreditCardOperation operation) {
        Map<String, Object> params = new HashMap<>();
        params.put("operation", operation.mValue);
        return params;
    }
}
