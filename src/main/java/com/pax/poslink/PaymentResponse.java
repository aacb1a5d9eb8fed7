package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.entity.CardInfo;
import com.pax.poslink.entity.EmvTag;
import com.pax.poslink.entity.FleetCard;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.entity.Restaurant;
import com.pax.poslink.entity.TransInfo;
import com.pax.poslink.internal.Annotations.FieldName;

import java.io.IOException;

public class PaymentResponse extends BaseResponse<PaymentResponse> {
    /**
     * Authorization code from host
     */
    public String AuthCode = "";
    /**
     * Approved amount
     */
    public String ApprovedAmount = "";

    /**
     * AVS response
     */
    public String AvsResponse = "";
    /**
     * Bogus account number
     */
    public String BogusAccountNum = "";
    /**
     * Card type
     */
    public String CardType = "";
    /**
     * CV Response
     */
    public String CvResponse = "";
    /**
     * Result code from Host
     */
    public String HostCode = "";
    /**
     * Host response message
     */
    public String HostResponse = "";
    /**
     * Returned message
     */
    public String Message = "";
    /**
     * Reference number
     */
    public String RefNum = "";
    /**
     * Raw response
     */
    public String RawResponse = "";

    /**
     * Remaining balance on card
     */
    public String RemainingBalance = "";
    /**
     * Extra balance
     */
    public String ExtraBalance = "";
    /**
     * Requested amount
     */
    public String RequestedAmount = "";
    /**
     * Result code
     */
    public String ResultCode = "";
    /**
     * Result detail
     */
    public String ResultTxt = "";
    /**
     * Date/time stamp of the transaction
     */
    public String Timestamp = "";
    /**
     * File name of signature file
     */
    public String SigFileName = "";
    /**
     * Signature data
     */
    public String SignData = "";
    /**
     * Transaction integrity class
     */
    public String TransactionIntegrityClass = "";
    /**
     * VAS response info
     */
    public VASResponseInfo VASResponseInfo = new VASResponseInfo();

    /**
     * TOR response info
     */
    public TORResponseInfo TORResponseInfo = new TORResponseInfo();
    /**
     * Additional Response Data
     */
    public AddlRspData AddlRspData = new AddlRspData();
    public Restaurant Restaurant = new Restaurant();

    public MultiMerchant MultiMerchant = new MultiMerchant();

    public CardInfo CardInfo = new CardInfo();

    public FleetCard FleetCard = new FleetCard();

    public PaymentTransInfo PaymentTransInfo = new PaymentTransInfo();

    public PaymentEmvTag PaymentEmvTag = new PaymentEmvTag();

    /**
     * Extended data
     */
    public String ExtData = "";
    public String GiftCardType = "";
    public String TransactionRemainingAmount = "";
    public String DebitAccountType = "";
    public String HostDetailedMessage = "";
    public String GatewayTransactionID = "";
    public String RetrievalReferenceNumber = "";
    public String MaskedPAN = "";
    public String Track1Data = "";
    public String Track2Data = "";
    public String Track3Data = "";
    public String EDCType = "";

    public static class PaymentEmvTag extends EmvTag {
        @FieldName(value = "AC")
        public String Ac = "";
        @FieldName(value = "AIP")
        public String Aip = "";
        @FieldName(value = "AVN")
        public String Avn = "";
        @FieldName(value = "IAUTHD")
        public String IssuerAuthData = "";
        @FieldName(value = "CDOL2")
        public String Cdol2 = "";
        @FieldName(value = "HRED")
        public String Hred = "";
        @FieldName(value = "TACDEFAULT")
        public String TacDefault = "";
        @FieldName(value = "TACDENIAL")
        public String TacDenial = "";
        @FieldName(value = "TACONLINE")
        public String TacOnline = "";
        @FieldName(value = "IACDEFAULT")
        public String IacDefault = "";
        @FieldName(value = "IACDENIAL")
        public String IacDenial = "";
        @FieldName(value = "IACONLINE")
        public String IacOnline = "";
        @FieldName(value = "AUC")
        public String Auc = "";
    }

    public static class PaymentTransInfo extends TransInfo {
        @FieldName(value = "ORIGTIP")
        public String OrigTip = "";
        @FieldName(value = "EDCTYPE")
        public String EdcType = "";
        @FieldName(value = "PRINTLINE1")
        public String PrintLine1 = "";
        @FieldName(value = "PRINTLINE2")
        public String PrintLine2 = "";
        @FieldName(value = "PRINTLINE3")
        public String PrintLine3 = "";
        @FieldName(value = "PRINTLINE4")
        public String PrintLine4 = "";
        @FieldName(value = "PRINTLINE5")
        public String PrintLine5 = "";
        @FieldName(value = "EWICBENEFITEXPD")
        public String EwicBenefitExpd = "";
        @FieldName(value = "EWICBALANCE")
        public String EwicBalance = "";
        @FieldName(value = "EWICDETAIL")
        public String EwicDetail = "";
        @FieldName(value = "REVERSEDAMT")
        public String ReverseAmount = "";
        @FieldName(value = "REVERSALSTATUSNUM")
        public String ReversalStatus = "";
        @FieldName(value = "TOKENSERIALNUMBER")
        public String TokenSerialNum = "";
    }


    public int ConvertSigToPic(String src,String dest, String imageFormat) throws IOException {
    	return SignatureConverter.convertToPicture(src, dest, imageFormat);
    	
    }

	@Override
	protected void unpack(PaymentResponse response) {
	}
}
