/*
 * Carries the parameters of a management request to the terminal as public fields that callers
 * assign directly, with -1 marking unset int codes and empty strings marking unset text. Nested
 * holder classes group related settings; each holder is created along with the request as a
 * non-null empty object, so callers can fill in its fields without allocating it. The Parse
 * methods turn names into int codes by a trimmed lookup in POSLinkCommon tables. pack() returns
 * the object itself, and ConvertSigToPic forwards to SignatureConverter.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.MultiMerchant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ManageRequest extends BaseRequest<ManageRequest> {

    /**
     * -1 means no type has been chosen; a valid value comes from ParseTransType, which counts from
     * 1, while EDCType and Trans take 0-based codes from their Parse methods.
     */
    public int TransType = -1;
    public int EDCType = -1;
    public int Trans = -1;
    public String VarName = "";
    public String VarValue = "";
    public String VarName1 = "";
    public String VarValue1 = "";
    public String VarName2 = "";
    public String VarValue2 = "";
    public String VarName3 = "";
    public String VarValue3 = "";
    public String VarName4 = "";
    public String VarValue4 = "";
    public String Title = "";
    public String Button1 = "";
    public String Button2 = "";
    public String Button3 = "";
    public String Button4 = "";
    public String DisplayMessage = "";
    public String DisplayMessage2 = "";
    public String X = "";    //   This parameter specify the x-coordinate of the image.
    public String Y = "";    //   This parameter specify the y-coordinate of the image.
    public String W = "";    //   This parameter specify the width of the image.
    public String H = "";    //   This parameter specify the height of the image.
    public String ImagePath = "";
    public String ImageName = "";
    /**
     * An int defaulting to 0, unlike the string fields around it.
     */
    public int Upload = 0;
    public String HRefNum = "";
    public String TimeOut = "";

    public String ThankYouTitle = "";
    public String ThankYouMessage1 = "";
    public String ThankYouMessage2 = "";
    public String ThankYouTimeOut = "";
    public String AccountNumber = "";

    /**
     * Preset to "1" rather than empty, so it stays non-empty unless the caller clears it.
     */
    public String EncryptionType = "1";
    public String KeySlot = "";
    public String PinMinLength = "";
    public String PinMaxLength = "";
    @Deprecated
    public String NullPinFlag = "";
    public String NullPin = "";
    public String PINBypass = "";
    public String PinAlgorithm = "";
    public String MagneticSwipeEntryFlag = "";
    public String ManualEntryFlag = "";
    public String ContactlessEntryFlag = "";
    public String ContactEMVEntryFlag = "";
    public String ScannerEntryFlag = "";
    public String FrontCameraFlag = "";
    public String RearCameraFlag = "";
    public String ExpiryDatePrompt = "";
    public String EncryptionFlag = "";
    public String MINAccountLength = "";
    public String MAXAccountLength = "";

    public String InputType = "";
    public String DefaultValue = "";
    public String MINLength = "";
    public String MAXLength = "";


    public String FileName = "";
    public String SigSavePath = "";
    public String Amount = "";
    public String CashBackAmt = "";
    public String SurchargeAmt = "";
    public String TipAmt = "";
    public String TaxAmt = "";
    public String CurrencyCode = "";
    public String CountryCode = "";
    public String MerchantDecision = "";
    public String ExtData = "";
    public String OnlineAuthorizationResult = "";
    public String ResponseCode = "";
    public String AuthorizationCode = "";
    public String IssuerAuthenticationData = "";
    public String IssuerScript1 = "";
    public String IssuerScript2 = "";
    public String Message1 = "";
    public String Message2 = "";
    public String TLVType = "";
    public String TagList = "";
    public String EMVData = "";
    public String SAFMode = "";
    public String StartDateTime = "";
    public String EndDateTime = "";
    public String DurationInDays = "";
    public String MaxNumber = "";
    public String TotalCeilingAmount = "";
    public String CeilingAmountPerCardType = "";
    public String HALOPerCardType = "";
    public String SAFUploadMode = "";
    public String AutoUploadIntervalTime = "";
    public String DeleteSAFConfirmation = "";
    public String ButtonColor1 = "";
    public String ButtonColor2 = "";
    public String ButtonColor3 = "";
    public String Text = "";
    public String ButtonKey1 = "";
    public String ButtonKey2 = "";
    public String ButtonKey3 = "";
    public String EnableHardKey = "";
    public String HardKeyList = "";
    public String LastReceipt = "";
    public String RefNum = "";
    public String ECRRefNum = "";
    public String PrintCopy = "";
    public String PrintData = "";
    public String TopDown = "";
    public String TaxLine = "";
    public String TotalLine = "";
    public String ImageDescription = "";
    public String ItemData = "";
    public String EmvKernelConfigurationSelection = "";

    public String TransactionDate = "";
    public String TransactionTime = "";
    public String CurrencyExponent = "";
    public String CVVPrompt = "";
    public String ZipCodePrompt = "";
    public String FallbackSwipeEntryFlag = "";
    public String MerchantCategoryCode = "";

    public String SignatureBox = "";


    public String Label1 = "";
    public String Label2 = "";
    public String Label3 = "";
    public String Label4 = "";

    public String Label1Property = "";
    public String Label2Property = "";
    public String Label3Property = "";
    public String Label4Property = "";

    public String ButtonType = "";


    public String PaddingChar = "";


    public String TrackDataSentinel = "";

    public String CameraScanReader = "";

    public String VASProgram = "";
    public String VASMode = "";
    /**
     * These three holders are created with the request, so their fields can be assigned at once;
     * each starts with empty strings and, in the push-service holder, empty lists.
     */
    public GoogleSmartTap GoogleSmartTapData = new GoogleSmartTap();
    public ApplePayVAS ApplePayVASData = new ApplePayVAS();
    public GoogleSmartTapPushService GoogleSmartTapPushServiceData = new GoogleSmartTapPushService();
    public String TokenCommand = "";
    public String Token = "";
    public String TokenSN = "";
    /**
     * Defaults to "0" instead of empty.
     */
    public String ContinuousScreen = "0";
    public String M1Command = "";
    public String BlockNo = "";
    public String Password = "";
    public String PasswordType = "";
    public String BlockValue = "";
    public String UpdateBlockNo = "";
    public String TransactionSequenceNumber = "";
    public String LineItemAction = "";
    public String ItemIndex = "";
    public String PinpadType = "";
    public String SourceKeyType = "";
    public String SourceKeyIndex = "";
    public String DestinationKeyType = "";
    public String DestinationKeyValue = "";
    public String DestinationKeyIndex = "";
    public String CheckMode = "";
    public String CheckBuffer = "";
    public String InputData = "";
    public String EncryptionBitmap = "";
    public String MACKeySlot = "";
    public String MACWorkMode = "";
    public String EncryptionKeySlot = "";
    public String FallbackInsertEntryFlag = "";
    public String AcceptedCardType = "";

    public String AmountLine = "";
    /**
     * Also created with the request, so MultiMerchant fields can be set without a null check.
     */
    public MultiMerchant MultiMerchant = new MultiMerchant();
    public String KeyType = "";
    public String BarcodeType = "";
    public String BarcodeData = "";
    public String FileType = "";
    public String FilePath = "";
    public String ReceiptPrint = "";
    public String ContactlessCVMLimit = "";

    public String MACKeyType = "";
    public String KSNFlag = "";

    public ManageRequest() {

    }

    // trans types are numbered from 1
    public int ParseTransType(String sTransType) {
        for (int i = 0; i < POSLinkCommon.manageTransTypes.length; i++) {
            // Both sides are trimmed before comparison; the first table entry yields 1, the third
            // yields 3, and no match yields -1.
            if (sTransType.trim().compareTo(POSLinkCommon.manageTransTypes[i].trim()) == 0) {
                return i + 1;
            }
        }
        return -1;
    }


    public int ParseEDCType(String sEdcType) {
        for (int i = 0; i < POSLinkCommon.edcTypes.length; i++) {
            // The same trimmed match, but the result is the 0-based index, so the first entry
            // yields 0.
            if (sEdcType.trim().compareTo(POSLinkCommon.edcTypes[i].trim()) == 0) {
                return i;
            }
        }
        return -1;
    }

    public int ParseTrans(String sTrans) {
        for (int i = 0; i < POSLinkCommon.paymentTransTypes.length; i++) {
            // Looks the name up in the payment transaction table, not the manage table, and
            // returns its 0-based index, or -1 when it is absent.
            if (sTrans.trim().compareTo(POSLinkCommon.paymentTransTypes[i].trim()) == 0) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected ManageRequest pack() {
        return this;
    }


    /**
     * A plain field holder; every value is a string that starts empty.
     */
    public static class GoogleSmartTap {
        public String GoogleSmartTapCap = "";
        public String CollectID = "";
        public String StoreLocalID = "";
        public String TerminalID = "";
        public String MerchantName = "";
        public String MerchantCategory = "";
        public String ServiceType = "";
        public String Security = "";
        public String EndTap = "";
        public String OseToPpse = "";
    }

    /**
     * A plain field holder of three strings, each starting empty.
     */
    public static class ApplePayVAS {
        public String MerchantID = "";
        public String UrlMode = "";
        public String Url = "";
    }

    /**
     * Besides its string fields it holds three lists of small entry classes that callers append
     * to; each list starts empty and non-null.
     */
    public static class GoogleSmartTapPushService {
        public String Security = "";
        public String GoogleSmartTapCap = "";
        public String CollectID = "";

        public static class ServiceUsage {
            public String UsageID = "";
            public String State = "";
            public String Title = "";
            public String Describe = "";
        }
        public List<ServiceUsage> ServiceUsages = new ArrayList<>();

        public static class ServiceUpdate {
            public String UpdateID = "";
            public String UpdateOperation = "";
            public String UpdatePayload = "";
        }
        public List<ServiceUpdate> ServiceUpdates = new ArrayList<>();

        public static class NewService {
            public String Type = "";
            public String Title = "";
            public String Uri = "";
        }
        public List<NewService> NewServices = new ArrayList<>();

        public String EndTap = "";
    }


    public int ConvertSigToPic(String sigPath, String picPath, String imageFormat) throws IOException {
        // Passes the three arguments unchanged to SignatureConverter.convertToPicture, returns its
        // int result, and lets its IOException propagate.
        return SignatureConverter.convertToPicture(sigPath, picPath, imageFormat);
    }

}
