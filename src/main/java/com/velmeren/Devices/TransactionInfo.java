/*
 * Mutable holder for one payment's outcome: result flag and message, approved and tip amounts
 * (boxed, so null when absent), identifiers, masked card data and the raw response. toString
 * leaves out the holder name and raw response.
 */
package com.velmeren.Devices;

public class TransactionInfo {
    public boolean mIsSuccessful;
    public String mResultMessage;

    public Double mApprovedAmount;
    public Double mTipAmount;

    public String mTransactionId;
    public String mAuthorizationCode;
    public String mMaskedPan;
    public String mCardType;
    // "LAST/FIRST"
    public String mCardHolderName;

    public String mRawResponse;

    @Override
    public String toString() {
        return String.format("TransactionInfo{successful=%s, message=%s, amount=%s, tip=%s, id=%s, auth=%s, card=%s %s}",
                mIsSuccessful, mResultMessage, mApprovedAmount, mTipAmount, mTransactionId, mAuthorizationCode,
                mCardType, mMaskedPan);
    }
}
