/*
 * Holds one reversal record from the terminal as thirteen public string fields. Each field starts
 * as an empty string instead of null, so callers can read any field without a null check.
 */
package com.pax.poslink;

public class TORResponseInfo {
    public String RecordType = "";
    public String ReversalTimeStamp = "";
    public String HostResponseCode = "";
    public String HostResponseMessage = "";
    public String HostReferenceNumber = "";
    public String GatewayTransactionID = "";
    public String OrigAmount = "";
    public String MaskedPAN = "";
    public String BatchNo = "";
    public String ReversalAuthCode = "";
    public String OrigTransType = "";
    public String OrigTransDateTime = "";
    public String OrigTransAuthCode = "";
}
