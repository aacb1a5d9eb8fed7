/*
 * Carries the result of a manage command as public mutable fields. These are plain string values,
 * four nested holder objects, and nested classes for device application details and for PED
 * key-slot information made of counts and per-key-type lists. Its unpack override has an empty
 * body, so calling it leaves every field as it was.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.internal.Annotations.FieldName;

import java.util.ArrayList;
import java.util.List;

public class ManageResponse extends BaseResponse<ManageResponse> {

    /**
     * Fields from here through LabelSelected start as empty strings rather than null.
     */
    public String ResultCode = "";
    public String ResultTxt = "";
    public String SN = "";
    public String VarValue = "";
    public String VarValue1 = "";
    public String VarValue2 = "";
    public String VarValue3 = "";
    public String VarValue4 = "";
    public String ButtonNum = "";
    public String SigFileName = "";
    public String PinBlock = "";
    public String KSN = "";
    public String EntryMode = "";
    public String Track1Data = "";
    public String Track2Data = "";
    public String Track3Data = "";
    public String PAN = "";
    public String MaskedPAN = "";
    public String ExpiryDate = "";
    public String QRCode = "";
    public String Text = "";
    public String EMVData = "";
    public String ExtData = "";
    public String AuthorizationResult = "";
    public String SignatureFlag = "";
    public String TagList = "";
    public String ModelName = "";
    @Deprecated
    public String PrimaryFirmVersion = "";
    public String OSVersion = "";
    public String MacAddress = "";
    public String LinesPerScreen = "";
    public String CharsPerLine = "";
    public String CardInsertStatus = "";
    public String BarcodeType = "";
    public String BarcodeData = "";
    public String EncryptionTransmissionBlock = "";
    public String PinBypassStatus = "";
    public String CVVCode = "";
    public String ZipCode = "";
    public String SignStatus = "";
    public String LabelSelected = "";

    /**
     * Fields from here through EncryptedSensitiveTLVData have no initializer and start as null,
     * except HALOPerCardType, which starts empty. Readers need a null check for these but not for
     * the empty-string fields.
     */
    public String BlockValue;
    public String MaxNumber;
    public String WifiMac;
    public String AutoUploadIntervalTime;
    public String DurationInDays;
    public String DeleteSAFConfirmation;
    public String SAFMode;
    public String OnlinePINFlag;
    public String CeilingAmountPerCardType;
    public String HALOPerCardType = "";
    public String TotalCeilingAmount;
    public String Token;
    public String TokenSN;
    public String UploadMode;
    public String Checksum;
    public String ContactlessTransactionPath;
    public String StartDateTime;
    public String EndDateTime;
    public String ServiceCode;
    public String CardHolderName;
    public String EncryptedEMVTLVData;
    public String EncryptedSensitiveTLVData;

    /**
     * Each nested holder starts as a fresh empty instance, so its members can be read without a
     * null check unless the field is reassigned. The fully qualified type names keep each type
     * distinct from its same-named field.
     */
    public com.pax.poslink.VASResponseInfo VASResponseInfo = new com.pax.poslink.VASResponseInfo();
    public com.pax.poslink.entity.MultiMerchant MultiMerchant = new com.pax.poslink.entity.MultiMerchant();
    public com.pax.poslink.ManageResponse.DeviceInfo DeviceInfo = new com.pax.poslink.ManageResponse.DeviceInfo();
    public com.pax.poslink.ManageResponse.GetPEDInfoResponse GetPEDInfoResponse = new com.pax.poslink.ManageResponse.GetPEDInfoResponse();

    /**
     * Cvm through IssuerScriptResults also start as empty strings.
     */
    public String Cvm = "";
    public String TxnResult = "";
    public String TxnPath = "";
    public String IssuerScriptResults = "";
    @Override
    protected void unpack(com.pax.poslink.ManageResponse response) {

    }

    /**
     * One key-slot entry with its KCV, the element type of the TMK, TPK, TAK and TDK lists in
     * GetPEDInfoResponse.
     */
    public static class MasterSessionKeyInfo{
        public String KeySlot = "";
        public String KCV = "";
    }

    /**
     * Like MasterSessionKeyInfo plus a KSN; the element type of GetPEDInfoResponse.DUKPTKey.
     */
    public static class DUKPTKeyInfo{
        public String KeySlot = "";
        public String KSN = "";
        public String KCV = "";
    }

    public static class DeviceInfo {
        /**
         * The FieldName annotation gives each member an upper-case key name separate from its Java
         * field name.
         */
        @FieldName(value = "APPNAME")
        public String AppName = "";
        @FieldName(value = "APPVERSION")
        public String AppVersion = "";
    }

    /**
     * The three slot counts are strings that start as null, while every key list starts empty
     * rather than null.
     */
    public static class GetPEDInfoResponse {
        public String MasterAvailableKeySlotCount;
        public String SessionAvailableKeySlotCount;
        public String DUKPTAvailableKeySlotCount;
        public List<DUKPTKeyInfo> DUKPTKey= new ArrayList<>();
        public List<MasterSessionKeyInfo> TMK= new ArrayList<>();
        public List<MasterSessionKeyInfo> TPK= new ArrayList<>();
        public List<MasterSessionKeyInfo> TAK= new ArrayList<>();
        public List<MasterSessionKeyInfo> TDK= new ArrayList<>();
    }
}
