/*
 * Carries the fields of a report query as public mutable fields, plus helpers that turn text into
 * numeric codes. Unset integer codes default to -1 and unset strings to "".
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.MultiMerchant;

public class ReportRequest extends BaseRequest<ReportRequest>{
	public int TransType				= -1;
	public int EDCType 					= -1;
	public int CardType					= -1;
	public int PaymentType				= -1;
	public String RecordNum 			= "";
	public String RefNum 				= "";
	public String AuthCode 				= "";
	public String ECRRefNum 			= "";


    public String SAFIndicator 			= "";
	public String ExtData 				= "";
	public String LastTransaction		= "";
	public MultiMerchant MultiMerchant 	= new MultiMerchant();
	public String ECRTransID			= "";
	public String HRefNum				= "";
	/**
	 * Trims both sides and compares exactly, returning the zero-based table index or -1; a null
	 * argument throws on trim.
	 */
	public int ParseEDCType(String edcType){
		for(int i = 0; i < POSLinkCommon.edcTypes.length; i++) {
			if (edcType.trim().compareTo(POSLinkCommon.edcTypes[i].trim()) == 0)
				return i;
		}
		return -1;
	}

	public int ParseCardType(String cardType) {
		return POSLinkCommon.parseCardType(cardType);
	}

	public int ParsePaymentType(String paymentType){
		return POSLinkCommon.parsePaymentTransType(paymentType,POSLinkCommon.paymentTransTypes);
	}

	/**
	 * Unlike ParseEDCType, the result is one-based: a match at index 2 returns 3, so 0 is never
	 * returned.
	 */
	public int ParseTransType(String transType)
	{
		for(int i = 0; i < POSLinkCommon.reportTransTypes.length; i++) {
			if (transType.trim().compareTo(POSLinkCommon.reportTransTypes[i].trim()) == 0)
				return i + 1;
		}
		return -1;
	}

	/**
	 * Returns this instance unchanged; the fields are used as they stand.
	 */
	@Override
	protected ReportRequest pack() {
		return this;
	}
}
