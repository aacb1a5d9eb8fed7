/*
 * Collects extra transaction details as public strings, among them discount and charged amounts,
 * signature status, token, host reference, settlement date and validation code. Each field is
 * tagged with its key name through FieldName and starts empty.
 */
package com.pax.poslink.entity;

import com.pax.poslink.internal.Annotations.FieldName;

public class TransInfo {
    @FieldName(value = "DISAMT")
    public String DiscountAmount ="";
    @FieldName(value = "CHGAMT")
    public String ChargedAmount ="";
    @FieldName(value = "SIGNSTATUS")
    public String SignatureStatus ="";
    @FieldName(value = "FPS")
    public String Fps ="";
    @FieldName(value = "FPSSIGN")
    public String FpsSignature ="";
    @FieldName(value = "FPSRECEIPT")
    public String FpsReceipt ="";
    @FieldName(value = "TOKEN")
    public String Token ="";
    /**
     * Unlike the other keys in this class, this one is mixed case and is written exactly as HRef.
     */
    @FieldName(value = "HRef")
    public String HRef ="";
    @FieldName(value = "SN")
    public String SN ="";
    @FieldName(value = "SETTLEMENTDATE")
    public String SettlementDate ="";
    @FieldName(value = "HOSTECHODATA")
    public String HostEchoData ="";
    @FieldName(value = "PINSTATUSNUM")
    public String PinStatusNum ="";
    @FieldName(value = "VALCODE")
    public String ValidationCode ="";
    @FieldName(value = "USERLANGUAGESTATUS")
    public String UserLanguageStatus="";
    @FieldName(value = "GLOBALUID")
    public String GlobalUid ="";
}
