package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.entity.CardInfo;
import com.pax.poslink.entity.EmvTag;
import com.pax.poslink.entity.FleetCard;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.entity.Restaurant;
import com.pax.poslink.entity.TransInfo;
import com.pax.poslink.internal.mapping.TagName;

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
        @TagName(name = "AC")
        public String Ac = "";
        @TagName(name = "AIP")
        public String Aip = "";
        @TagName(name = "AVN")
        public String Avn = "";
        @TagName(name = "IAUTHD")
        public String IssuerAuthData = "";
        @TagName(name = "CDOL2")
        public String Cdol2 = "";
        @TagName(name = "HRED")
        public String Hred = "";
        @TagName(name = "TACDEFAULT")
        public String TacDefault = "";
        @TagName(name = "TACDENIAL")
        public String TacDenial = "";
        @TagName(name = "TACONLINE")
        public String TacOnline = "";
        @TagName(name = "IACDEFAULT")
        public String IacDefault = "";
        @TagName(name = "IACDENIAL")
        public String IacDenial = "";
        @TagName(name = "IACONLINE")
        public String IacOnline = "";
        @TagName(name = "AUC")
        public String Auc = "";
    }

    public static class PaymentTransInfo extends TransInfo {
        @TagName(name = "ORIGTIP")
        public String OrigTip = "";
        @TagName(name = "EDCTYPE")
        public String EdcType = "";
        @TagName(name = "PRINTLINE1")
        public String PrintLine1 = "";
        @TagName(name = "PRINTLINE2")
        public String PrintLine2 = "";
        @TagName(name = "PRINTLINE3")
        public String PrintLine3 = "";
        @TagName(name = "PRINTLINE4")
        public String PrintLine4 = "";
        @TagName(name = "PRINTLINE5")
        public String PrintLine5 = "";
        @TagName(name = "EWICBENEFITEXPD")
        public String EwicBenefitExpd = "";
        @TagName(name = "EWICBALANCE")
        public String EwicBalance = "";
        @TagName(name = "EWICDETAIL")
        public String EwicDetail = "";
        @TagName(name = "REVERSEDAMT")
        public String ReverseAmount = "";
        @TagName(name = "REVERSALSTATUSNUM")
        public String ReversalStatus = "";
        @TagName(name = "TOKENSERIALNUMBER")
        public String TokenSerialNum = "";
    }


    public int ConvertSigToPic(String src,String dest, String imageFormat) throws IOException {
    	return SignatureConverter.convertToPicture(src, dest, imageFormat);
    	
    }

	@Override
	protected void unpack(PaymentResponse response) {
	}
}
