/*
 * Sends one house account operation to the server and stores the reply locally. The constructor
 * flattens a HouseAccountInfo into request parameters. On a valid reply, the returned account
 * replaces any local DBGiftCard with the same id, and the returned customer is stored and linked
 * to that account. Success, a parsing or storage failure and a request error each reach the
 * optional listener through notifyCompletionListeners. A response object is passed only on
 * success.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.Delete;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HouseAccountTask extends AuthenticatedJsonTask {

    private static final String mResourceUrl = "v2/pos/account";

    public interface HouseAccountCompletionListener {
        void onHouseAccountRequestCompleted(HouseAccountTask task, boolean success, String errorMessage, HouseAccountResponse response);
    }

    /**
     * An inner class, so each instance belongs to a task. A field stays null when the reply lacks
     * its part.
     */
    public class HouseAccountResponse {
        public DBCustomer customer;
        public DBGiftCard houseAccount;
        public String transactionData;

        @Override
        public String toString() {
            return String.format("Customer: %s, Account: %s, Transaction data: %s", customer, houseAccount, transactionData);
        }
    }

    /**
     * The caller fills the fields its operation needs. Every field goes into the parameter map,
     * set or not.
     */
    public static class HouseAccountInfo {
        public Integer operation;
        public String firstName;
        public String lastName;
        public String marketCardNumber;
        public String email;
        public String cellPhone;
        public String pin;
        public String resetHint;
        public String newPin;

        public String accountCellPhone;
        public String accountPin;
        public Integer accountId;

        public double amount;
        public String fingerprintData;

        @Override
        public String toString() {
            // operation must be set before this is called, since intValue is called on it. The pin
            // fields are not included in the text.
            return String.format("Operation: %s, Details: %s", String.valueOf(operation.intValue()),
                    firstName + "|" + lastName + "|" + marketCardNumber + "|" + cellPhone + "|" + email + "|" + amount + "|" + accountCellPhone);
        }
    }

    private HouseAccountInfo mAccountInfo;
    private HouseAccountCompletionListener mListener;

    public HouseAccountInfo getAccountInfo() {
        return mAccountInfo;
    }

    public HouseAccountTask(HouseAccountInfo accountInfo, HouseAccountCompletionListener listener) {
        // prepareParams is static because it has to run inside the super call, before any field of
        // this task is set.
        super(1, mResourceUrl, prepareParams(accountInfo));
        mAccountInfo = accountInfo;
        mListener = listener;
    }

    private static Map<String, Object> prepareParams(HouseAccountInfo accountInfo) {
        Map<String, Object> params = new HashMap<>();
        params.put("operation", accountInfo.operation);
        params.put("firstName", accountInfo.firstName);
        params.put("lastName", accountInfo.lastName);
        // marketCardNumber is sent under the name customerCode.
        params.put("customerCode", accountInfo.marketCardNumber);
        params.put("cellPhone", accountInfo.cellPhone);
        params.put("email", accountInfo.email);
        params.put("pin", accountInfo.pin);
        params.put("resetHint", accountInfo.resetHint);
        params.put("newPin", accountInfo.newPin);
        params.put("accountCellPhone", accountInfo.accountCellPhone);
        params.put("accountPin", accountInfo.accountPin);
        params.put("accountId", accountInfo.accountId);
        // amount is a primitive double, so it is 0.0 when unset rather than null.
        params.put("amount", accountInfo.amount);
        params.put("fingerprintData", accountInfo.fingerprintData);
        return params;
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);

        // No response object is passed on a request error.
        notifyCompletionListeners(false, e.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject response) {
        HouseAccountResponse accountResponse = new HouseAccountResponse();
        try {
            // A reply without data still reports success, with an empty response.
            JSONObject dataObject = response.optJSONObject("data");
            if (dataObject != null) {
                JSONObject accountObject = dataObject.optJSONObject("houseAccount");
                if (accountObject != null) {
                    // A missing id makes getInt throw, which lands in the catch below and reports
                    // failure.
                    Integer accountId = accountObject.getInt("id");
                    // Any local gift card matching the id as id or serverId is removed before
                    // insertion, so the account is not stored twice.
                    new Delete().from(DBGiftCard.class).where("id = ? OR serverId = ?", accountId, accountId).execute();
                    accountResponse.houseAccount = SyncableEntity.replaceFromJSON(DBGiftCard.class, accountObject, false);
                }

                JSONObject customerObject = dataObject.optJSONObject("customer");
                if (customerObject != null) {
                    accountResponse.customer = DBCustomer.replaceFromJSON(DBCustomer.class, customerObject);
                    // The customer is linked to null when the reply has no houseAccount.
                    accountResponse.customer.setHouseAccount(accountResponse.houseAccount);
                }

                accountResponse.transactionData = dataObject.optString(WebPaymentTask.NODE_TRANSACTION_DATA);
            }

        } catch (Exception e) {
            // Any parsing or database exception is reported as a failure with its message, and the
            // partly filled response is dropped.
            notifyCompletionListeners(false, e.getMessage(), null);
            return;
        }
        notifyCompletionListeners(true, null, accountResponse);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage, HouseAccountResponse response) {
        if (mListener != null) {
            mListener.onHouseAccountRequestCompleted(this, success, errorMessage, response);
        }
    }

    /**
     * Each constant carries a fixed code from 1 to 7, read through getValue.
     */
    public enum AccountOperation {
        Get(1),
        Create(2),
        UpdatePin(3),
        ResetPin(4),
        SetPin(5),
        Update(6),
        AddBalance(7);

        int mValue;

        AccountOperation(final int value) {
            mValue = value;
        }

        public int getValue() { return mValue; }
    }
}
