package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.FleetCard;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.entity.Restaurant;
import com.pax.poslink.internal.Annotations.FieldName;

import java.util.ArrayList;
import java.util.List;

public class PaymentRequest extends BaseRequest<PaymentRequest> {
	/**
	 * Tender type code, see ParseTenderType
	 */
	public int TenderType = -1;
	/**
	 * Transaction type code, see ParseTransType
	 */
	public int TransType = -1;
	/**
	 * Total transaction amount
	 */
	public String Amount = "";
	/**
	 * Cash back amount
	 */
	public String CashBackAmt = "";
	/**
	 * Clerk ID of the transaction
	 */
	public String ClerkID = "";
	/**
	 * Cardholder's zip code for AVS
	 */
	public String Zip = "";
	/**
	 * Tip amount
	 */
	public String TipAmt = "";
	/**
	 * Tax amount
	 */
	public String TaxAmt = "";
	/**
	 * Cardholder's street info for AVS (Address Verification Service)
	 */
	public String Street = "";
	/**
	 * Cardholder's street2 info for AVS (Address Verification Service)
	 */
	public String Street2 = "";
	/**
	 * Surcharge amount
	 */
	public String SurchargeAmt = "";
	/**
	 * ID of server
	 */
	@Deprecated
	public String ServerID = "";
	/**
	 * Automatic submit flag
	 */
	@Deprecated
	public String AutoSubmit = "";
	/**
	 * Purchase Order Number
	 */
	@Deprecated
	public String PONum = "";
	/**
	 * Reference number of the original transaction
	 */
	public String OrigRefNum = "";
	/**
	 * Miscellaneous amount 3
	 */
	@Deprecated
	public String Misc3Amt = "";
	/**
	 * Miscellaneous amount 2
	 */
	@Deprecated
	public String Misc2Amt = "";
	/**
	 * Miscellaneous amount 1
	 */
	@Deprecated
	public String Misc1Amt = "";
	/**
	 * Merchant key
	 */
	@Deprecated
	public String MerchantKey = "";
	/**
	 * Invoice number
	 */
	public String InvNum = "";
	/**
	 * POS Reference Number
	 */
	public String ECRRefNum = "";
	/**
	 * POS Transaction ID
	 */
	public String ECRTransID = "";
	/**
	 * Original POS Reference Number
	 */
	public String OrigECRRefNum = "";
	/**
	 * Authorization code
	 */
	public String AuthCode = "";
	/**
	 * Extended data
	 */
	public String ExtData = "";
	/**
	 * Fuel amount
	 */
	public String FuelAmt = "";
	/**
	 * Continuous screen transaction flag
	 */
	public String ContinuousScreen = "0";
	/**
	 * Service Fee
	 */
	public String ServiceFee = "";
	public String GiftCardType = "";
	public CommercialCard CommercialCard = new CommercialCard();
	public Restaurant Restaurant = new Restaurant();
	public HostGateWay HostGateWay = new HostGateWay();
	public TransactionBehavior TransactionBehavior = new TransactionBehavior();
	public Original Original = new Original();
	public FleetCard FleetCard = new FleetCard();
	public MultiMerchant MultiMerchant = new MultiMerchant();

	/**
	 * Returns the index of the given tender type name, or -1 if it is unknown.
	 */
	public int ParseTenderType(String ins) {
		for (int i = 0; i < POSLinkCommon.tenderTypeNames.length; i++) {
			if (ins.trim().compareTo(POSLinkCommon.tenderTypeNames[i].trim()) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Converts a payment transaction type name to its code.
	 */
	public int ParseTransType(String ins) {
		return POSLinkCommon.parsePaymentTransType(ins, POSLinkCommon.paymentTransTypes);
	}

	public static class CommercialCard {
		public String PONumber = "";
		public String CustomerCode = "";
		public String TaxExempt = "";
		public String TaxExemptID = "";
		public String MerchantTaxID = "";
		public String DestinationZipCode = "";
		public String ProductDescription = "";
		public String ShipFromZipCode = "";
		public String DestinationCountryCode = "";
		public List<TaxDetail> TaxDetails = new ArrayList<TaxDetail>();
		public String SummaryCommodityCode = "";
		public String DiscountAmount = "";
		public String FreightAmount = "";
		public String DutyAmount = "";
		public String OrderDate = "";
		public List<LineItemDetail> LineItemDetails = new ArrayList<LineItemDetail>();

		public static class TaxDetail {
			public String TaxType = "";
			public String TaxAmount = "";
			public String TaxRate = "";
			public String MerChantTaxID = "";
			public String CustomerTaxID = "";
			public String VATInvoiceNumber = "";

			String toCsvLine() {
				String field = "";
				field += TaxType;
				field += ",";
				field += TaxAmount;
				field += ",";
				field += TaxRate;
				field += ",";
				field += MerChantTaxID;
				field += ",";
				field += CustomerTaxID;
				field += ",";
				field += VATInvoiceNumber;
				return field;
			}
		}

		public static class LineItemDetail {
			public String ItemSequenceNumber = "";
			public String ProductCode = "";
			public String ItemCommodityCode = "";
			public String ItemDescription = "";
			public String ItemQuantity = "";
			public String ItemMeasurementUnit = "";
			public String ItemUnitPrice = "";
			public String ItemDiscountAmount = "";
			public String ItemDiscountRate = "";
			public List<TaxDetail> TaxDetails = new ArrayList<TaxDetail>();
			public String LineItemTotal = "";

			String toFieldString() {
				String field = "";
				field += ItemSequenceNumber;
				field += "\u001e";
				field += ProductCode;
				field += "\u001e";
				field += ItemCommodityCode;
				field += "\u001e";
				field += ItemDescription;
				field += "\u001e";
				field += ItemQuantity;
				field += "\u001e";
				field += ItemMeasurementUnit;
				field += "\u001e";
				field += ItemUnitPrice;
				field += "\u001e";
				field += ItemDiscountAmount;
				field += "\u001e";
				field += ItemDiscountRate;
				field += "\u001e";
				field += joinTaxDetails(TaxDetails);
				field += "\u001e";
				field += LineItemTotal;
				return field;
			}
		}

		private static String joinTaxDetails(List<TaxDetail> taxDetails) {
			String taxDetail = "";
			int size = taxDetails.size();
			if (size < 1) {
				return "";
			}
			for (int i = 0; i < taxDetails.size(); i++) {
				taxDetail += taxDetails.get(i).toCsvLine();
				if (i != taxDetails.size() - 1) {
					taxDetail += "|";
				}
			}
			return taxDetail;
		}
	}

	public static class HostGateWay {
		/**
		 * Host reference
		 */
		@FieldName(value = "HREF")
		public String HRef = "";
		/**
		 * Gateway ID
		 */
		@FieldName(value = "GATEWAYID")
		public String GatewayId = "";
		/**
		 * Whether to request a token
		 */
		@FieldName(value = "TOKENREQUEST")
		public String TokenRequestFlag = "";
		/**
		 * Token to use
		 */
		@FieldName(value = "TOKEN")
		public String Token = "";
		/**
		 * Card type
		 */
		@FieldName(value = "CARDTYPE")
		public String CardType = "";
		/**
		 * Data passed through to the host
		 */
		@FieldName(value = "PASSTHRUDATA")
		public String PassThruData = "";
		/**
		 * Reason for a return
		 */
		@FieldName(value = "RETURNREASON")
		public String ReturnReason = "";
		/**
		 * Station number
		 */
		@FieldName(value = "STATIONNO")
		public String StationId = "";
		/**
		 * Global unique ID
		 */
		@FieldName(value = "GLOBALUID")
		public String GlobalUid = "";
		/**
		 * Custom Data1
		 */
		@FieldName(value = "CUSTOMIZEDATA1")
		public String CustomizeData1 = "";
		/**
		 * Custom Data2
		 */
		@FieldName(value = "CUSTOMIZEDATA2")
		public String CustomizeData2 = "";
		/**
		 * Custom Data3
		 */
		@FieldName(value = "CUSTOMIZEDATA3")
		public String CustomizeData3 = "";
		/**
		 * eWIC discount amount
		 */
		@FieldName(value = "EWICDISCOUNTAMOUNT")
		public String EwicDiscountAmount = "";
		@FieldName(value = "TOKENSERIALNUMBER")
		public String TokenSerialNum = "";
	}

	public static class TransactionBehavior {
		/**
		 * Whether to capture the signature
		 */
		@FieldName(value = "SIGN")
		public String SignatureCaptureFlag = "";
		/**
		 * Whether to request a tip
		 */
		@FieldName(value = "TIPREQ")
		public String TipRequestFlag = "";
		/**
		 * Whether to upload the signature
		 */
		@FieldName(value = "SIGNUPLOAD")
		public String SignatureUploadFlag = "";
		/**
		 * Whether to report the transaction status
		 */
		@FieldName(value = "REPORTSTATUS")
		public String StatusReportFlag = "";
		/**
		 * Bitmap of accepted card types
		 */
		@FieldName(value = "CARDTYPEBITMAP")
		public String AcceptedCardType = "";
		/**
		 * Whether to display program prompts during the transaction
		 */
		@FieldName(value = "DISPROGPROMPTS")
		public String ProgramPromptsFlag = "";
		/**
		 * Whether to acquire a signature
		 */
		@FieldName(value = "GETSIGN")
		public String SignatureAcquireFlag = "";
		/**
		 * Bitmap of accepted entry modes
		 */
		@FieldName(value = "ENTRYMODEBITMAP")
		public String EntryMode = "";
		/**
		 * Receipt print flag
		 */
		@FieldName(value = "RECEIPTPRINT")
		public String ReceiptPrintFlag = "";
		/**
		 * Card present mode
		 */
		@FieldName(value = "CPMODE")
		public String CardPresentMode = "";
		/**
		 * Debit network
		 */
		@FieldName(value = "DEBITNETWORK")
		public String DebitNetwork = "";
		/**
		 * User language
		 */
		@FieldName(value = "USERLANGUAGE")
		public String UserLanguage = "";
		/**
		 * Whether additional response data is requested
		 */
		@FieldName(value = "ADDLRSPDATAREQUEST")
		public String AddlRspDataFlag = "";
		/**
		 * Whether to force processing as a credit card
		 */
		@FieldName(value = "FORCECC")
		public String ForceCC = "";
		/**
		 * Whether to force an FSA transaction
		 */
		@FieldName(value = "FORCEFSA")
		public String ForceFsa = "";
	}

	public static class Original {
		/**
		 * Original transaction date
		 */
		@FieldName(value = "ORIGTRANSDATE")
		public String TransDate = "";
		/**
		 * Original cardholder's PAN
		 */
		@FieldName(value = "ORIGPAN")
		public String Pan = "";
		/**
		 * Original card expiry date
		 */
		@FieldName(value = "ORIGEXPIRYDATE")
		public String ExpiryDate = "";
		/**
		 * Original transaction time
		 */
		@FieldName(value = "ORIGTRANSTIME")
		public String TransTime = "";
		/**
		 * Original transaction settlement date
		 */
		@FieldName(value = "ORIGSETTLEMENTDATE")
		public String SettlementDate = "";
		/**
		 * Original transaction type
		 */
		@FieldName(value = "ORIGTRANSTYPE")
		public String TransType = "";
		/**
		 * Original transaction amount
		 */
		@FieldName(value = "ORIGAMOUNT")
		public String Amount = "";
		/**
		 * Original transaction batch number
		 */
		@FieldName(value = "ORIGBATCHNUM")
		public String BatchNumber = "";
		/**
		 * Original transaction ID
		 */
		@FieldName(value = "ORIGTRANSID")
		public String TransId = "";
	}

	@Override
	protected PaymentRequest pack() {
		return this;
	}
}
