/*
 * Additional response data held as strings that start empty, so a field never filled reads as ""
 * rather than null; ReportResponse carries one in its AddlRspData field.
 */
package com.pax.poslink;

public class AddlRspData {
    public String ACI = "";
    public String TransID = "";
    public String CardLevelResult = "";
    public String SourceReasonCode = "";
    public String BankNetData = "";
    public String POSEntryModeChg = "";
    public String TranEditErrCode = "";
    public String DiscProcCode = "";
    public String DiscPOSEntry = "";
    public String DiscRespCode = "";
    public String POSData = "";
    public String DiscTransQualifier = "";
    public String DiscNRID = "";
    /**
     * TrnmsnDateTime and LocalDateTime stay plain text; nothing here parses or checks them.
     */
    public String TrnmsnDateTime = "";
    public String OrigSTAN = "";
    public String CVVErrorCode = "";
    public String XCodeResp = "";
    public String AthNtwkID = "";
    public String TermEntryCapablt = "";
    public String POSEntryMode = "";
    public String ServCode = "";
    public String SpendQInd = "";
    public String WltID = "";
    public String LocalDateTime = "";
    public String EMVTags = "";
}
