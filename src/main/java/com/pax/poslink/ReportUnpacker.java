/*
 * Turns the segments of a terminal report reply into a ReportResponse, driven entirely by static
 * tables. unpackReport first places each incoming segment into a numbered slot through
 * fieldIndexMap and splits every slot into items. It then walks reportFormatTable row by row: each
 * row picks one slot or item, converts it by a format code, and either writes it to a named
 * response field through setResponseField or appends it as an element to one of two DOM documents.
 * Per-type counts and amounts met along the way are summed into the response totals. The key=value
 * extension slot is spread over the response sub-objects, and both documents are serialized
 * without their root tags into ExtData and TransTotal.
 */
package com.pax.poslink;

import com.pax.poslink.POSLinkCommon.ReportField;
import com.pax.poslink.internal.AliasMapBuilder;
import com.pax.poslink.internal.StringUtil;
import com.pax.poslink.internal.StringUtils;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps no state between calls except the fields reference, which every unpackReport call
 * replaces; two threads calling one instance at once would share that reference.
 */
class ReportUnpacker {

	// maps tag keys of the extended data segment to their XML element names
	private static final Map<String, String> tagNames = AliasMapBuilder.<String, String>create().put("TABLE", "TableNum")
			.put("GUEST", "GuestNum").put("TICKET", "TicketNum").put("DISAMT", "DisamtNum").put("CHGAMT", "ChgamtNum")
			.put("SIGNSTATUS", "SignStatusNum").put("FPS", "FPSOffline").put("FPSSIGN", "FPSSignStatusNum")
			.put("FPSRECEIPT", "FPSReceiptModeNum").put("REPORTSTATUS", "ReportStatusNum").put("TOKEN", "Token")
			.put("ADDLRSPDATA", "AddlRspData").put("MM_NAME", "MM_Name").put("HOSTECHODATA", "HostEchoData")
			.put("VALCODE", "ValCode").put("USERLANGUAGESTATUS", "UserLanguageStatus").put("GLOBALUID", "GlobalUID")
			.put("TIC", "TIC").build();

	/**
	 * Raw slot values of the latest unpackReport call, copied out of the temporary slot array;
	 * null until the first call.
	 */
	private ReportFields fields = null;

	/**
	 * Element names for the XML output, indexed by column 0 of reportFormatTable; getFieldName
	 * returns an empty name for any index at or past its length of 145. The total accumulation in
	 * unpackReport matches substrings of these names such as Credit, Return or Amount, so renaming
	 * an entry changes which sum it feeds. Indexes 145 and above exist only as cases in
	 * setResponseField.
	 */
	static String[] fieldNames = {
			"ResultCode",          //0
			"ResultTxt",           //1
			"EDCType",             //2   
			"CreditSaleCount",     //3   
			"CreditSaleAmount",	   //4  
			"CreditForcedCount",   //5   
			"CreditForcedAmount",  //6   
			"CreditReturnCount",  //7   
			"CreditReturnAmount",   //8  
			"CreditAuthCount",    //9   
			"CreditAuthAmount",    //10  
			"CreditPostAuthCount",   //11 
			"CreditPostAuthAmount",  //12  
			"CreditVoidCount",      //13  
			"CreditVoidAmount",     //14  
			"DebitSaleCount",       //15  
			"DebitSaleAmount",      //16  
			"DebitReturnCount",     //17 
			"DebitReturnAmount",    //18  
			"EBTSaleCount",        //19   
			"EBTSaleAmount",        //20  
			"EBTReturnCount",      //21   
			"EBTReturnAmount",      //22  
			"EBTWithdrawalCount",     //23   
			"EBTWithdrawalAmount",    //24  
			"EBTVoidCount",         //25   
			"EBTVoidAmount",        //26  
			"GiftSaleCount",        //27   
			"GiftSaleAmount",       //28  
			"GiftAuthCount",         //29 
			"GiftAuthAmount",         //30
			"GiftPostAuthCount",     //31  
			"GiftPostAuthAmount",    //32  
			"GiftActivateCount",    //33 
			"GiftActivateAmount",   //34 
			"GiftIssueCount",       //35 
			"GiftIssueAmount",      //36 
			"GiftReloadCount",      //37  
			"GiftReloadAmount",     //38 
			"GiftReturnCount",      //39  
			"GiftReturnAmount",     //40  
			"GiftForcedCount",      //41 
			"GiftForcedAmount",     //42  
			"GiftCashoutCount",      //43  
			"GiftCashoutAmount",     //44 
			"GiftDeactivateCount",   //45 
			"GiftDeactivateAmount",   //46 
			"GiftVoidCount",         //47  
			"GiftVoidAmount",        //48 
			"GiftAdjustCount",       //49
			"GiftAdjustAmount",      //50
			"LoyaltyRedeemCount",    //51 
			"LoyaltyRedeemAmount",   //52
			"LoyaltyIssueCount",      //53 
			"LoyaltyIssueAmount",     //54
			"LoyaltyReloadCount",     //55
			"LoyaltyReloadAmount",    //56
			"LoyaltyReturnCount",     //57
			"LoyaltyReturnAmount",    //58
			"LoyaltyForcedCount",     //59
			"LoyaltyForcedAmount",    //60
			"LoyaltyActivateCount",   //61
			"LoyaltyActivateAmount",  //62
			"LoyaltyDectivateCount",  //63
			"LoyaltyDeactivateAmount", //64 
			"LoyaltyVoidCount",        //65
			"LoyaltyVoidAmount",       //66
			"CashSaleCount",          //67
			"CashSaleAmount",         //68 
			"CashReturnCount",         //69
			"CashReturnAmount",        //70 
			"CashVoidCount",          //71 
			"CashVoidAmount",         //72
			"CheckSaleCount",         //73
			"CheckSaleAmount",       //74
			"CheckAdjustCount",       //75
			"CheckAdjustAmount",      //76
			"CheckVoidCount",         //77
			"CheckVoidAmount",        //78


			"TotalRecord",  //79
			"RecordNumber", //80
			"PaymentType",  //81
			"OrigPaymentType",   //82
			"HostTraceNum",      //83
			"BatchNum",          //84
			"AuthCode",          //85
			"HostCode",          //86
			"HostResponse",      //87
			"Message",           //88
			"ApprovedAmount",    //89
			"RemainingBalance",  //90
			"ExtraBalance",      //91
			"BogusAccountNum",   //92
			"CardType",           //93
			"CvResponse",        //94
			"RefNum",            //95
			"ECRRefNum",         //96
			"Timestamp",         //97
			"ClerkID",           //98
			"ShiftID",           //99

			"ReportType",     //100
			"CreditCount",    //101
			"CreditAmount",    //102
			"DebitCount",      //103
			"DebitAmount",     //104 
			"EBTCount",        //105
			"EBTAmount",       //106
			"GiftCount",       //107
			"GiftAmount",      //108
			"LoyaltyCount",    //109 
			"LoyaltyAmount",   //110
			"CashCount",       //111
			"CashAmount",      //112 
			"CHECKCount",      //113
			"CHECKAmount",     //114

			"PLEntryMode",     //115
			"PLNameOnCard",    //116
			"PLCardPresent",   //117 
			"PLZip",           //118
			"PLPONumber",      //119 
			"PLCustCode",      //120

			"AmountDue",       //121 
			"TipAmount",       //122
			"CashBackAmount",  //123 
			"MerchantFee",     //124
			"TaxAmount",       //125
			"ExpDate",         //126 
			"EBTType",         //127
			"VoucherNum",      //128 
			"NewAccountNo",    //129
			"CVVMessage",      //130 
			"CheckSaleType",   //131 
			"CheckRoutingNum",    //132
			"CheckNum",           //133
			"CheckType",          //134
			"CheckIDType",        //135
			"CheckIDValue",       //136
			"Birth",              //137
			"PhoneNum",            //138
			"TaxExempt",           //139
			"TaxExemptID",         //140

			"TableNum",           //141
			"GuestNum",           //142
			"TicketNum",          //143
			"Line"               //144
	};

	// per report format: target slot in the field array for each received message segment
	static int[][] fieldIndexMap = {
			{-1},
			{0, 1, 2, 3, 4, 5, 17},
			{-1},
			{0, 1, 2, 3, 6, 7, 8, 4, 9, 10, 11, 12, 13, 14, 15, 16, 17, 27},
			{-1},
			{0, 1, 2, 3, 8, 4, 9, 11, 12, 13},
			{-1},
			{0, 1, 2, 3, 18, 19, 20, 21},
			{-1},
			{0, 1, 2, 3, 22, 23, 21, 24},
			{-1},
			{0, 1, 2, 3, 25, 26},
			{-1},
			{0, 1, 2, 3, 8, 4, 9, 10, 11, 12, 13, 14, 15, 16, 17, 27, 28, 29},
	};

	/**
	 * Each row drives one output value. Column 0 is the field index for setResponseField and
	 * fieldNames; column 1 is the slot in tempFields and msp; column 2 is the item within that
	 * split slot, or -1 for the whole slot; column 3 is the format code switched on in
	 * unpackReport; column 4 set to 0 writes a response field, otherwise XML; column 5 set to 0
	 * skips the row; columns 6 and 7 give a second slot and item for fallback or override formats,
	 * or, on total rows, a group and EDC index.
	 */
	static int[][] reportFormatTable = {
//   FIELD , LABEL  , TAG  , FORMAT	,Display   , Accum  , TagGroup , TagItem
//	 INDEX , INDEX  , INDEX,  INDEX		   		
	    {	0, 		2, 		(short) -1,	ReportField.COPY.ordinal(), 	0,			1, 		-1,		-1},
	    {	1, 		3, 		(short) -1,	ReportField.COPY.ordinal(), 	0,			1, 		-1,		-1},
	    {	2, 		4, 		(short) -1,	ReportField.EDCTYPE.ordinal(), 	0,			1, 		-1,		-1},
	    {	3, 		5,			0,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			0,		1},
	    {	4, 		5,			1,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			0,		1},
	    {	5, 		5,			2,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			0,		1},
	    {	6, 		5,			3,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			0,		1},
	    {	7, 		5,			4,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			0,		1},
	    {	8, 		5,			5,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			0,		1},
	    {	9, 		5,			6,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			0,		1},
	   {	10, 	5,			7,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			0,		1},
	   {	11, 	5,			8,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			0,		1},
	   {	12, 	5,			9,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			0,		1},
	   {	13, 	5,			10,		ReportField.REPORTTOTAL.ordinal(), 1,			0,			0,		1},
	   {	14, 	5,			11,		ReportField.REPORTTOTAL.ordinal(), 1,			0,			0,		1},

	   {	15, 	5,			0,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			1,		2},
	   {	16, 	5,			1,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			1,		2},
	   {	17, 	5,			2,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			1,		2},
	   {	18, 	5,			3,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			1,		2},

	   {	19, 	5,			0,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			2,		4},
	   {	20, 	5,			1,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			2,		4},
	   {	21, 	5,			2,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			2,		4},
	   {	22, 	5,			3,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			2,		4},
	   {	23, 	5,			4,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			2,		4},
	   {	24, 	5,			5,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			2,		4},
	   {	25, 	5,			6,		ReportField.REPORTTOTAL.ordinal(), 1,			0,			2,		4},
	   {	26, 	5,			7,		ReportField.REPORTTOTAL.ordinal(), 1,			0,			2,		4},

	   {	27, 	5,			0,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	28, 	5,			1,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	29, 	5,			2,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	30, 	5,			3,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	31, 	5,			4,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	32, 	5,			5,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	33, 	5,			6,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	34, 	5,			7,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	35, 	5,			8,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	36, 	5,			9,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	37, 	5,			10,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	38, 	5,			11,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	39, 	5,			12,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	40, 	5,			13,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	41, 	5,			14,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	42, 	5,			15,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	43, 	5,			16,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	44, 	5,			17,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	45, 	5,			18,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	46, 	5,			19,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	47, 	5,			20,		ReportField.REPORTTOTAL.ordinal(), 1,			0,			3,		5},
	   {	48, 	5,			21,		ReportField.REPORTTOTAL.ordinal(), 1,			0,			3,		5},
	    
	   {	49, 	5,			20,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},
	   {	50, 	5,			21,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			3,		5},

	   {	51, 	5,			0,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			4,		6},
	   {	52, 	5,			1,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			4,		6},
	   {	53, 	5,			2,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			4,		6},
	   {	54, 	5,			3,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			4,		6},
	   {	55, 	5,			4,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			4,		6},
	   {	56, 	5,			5,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			4,		6},
	   {	57, 	5,			6,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			4,		6},
	   {	58, 	5,			7,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			4,		6},
	   {	59, 	5,			8,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			4,		6},
	   {	60, 	5,			9,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			4,		6},
	   {	61, 	5,			10,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			4,		6},
	   {	62, 	5,			11,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			4,		6},
	   {	63, 	5,			12,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			4,		6},
	   {	64, 	5,			13,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			4,		6},
	   {	65, 	5,			14,		ReportField.REPORTTOTAL.ordinal(), 1,			0,			4,		6},
	   {	66, 	5,			15,		ReportField.REPORTTOTAL.ordinal(), 1,			0,			4,		6},

	   {	67, 	5,			0,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			5,		7},
	   {	68, 	5,			1,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			5,		7},
	   {	69, 	5,			2,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			5,		7},
	   {	70, 	5,			3,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			5,		7},

	   {	71, 	5,			4,		ReportField.REPORTTOTAL.ordinal(), 1,			0,			5,		7},
	   {	72, 	5,			5,		ReportField.REPORTTOTAL.ordinal(), 1,			0,			5,		7},

		{   73,		5,			0,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			6,		3},
		{   74,		5,			1,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			6,		3},
		{   75,		5,			2,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			6,		3},
		{   76,		5,			3,		ReportField.REPORTTOTAL.ordinal(), 1,			1,			6,		3},
		
		{   77,		5,			4,		ReportField.REPORTTOTAL.ordinal(), 1,			0,			6,		3},
		{   78,		5,			5,		ReportField.REPORTTOTAL.ordinal(), 1,			0,			6,		3},

	    {	79, 	6,			(short) -1,	ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		{	80, 	7,			(short) -1,	ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		{	81,		9,			(short) -1,	ReportField.PAYMENTTYPE.ordinal(),	0,		1, 		-1,		-1},
		{	82,		10,			(short) -1,	ReportField.PAYMENTTYPE.ordinal(),	0,		1, 		-1,		-1},
		{	83,		8,			4,		ReportField.COPY.ordinal(),			0,		1, 		-1,		-1},
		{	84,		24,			(short) -1,	ReportField.TIMESTAMP.ordinal(),	0,  	1, 		8,		5},	 
		{	85,		8,			2,		ReportField.COPY.ordinal(),			0,		1, 		-1,		-1},
		{	86,		8,			3,		ReportField.COPY.ordinal(),			0,		1, 		-1,		-1},
		{	87, 	8,			0,		ReportField.COPY.ordinal(),			0,		1, 		-1,		-1},
		{	88, 	8,			1,		ReportField.COPY.ordinal(),			0,		1, 		-1,		-1},
		{	178,	8,			6,		ReportField.COPY.ordinal(),			0,		1, 		-1,		-1},
		{	207,	8,			7,		ReportField.COPY.ordinal(),			0,		1, 		-1,		-1},
		{	208,	8,			8,		ReportField.COPY.ordinal(),			0,		1, 		-1,		-1},
		{	206,	8,			9,		ReportField.COPY.ordinal(),			0,		1, 		-1,		-1},
		{	209,	8,			10,		ReportField.COPY.ordinal(),			0,		1, 		-1,		-1},
		{	89, 	11,			0, 		ReportField.COPY.ordinal(),			0,		1, 		-1,		-1},
		{	90,		11,			6,		ReportField.BALANCE.ordinal(),		0,		1, 		-1,		-1},
		{	91, 	11,			7,		ReportField.BALANCE.ordinal(),		0,		1, 		-1,		-1},
		{	92,		12,			0,		ReportField.ACCTNUM.ordinal(),		0,		1, 		16,		2},
		{	93,		12,			6,		ReportField.CARDTYPE.ordinal(),		0,		1, 		-1,		-1},
		{	94, 	12,			8,		ReportField.COPY.ordinal(),			0,		1, 		-1,		-1},
		{	95,		13,			0,		ReportField.COPY.ordinal(),			0,		1, 		-1,		-1},
		{	96,		13,			1,		ReportField.COPY.ordinal(),			0,		1, 		-1,		-1},
		{	97, 	21,			(short) -1,	ReportField.TIMESTAMP.ordinal(),	0,	  	1, 		13,		2},
		{	98,		14,			0,		ReportField.COPY.ordinal(),			0,		1, 		-1,		-1},	 	
		{	99,		14,			1,		ReportField.COPY.ordinal(),			0,		1, 		-1,		-1},	 	

		{	100,	20,			(short) -1,	ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		{	101,	22,			0,			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		{	102,	23,			0, 			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		{	103,	22,			1, 			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		{	104,	23, 		1, 			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		{	105,	22,			2, 			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		{	106,	23,			2, 			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		{	107,	22, 		3, 			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		{	108,	23, 		3, 			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		{	109,	22, 		4, 			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		{	110,	23,			4, 			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		{	111,	22, 		5, 			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		{	112,	23,			5, 			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		{	113,	22, 		6, 			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		{	114,	23,			6, 			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},

		{	115, 	12,			1,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	116, 	12,			7,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	117,	12,			10,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	193,	12,			11,			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		{	194,	12,			12,			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		{	118, 	16,			9,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	119, 	15,			0,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	120, 	15,			1,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},

		{	121,	11,			1,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	122,	11,			2,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	123,	11,			3,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	124,	11,			4,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	125,	11,			5,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	192,	11,			9,			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
	 		 
		{	126, 	12,			2,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	127,	12,			3,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	128,	12, 		4,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	129, 	12,			5,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	130,	12, 		9,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},

		{	131,	16,			0,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	132,	16,			1,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	133,	16,			3,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	134,	16,			4,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	135,	16,			5,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	136,	16,			6,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	137,	16,			7,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	138,	16,			8,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	139,	15,			2,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},
		{	140,	15,			3,			ReportField.COPY.ordinal(),	1,			1, 		-1,		-1},

		{	144, 	19,			(short) -1,			ReportField.USS.ordinal(),1,		1, 		-1,		-1},

		{	145, 	25,			0,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	146,	25,			1,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	147,	25,			2,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	148,	25,			3,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	149,	25,			4,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	150,	25,			5,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	151,	25,			6,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	152,	25,			7,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	161,	25,			8,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	162,	25,			9,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	163,	25,			10,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	164,	25,			11,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	165,	25,			12,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	166,	25,			13,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	167,	25,			14,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	168,	25,			15,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},

		{	153, 	26,			0,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	154,	26,			1,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	155,	26,			2,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	156,	26,			3,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	157,	26,			4,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	158,	26,			5,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	159,	26,			6,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	160,	26,			7,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	169,	26,			8,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	170,	26,			9,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	171, 	26,			10,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	172,	26,			11,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	173,	26,			12,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	174,	26,			13,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	175,	26,			14,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	176,	26,			15,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	177,	13,			3,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},

//tor
		 {	179, 27,		0,			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		 {	180, 27,		1,			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		 {	181, 27,		2,			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		 {	182, 27,		3,			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		 {	183, 27,		4,			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		 {	184, 27,		5,			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		 {	185, 27,		6,			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		 {	186, 27,		7,			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		 {	187, 27,		8,			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		 {	188, 27,		9,			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		 {	189, 27,		10,			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		 {	190, 27,		11,			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
		 {	191, 27,		12,			ReportField.COPY.ordinal(),	0,			1, 		-1,		-1},
//tor end

// avs
		{	195, 28,			0,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	196, 28,			1,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	197, 28,			2,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	198, 28,			3,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	199, 28,			4,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
// moto
		{	200,	29,			0,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	201,	29,			1,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	202,	29,			2,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	203,	29,			3,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	204,	29,			4,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		{	205,	29,			5,			ReportField.COPY.ordinal(), 			0,			1, 		-1,		-1},
		
//end of array
	};

	/*
	 * Applies format rules to unpack EDC report into response object.
	 * Returns -1 on error, 0 on success.
	 */
	public int unpackReport(int format, String[] msgSegments, ReportResponse response, int edcTypeInt) {

		//初始化
		fields = new ReportFields();

		// Precondition: format must be a valid row of fieldIndexMap, or the lookup throws. Returns
		// -1 when a row meets an unknown format code, a bad card type, an unknown EDC type or a
		// timestamp row without its second location, leaving in response whatever earlier rows
		// already wrote; otherwise returns 0. The slot count comes from ReportFields, independent
		// of how many segments arrived.
		int strFieldsNum = fields.getFieldCount();

		// Every slot starts as an empty string, so the later split and length calls never see
		// null, even when fewer segments arrive than the format maps.
		String[] tempFields = new String[strFieldsNum];

		// ensure no more than outputSection elements assigned
		int indexLimit = msgSegments.length < fieldIndexMap[format].length ? msgSegments.length : fieldIndexMap[format].length;

		int formatSection = format;
		for (int i = 0; i < tempFields.length; i++) {
			tempFields[i] = "";
		}
		int k;
		// Each fieldIndexMap row lists, for segment k, the slot it lands in, and indexLimit caps k
		// at both the segment count and the row length. For format 3 with 20 segments, only the
		// first 18 are placed and segment 7 lands in slot 4; for format 1, segment 6 lands in slot
		// 17. Rows holding only -1 place nothing, leaving every slot empty.
		for (k = 0; k < indexLimit; k++) {
			int fieldIndex = fieldIndexMap[formatSection][k];
			// Negative entries and slots past the array are skipped, so a segment mapped that way
			// is dropped rather than failing.
			if (fieldIndex >= 0 && fieldIndex < strFieldsNum) {
				tempFields[fieldIndex] = msgSegments[k];
			}
		}

		// Copies slots 0 to 29 into fields; everything after this works from tempFields and msp
		// directly.
		fields.resultCode = tempFields[0];
		fields.resultTxt = tempFields[1];
		fields.edcType = tempFields[2];
		fields.creditSaleCount = tempFields[3];
		fields.creditSaleAmount = tempFields[4];
		fields.creditForcedCount = tempFields[5];
		fields.creditForcedAmount = tempFields[6];
		fields.creditReturnCount = tempFields[7];
		fields.creditReturnAmount = tempFields[8];
		fields.creditAuthCount = tempFields[9];
		fields.creditAuthAmount = tempFields[10];
		fields.creditPostAuthCount = tempFields[11];
		fields.creditPostAuthAmount = tempFields[12];
		fields.creditVoidCount = tempFields[13];
		fields.creditVoidAmount = tempFields[14];
		fields.debitSaleCount = tempFields[15];
		fields.debitSaleAmount = tempFields[16];
		fields.debitReturnCount = tempFields[17];
		fields.debitReturnAmount = tempFields[18];
		fields.ebtSaleCount = tempFields[19];
		fields.ebtSaleAmount = tempFields[20];
		fields.ebtReturnCount = tempFields[21];
		fields.ebtReturnAmount = tempFields[22];
		fields.ebtWithdrawalCount = tempFields[23];
		fields.ebtWithdrawalAmount = tempFields[24];
		fields.ebtVoidCount = tempFields[25];
		fields.ebtVoidAmount = tempFields[26];
		fields.giftSaleCount = tempFields[27];
		fields.giftSaleAmount = tempFields[28];
		fields.giftAuthCount = tempFields[29];


		// The ExtData document receives the per-row XML elements, the Line entries and the renamed
		// extension tags. If the builder cannot be configured, the document and its root stay
		// null.
		Document emvTagDoc = null;
		Element emvRoot = null;
		try {
			emvTagDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			Log.exceptionLog(e);
		}
		if (emvTagDoc!= null)
		{
			emvRoot = emvTagDoc.createElement("ExtData");
			emvTagDoc.appendChild(emvRoot);
		}


		// The TransTotal document receives only the per-type total rows, in table order.
		Document totalDoc = null;
		Element totalRoot = null;
		try {
			totalDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			Log.exceptionLog(e);
		}
		if (totalDoc!= null)
		{
			totalRoot = totalDoc.createElement("TransTotal");
			totalDoc.appendChild(totalRoot);
		}

		String fsd = "";
		fsd += (char) 0x1f;		//unit seperator
		// msp holds every slot split into items. Slots 5, 22, 23, 25 and 26 split on '=', the rest
		// on the unit separator. For example, a slot 22 of "3=0=1" gives items 3, 0 and 1, which
		// the count rows read by item index as CreditCount, DebitCount and EBTCount. Java's split
		// turns an empty slot into one empty item and drops trailing empty items, so a missing
		// item reads as an empty string through the length checks below.
		String msp[][] = new String[30][];
		for (int i = 0; i < 30; i++) {
			if(i==22 || i==23 || i==5 || i==25 || i==26)
				msp[i] = tempFields[i].split("=");
			else
				msp[i] = tempFields[i].split(fsd);
		}

		// Running totals per payment group. Each flag stays -1 until a total row of its group is
		// emitted, and only groups whose flag changed overwrite the response totals at the end.
		int creditCount = 0;
		int creditAmount = 0;

		int creditFlag = -1;
		int debitCount = 0;
		int debitAmount = 0;
		int debitFlag = -1;
		int ebtFlag = -1;
		int ebtCount = 0;
		int ebtAmount = 0;
		int giftFlag = -1;
		int giftCount = 0;
		int giftAmount = 0;
		int loyaltyFlag = -1;
		int loyaltyCount = 0;
		int loyaltyAmount = 0;
		int cashFlag = -1;
		int cashCount = 0;
		int cashAmount = 0;
		int checkFlag = -1;
		int checkCount = 0;
		int checkAmount = 0;
				
		
		// Row order matters: the rows writing ResultCode, ResultTxt and EDCType come first, and
		// the EDC-dependent total rows later read response.EDCType as already set.
		for (int ii = 0; ii < reportFormatTable.length; ii++) {
			if (reportFormatTable[ii][5] == 0) continue; //skip inactive entries

			//get field
			String fld = "";
			// With an item index, the value is that item of the split slot, or empty if the slot
			// has fewer items. With -1 it is the whole unsplit slot; ResultCode, for instance,
			// reads all of slot 2.
			if (reportFormatTable[ii][2] >= 0 && reportFormatTable[ii][1] >= 0) {
				if (msp[reportFormatTable[ii][1]].length > reportFormatTable[ii][2])
					fld = msp[reportFormatTable[ii][1]][reportFormatTable[ii][2]];
				else
					fld = "";
			}
			else if (reportFormatTable[ii][1] >= 0) {
				fld = tempFields[reportFormatTable[ii][1]];
			}
			else {
				// Reached only if a row's slot column is negative; the whole call then stops with
				// -1.
				LogStaticWrapper.getLog().e("unpackReport program error");
				return -1;
			}

			//convert field
			switch (reportFormatTable[ii][3]) {
			// Format codes 0 and 3 keep the raw value unchanged.
			case 0:
			case 3:
				break;
			case 1:
				// Format 1 keeps the primary value unless it is shorter than four characters and
				// the item at columns 6 and 7 has at least four; a primary of "12" with an
				// alternate of "4321" yields "4321". A row of this format without that second
				// location fails the whole call.
				if (reportFormatTable[ii][6] >= 0 && reportFormatTable[ii][7] >= 0) {
					String accnam = "";
					if (msp[reportFormatTable[ii][6]].length > reportFormatTable[ii][7])
						accnam = msp[reportFormatTable[ii][6]][reportFormatTable[ii][7]];
					else
						accnam = "";
					if (fld.length() < 4 && accnam.length() >= 4)
						fld = accnam;
				}
				else {
					return -1;
				}
				break;
			// Format 2 turns a numeric code into a name from POSLinkCommon.cardTypeNames: code 0
			// maps to entry 17, 99 to entry 8, and any other in-range code n to entry n-1, so code
			// 3 gives entry 2. An empty value stays empty; any other out-of-range code fails the
			// call.
			case 2:
				if (fld.length() == 0) break;

				int cd = StringUtil.parseIntOrZero(fld);
				if (cd >= 0 && cd < POSLinkCommon.cardTypeNames.length) {
					if (cd == 0) fld = POSLinkCommon.cardTypeNames[17];
					else fld = POSLinkCommon.cardTypeNames[cd - 1];
				}
				else if (cd == 99)
					fld = POSLinkCommon.cardTypeNames[8];
				else {
					LogStaticWrapper.getLog().e("unpackReport format error");
					return -1;
				}
				break;
			case 6://one "Line" element per separated entry
				if (fld.length() > 0) {
					// Each unit-separated entry becomes its own Line element in ExtData, so a
					// value holding A and B separated by the unit separator gives two Line
					// elements. These rows never reach the generic XML branch below, because
					// format 6 is excluded there.
					String emvTags[] = fld.split(fsd);
					for (int i = 0;i < emvTags.length; i++) {
						Element node = emvTagDoc.createElement("Line");
						node.appendChild(emvTagDoc.createTextNode(emvTags[i]));
						emvRoot.appendChild(node);
					}
				}
				break;
			// Format 7 is for totals that depend on the EDC type. The type comes from
			// response.EDCType when that is set, mapped through edcTypeToIndex; otherwise the
			// caller's edcTypeInt is used. With no EDCType and a negative edcTypeInt the call
			// fails. An empty raw value skips the lookup and stays empty.
			case 7:
				if (fld.length() > 0) {
					if (response.EDCType.length() > 0) {
						int edcIndex = edcTypeToIndex(response.EDCType);
						// An EDCType text unknown to edcTypeToIndex fails the call even when the
						// caller passed a valid edcTypeInt, since the text takes precedence.
						if (edcIndex == -1) {
							LogStaticWrapper.getLog().e("unpackReport edc type error");
							return -1;
						}
						// Slot 5 is passed as the item set used for type ALL. Column 7 is compared
						// with the EDC index, while column 6 together with column 2 locates the
						// value inside that set.
						fld = resolveEdcField((int)reportFormatTable[ii][7], edcIndex, reportFormatTable[ii][6], fld, tempFields[5], reportFormatTable[ii][2]);
					}
					else if (edcTypeInt >= 0)
						fld = resolveEdcField((int)reportFormatTable[ii][7],edcTypeInt, reportFormatTable[ii][6], fld,  tempFields[5], reportFormatTable[ii][2]);
					else {
						LogStaticWrapper.getLog().e("unpackReport edc type missing");
						return -1;
					}
				}
				break;
			// Format 8 prefers the item at columns 6 and 7 and keeps the primary value only when
			// that item is empty. The Timestamp row, for example, reads slot 21 whole but is
			// replaced by item 2 of slot 13 when present.
			case 8:
				if (reportFormatTable[ii][6] >= 0 && reportFormatTable[ii][7] >= 0) {
					String dt = "";
					if (msp[reportFormatTable[ii][6]].length > reportFormatTable[ii][7])
						dt = msp[reportFormatTable[ii][6]][reportFormatTable[ii][7]];
					else
						dt = "";

					if (dt.length() > 0) //time in priority
						fld = dt;
				} else {
					LogStaticWrapper.getLog().e("unpackReport timestamp error");
					return -1;
				}
				break;
			// Format 9 maps two-digit payment codes to names, and format 10 maps a transaction
			// number to its name; both leave empty values untouched.
			case 9:
				if (fld.length() > 0)
					fld = paymentTypeName(fld);
				break;
			case 10://Transaction type
				if (fld.length() > 0) {
					fld = mapTransactionType(fld);
				}
				break;
			// Any other format code fails the call, so a ReportField constant used in the table
			// needs a case in this switch.
			default:
				LogStaticWrapper.getLog().e("unpackReport payment type error");
				return -1;
			}
			//put field
			if (reportFormatTable[ii][4] == 0) {
				// Display-0 rows go straight to response fields even when empty, so an absent
				// value sets that field to an empty string.
				setResponseField((int)reportFormatTable[ii][0], fld, response);
			}
			else if (fld.length() > 0 && reportFormatTable[ii][5] > 0 && reportFormatTable[ii][3] != 6 && reportFormatTable[ii][3] != 7) {
				//根据locator 选择存放在ExtData或TransTotal
				Element node = emvTagDoc.createElement(getFieldName((int)reportFormatTable[ii][0]));
				// Other displayed rows with a non-empty value become an ExtData element named from
				// fieldNames, except formats 6 and 7, which are handled separately. Empty values
				// produce no element.
				node.appendChild(emvTagDoc.createTextNode(fld));
				emvRoot.appendChild(node);
			}
			else if (fld.length() > 0 && reportFormatTable[ii][5] > 0 && reportFormatTable[ii][3] == 7) {
				// Total rows become TransTotal elements and also feed the group sums. The group is
				// the first substring matched, in the order Credit, Debit, EBT, Gift, Loyalty,
				// Cash, Check, so GiftCashoutAmount counts toward gift, not cash.
				String tmp = getFieldName((int)reportFormatTable[ii][0]);
				Element node = totalDoc.createElement(tmp);
				node.appendChild(totalDoc.createTextNode(fld));
				totalRoot.appendChild(node);
				if (tmp.contains("Credit")) {
					creditFlag = 0;
					// Counts add, return amounts subtract, the auth amount is skipped and every
					// other credit amount adds. With CreditSaleAmount 1000, CreditForcedAmount 50
					// and CreditReturnAmount 200, CreditAmount ends as 850.
					if (tmp.contains("Count")) {
						try {
							creditCount = creditCount + StringUtil.parseIntOrZero(fld);
						} catch (Exception e) {
							Log.exceptionLog(e);
						}
					}else if(tmp.contains("Amount")) {
						if (tmp.contains("Return")) {
							try {
								creditAmount = creditAmount - StringUtil.parseIntOrZero(fld);
							} catch (Exception e) {
								Log.exceptionLog(e);
							}
						}
						else if(tmp.contains("CreditAuthAmount")){
						}
						else {
							try {
								creditAmount = creditAmount + StringUtil.parseIntOrZero(fld);
							} catch (Exception e) {
								Log.exceptionLog(e);
							}
						}
					}
				}else if(tmp.contains("Debit")) {
					// Debit, EBT, Cash and Check follow one rule: counts add, return amounts
					// subtract, and every other amount adds.
					debitFlag = 0;
					if(tmp.contains("Count")){
						try {
							debitCount = debitCount + StringUtil.parseIntOrZero(fld);
						} catch (Exception e) {
							Log.exceptionLog(e);
						}
					}else if(tmp.contains("Amount")){
						if(tmp.contains("Return")){
							try {
								debitAmount = debitAmount - StringUtil.parseIntOrZero(fld);
							} catch (Exception e) {
								Log.exceptionLog(e);
							}
						}else{
							try {
								debitAmount = debitAmount + StringUtil.parseIntOrZero(fld);
							} catch (Exception e) {
								Log.exceptionLog(e);
							}
						}
					}
				}else if(tmp.contains("EBT")) {
					ebtFlag = 0;
					if(tmp.contains("Count")){
						try {
							ebtCount = ebtCount + StringUtil.parseIntOrZero(fld);
						} catch (Exception e) {
							Log.exceptionLog(e);
						}
					}else if(tmp.contains("Amount")){
						if(tmp.contains("Return")){
							try {
								ebtAmount = ebtAmount - StringUtil.parseIntOrZero(fld);
							} catch (Exception e) {
								Log.exceptionLog(e);
							}
						}else{
							try {
								ebtAmount = ebtAmount + StringUtil.parseIntOrZero(fld);
							} catch (Exception e) {
								Log.exceptionLog(e);
							}
						}
					}
				}else if(tmp.contains("Gift")){
					// For gift, return, reload, activate and issue amounts subtract,
					// GiftAuthAmount is ignored and the rest add; a sale of 500 with a reload of
					// 200 gives a GiftAmount of 300.
					giftFlag = 0;
					if(tmp.contains("Count")){
						try {
							giftCount = giftCount + StringUtil.parseIntOrZero(fld);
						} catch (Exception e) {
							Log.exceptionLog(e);
						}
					}else if(tmp.contains("Amount")){
						if(tmp.contains("Return") || tmp.contains("Reload") || tmp.contains("Activate") || tmp.contains("Issue")){
							try {
								giftAmount = giftAmount - StringUtil.parseIntOrZero(fld);
							} catch (Exception e) {
								Log.exceptionLog(e);
							}
						}else if(!tmp.equals("GiftAuthAmount")){
							try {
								giftAmount = giftAmount + StringUtil.parseIntOrZero(fld);
							} catch (Exception e) {
								Log.exceptionLog(e);
							}
						}
					}
				}else if(tmp.contains("Loyalty")){
					// Loyalty uses the gift rule, except that any amount name containing Auth is
					// ignored.
					loyaltyFlag = 0;
					if(tmp.contains("Count")){
						try {
							loyaltyCount = loyaltyCount + StringUtil.parseIntOrZero(fld);
						} catch (Exception e) {
							Log.exceptionLog(e);
						}
					}else if(tmp.contains("Amount")){
						if(tmp.contains("Return") || tmp.contains("Reload") || tmp.contains("Activate") || tmp.contains("Issue")){
							try {
								loyaltyAmount = loyaltyAmount - StringUtil.parseIntOrZero(fld);
							} catch (Exception e) {
								Log.exceptionLog(e);
							}
						}else if(tmp.contains("Auth")){

						}else{
							try {
								loyaltyAmount = loyaltyAmount + StringUtil.parseIntOrZero(fld);
							} catch (Exception e) {
								Log.exceptionLog(e);
							}
						}
					}
				}
				else if(tmp.contains("Cash")){
					cashFlag = 0;
					if(tmp.contains("Count")){
						try {
							cashCount = cashCount + StringUtil.parseIntOrZero(fld);
						} catch (Exception e) {
							Log.exceptionLog(e);
						}
					}else if(tmp.contains("Amount")){
						if(tmp.contains("Return")){
							try {
								cashAmount = cashAmount - StringUtil.parseIntOrZero(fld);
							} catch (Exception e) {
								Log.exceptionLog(e);
							}
						}else{
							try {
								cashAmount = cashAmount + StringUtil.parseIntOrZero(fld);
							} catch (Exception e) {
								Log.exceptionLog(e);
							}
						}
					}
				}
				else if(tmp.contains("Check")){
					checkFlag = 0;
					if(tmp.contains("Count")){
						try {
							checkCount = checkCount + StringUtil.parseIntOrZero(fld);
						} catch (Exception e) {
							Log.exceptionLog(e);
						}
					}else if(tmp.contains("Amount")){
						if(tmp.contains("Return")){
							try {
								checkAmount = checkAmount - StringUtil.parseIntOrZero(fld);
							} catch (Exception e) {
								Log.exceptionLog(e);
							}
						}else{
							try {
								checkAmount = checkAmount + StringUtil.parseIntOrZero(fld);
							} catch (Exception e) {
								Log.exceptionLog(e);
							}
						}
					}
				}
			}
		}
		// Slot 17 holds the extension entries, one key=value pair per unit-separated item.
		int fmti = 17;

		for (int ii = 0; ii < msp[fmti].length; ii++) {
			String temp = msp[fmti][ii];
			String str1,str2;
			// Only the first '=' splits key from value, so TOKEN=ab=c keeps ab=c as the value.
			// Entries with no '=' are skipped entirely.
			int index = temp.indexOf("=");
			if(index != -1){
				str1 = temp.substring(0,index);
				str2 = temp.substring(index+1);
				// Every key is offered to the response sub-objects before any renaming, so TIC and
				// ADDLRSPDATA also pass through distributeField.
				distributeField(str1, str2, response);
				if(tagNames.containsKey(str1)){
					// TIC and ADDLRSPDATA are stored on the response and kept out of ExtData.
					// Other known keys are renamed through tagNames, and unknown keys are used
					// unchanged as element names.
					if ("TIC".equals(str1)) {
						response.TransactionIntegrityClass = str2;
						continue;
					} else if ("ADDLRSPDATA".equals(str1)) {
						parseAddlRspData(str2, response);
						continue;
					}
					str1 = tagNames.get(str1);
				}
			}
			else
				continue;
			Element node = emvTagDoc.createElement(str1);
			node.appendChild(emvTagDoc.createTextNode(str2));
			emvRoot.appendChild(node);
		}

		// Group totals replace the per-type count and amount written earlier by display rows, but
		// only when at least one total row of that group produced a value.
		if(creditFlag != -1){
			response.CreditCount = Integer.toString(creditCount);
			response.CreditAmount = Integer.toString(creditAmount);

		}

		if (debitFlag != -1) {
			response.DebitCount = Integer.toString(debitCount);
			response.DebitAmount = Integer.toString(debitAmount);
		}

		if (ebtFlag != -1) {
			response.EBTCount = Integer.toString(ebtCount);
			response.EBTAmount = Integer.toString(ebtAmount);
		}

		if (giftFlag != -1) {
			response.GiftCount = Integer.toString(giftCount);
			response.GiftAmount = Integer.toString(giftAmount);
		}

		if (loyaltyFlag != -1) {
			response.LoyaltyCount = Integer.toString(loyaltyCount);
			response.LoyaltyAmount = Integer.toString(loyaltyAmount);
		}

		if (cashFlag != -1) {
			response.CashCount = Integer.toString(cashCount);
			response.CashAmount = Integer.toString(cashAmount);
		}

		if (checkFlag != -1){
			response.CHECKCount = Integer.toString(checkCount);
			response.CHECKAmount = Integer.toString(checkAmount);
		}

		// ExtData is written without a declaration or indentation. Any transformer or encoding
		// failure is logged and leaves xmlData empty.
		TransformerFactory emvTagFactory = TransformerFactory.newInstance();
		String xmlData ="";
		try {
			emvTagFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			Transformer transformer = emvTagFactory.newTransformer();
			DOMSource source = new DOMSource(emvTagDoc);
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(bytes, "UTF-8"));
			StreamResult result = new StreamResult(writer);
			transformer.transform(source, result);
			writer.flush();
			// The written bytes are encoded and decoded as UTF-8.
			xmlData = bytes.toString("UTF-8");
		} catch (TransformerConfigurationException e) {
			Log.exceptionLog(e);
		} catch (IllegalArgumentException e) {
			Log.exceptionLog(e);
		} catch (TransformerException e) {
			Log.exceptionLog(e);
		} catch (UnsupportedEncodingException e) {
			Log.exceptionLog(e);
		}

		// strip the enclosing <ExtData> and </ExtData> tags
		if(xmlData.length()< 19) {
			response.ExtData = ("");
		}else {
			// Cuts the 9-character opening tag and the 10-character closing tag. Fewer than 19
			// characters means an empty root, such as a bare self-closing ExtData of 10
			// characters, which yields an empty string.
			response.ExtData = (xmlData.substring(9, xmlData.length() - 10));
		}

		// TransTotal serialization mirrors ExtData but decodes with the platform default charset.
		TransformerFactory totalDocFactory = TransformerFactory.newInstance();
		String totalData ="";
		try {
			totalDocFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			Transformer transformer = totalDocFactory.newTransformer();
			DOMSource source = new DOMSource(totalDoc);
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
			PrintWriter writer = new PrintWriter(bytes);
			StreamResult result = new StreamResult(writer);
			transformer.transform(source, result);
			totalData = bytes.toString();
		} catch (TransformerConfigurationException e) {
			Log.exceptionLog(e);
		} catch (IllegalArgumentException e) {
			Log.exceptionLog(e);
		} catch (TransformerException e) {
			Log.exceptionLog(e);
		}

		// strip the enclosing <TransTotal> and </TransTotal> tags
		if(totalData.length()< 25){
			response.TransTotal = ("");
		}else {
			// Cuts the 12-character opening tag and the 13-character closing tag. Fewer than 25
			// characters means no totals; a self-closing TransTotal of 13 characters gives an
			// empty string.
			response.TransTotal = (totalData.substring(12, totalData.length() - 13));
		}

		// Reaching here means every active row converted. XML failures above only empty ExtData or
		// TransTotal and never change the return value.
		return 0;
	}

	/**
	 * Offers one extension key and value to each response sub-object in turn, stopping at the
	 * first for which StringUtils.setAnnotatedField returns true. A key that several objects
	 * accept therefore reaches only the earliest in this order, and a key none accept leaves the
	 * response unchanged.
	 */
	private void distributeField(String field, String value, ReportResponse response) {
		if(StringUtils.setAnnotatedField(field, value, response.Restaurant))
		{
			return;
		}
		if(StringUtils.setAnnotatedField(field, value, response.MultiMerchant))
		{
			return;
		}
		if(StringUtils.setAnnotatedField(field, value, response.CardInfo))
		{
			return;
		}
		if(StringUtils.setAnnotatedField(field, value, response.ReportTransInfo))
		{
			return;
		}
		if (StringUtils.setAnnotatedField(field, value, response.ReportEmvTag)){
			return;
		}
		if(StringUtils.setAnnotatedField(field, value, response.FleetCard))
		{
			return;
		}
	}
	//ADDLRSPDATA
	private void parseAddlRspData(String value, ReportResponse response) {
		// A value containing the record separator is positional: the nth piece goes to the nth
		// AddlRspData field, up to 25 pieces, and extra pieces are ignored. Split drops trailing
		// empty pieces, so fields after the last non-empty piece keep their previous values.
		if(value.contains("\u001e")){
			String[] addlRspDatas = value.split("\u001e");
			for(int i=0;i<addlRspDatas.length;i++){
				switch(i){
					case 0:   { response.AddlRspData.ACI = addlRspDatas[i];break;}
					case 1:  { response.AddlRspData.TransID= addlRspDatas[i];break;}
					case 2:   { response.AddlRspData.CardLevelResult= addlRspDatas[i];break;}
					case 3: {response.AddlRspData.SourceReasonCode = addlRspDatas[i];break;}
					case 4: {response.AddlRspData.BankNetData = addlRspDatas[i];break;}
					case 5: {response.AddlRspData.POSEntryModeChg = addlRspDatas[i];break;}
					case 6: {response.AddlRspData.TranEditErrCode = addlRspDatas[i];break;}
					case 7: {response.AddlRspData.DiscProcCode = addlRspDatas[i];break;}
					case 8: {response.AddlRspData.DiscPOSEntry = addlRspDatas[i];break;}
					case 9: {response.AddlRspData.DiscRespCode = addlRspDatas[i];break;}
					case 10: {response.AddlRspData.POSData = addlRspDatas[i];break;}
					case 11: {response.AddlRspData.DiscTransQualifier = addlRspDatas[i];break;}
					case 12: {response.AddlRspData.DiscNRID = addlRspDatas[i];break;}
					case 13: {response.AddlRspData.TrnmsnDateTime = addlRspDatas[i];break;}
					case 14: {response.AddlRspData.OrigSTAN = addlRspDatas[i];break;}
					case 15: {response.AddlRspData.CVVErrorCode = addlRspDatas[i];break;}
					case 16: {response.AddlRspData.XCodeResp = addlRspDatas[i];break;}
					case 17: {response.AddlRspData.AthNtwkID = addlRspDatas[i];break;}
					case 18: {response.AddlRspData.TermEntryCapablt = addlRspDatas[i];break;}
					case 19: {response.AddlRspData.POSEntryMode = addlRspDatas[i];break;}
					case 20: {response.AddlRspData.ServCode = addlRspDatas[i];break;}
					case 21: {response.AddlRspData.SpendQInd = addlRspDatas[i];break;}
					case 22: {response.AddlRspData.WltID = addlRspDatas[i];break;}
					case 23: {response.AddlRspData.LocalDateTime = addlRspDatas[i];break;}
					case 24: {response.AddlRspData.EMVTags = addlRspDatas[i];break;}

					default:
				}
			}
		}
		else
		{
			// Without any record separator, the whole value is taken as ACI.
			response.AddlRspData.ACI = value;
		}
	}

	/**
	 * Writes one value to the response field for a reportFormatTable column 0 index. Indexes with
	 * no case, such as 3 to 78 and 115 to 144, are ignored, so those rows take effect only through
	 * the XML branches.
	 */
	private void setResponseField(int n, String s, ReportResponse rf) {
		switch (n) {
		case 0: rf.ResultCode = s; break;
		case 1: rf.ResultTxt = s; break;
		case 2: rf.EDCType = s; break;
		case 79: rf.TotalRecord = s; break;
		case 80: rf.RecordNumber = s; break;
		case 81: rf.PaymentType = s; break;
		case 82: rf.OrigPaymentType = s; break;
		case 83: rf.HostTraceNum = s; break;
		case 84: rf.BatchNum = s; break;
		case 85: rf.AuthCode = s; break;
		case 86: rf.HostCode = s; break;
		case 87: rf.HostResponse = s; break;
		case 88: rf.Message = s; break;
		case 89: rf.ApprovedAmount = s; break;
		case 90: rf.RemainingBalance = s; break;
		case 91: rf.ExtraBalance = s; break;
		case 92: rf.BogusAccountNum = s; break;
		case 93: rf.CardType = s; break;
		case 94: rf.CvResponse = s; break;
		case 95: rf.RefNum = s; break;
		case 96: rf.ECRRefNum = s; break;
		case 97: rf.Timestamp = s; break;
		case 98: rf.ClerkID = s; break;
		case 99: rf.ShiftID = s; break;
		case 100: rf.ReportType = s; break;
		case 101: rf.CreditCount = s; break;
		case 102: rf.CreditAmount = s; break;
		case 103: rf.DebitCount = s; break;
		case 104: rf.DebitAmount = s; break;
		case 105: rf.EBTCount = s; break;
		case 106: rf.EBTAmount = s; break;
		case 107: rf.GiftCount = s; break;
		case 108: rf.GiftAmount = s; break;
		case 109: rf.LoyaltyCount = s; break;
		case 110: rf.LoyaltyAmount = s; break;
		case 111: rf.CashCount = s; break;
		case 112: rf.CashAmount = s; break;
		case 113: rf.CHECKCount = s; break;
		case 114: rf.CHECKAmount = s; break;
		case 177: rf.InvNum = s; break;
		case 178: rf.TransactionIdentifier = s; break;
				
		case 206:rf.TransactionIntegrityClass = s; break;
		case 207:rf.GatewayTransactionID = s; break;
		case 208:rf.HostDetailedMessage = s; break;
		case 209:	rf.RetrievalReferenceNumber = s; break;


		case 145: rf.VisaCount = s; break;
		case 146: rf.MasterCardCount = s; break;
		case 147: rf.AMEXCount = s; break;
		case 148: rf.DinersCount = s; break;
		case 149: rf.DiscoverCount = s; break;
		case 150: rf.JCBCount = s; break;
		case 151: rf.enRouteCount = s; break;
		case 152: rf.ExtendedCount = s; break;
		case 153: rf.VisaAmount = s; break;
		case 154: rf.MasterCardAmount = s; break;
		case 155: rf.AMEXAmount = s; break;
		case 156: rf.DinersAmount = s; break;
		case 157: rf.DiscoverAmount = s; break;
		case 158: rf.JCBAmount = s; break;
		case 159: rf.enRouteAmount = s; break;
		case 160: rf.ExtendedAmount = s; break;
		case 161: rf.VisaFleetCount = s; break;
		case 162: rf.MasterCardFleetCount = s; break;
		case 163: rf.FleetOneCount = s; break;
		case 164: rf.FleetwideCount = s; break;
		case 165: rf.FuelmanCount = s; break;
		case 166: rf.GascardCount = s; break;
		case 167: rf.VoyagerCount = s; break;
		case 168: rf.WrightExpressCount = s; break;
		case 169: rf.VisaFleetAmount = s; break;
		case 170: rf.MasterCardFleetAmount = s; break;
		case 171: rf.FleetOneAmount = s; break;
		case 172: rf.FleetwideAmount = s; break;
		case 173: rf.FuelmanAmount = s; break;
		case 174: rf.GascardAmount = s; break;
		case 175: rf.VoyagerAmount = s; break;
		case 176: rf.WrightExpressAmount = s; break;
		case 179: rf.TORResponseInfo.RecordType = s; break;
		case 180: rf.TORResponseInfo.ReversalTimeStamp = s; break;
		case 181: rf.TORResponseInfo.HostResponseCode = s; break;
		case 182: rf.TORResponseInfo.HostResponseMessage = s; break;
		case 183: rf.TORResponseInfo.HostReferenceNumber = s; break;
		case 184: rf.TORResponseInfo.GatewayTransactionID = s; break;
		case 185: rf.TORResponseInfo.OrigAmount = s; break;
		case 186:  rf.TORResponseInfo.MaskedPAN = s; break;
		case 187: rf.TORResponseInfo.BatchNo = s; break;
		case 188: rf.TORResponseInfo.ReversalAuthCode = s; break;
		case 189: rf.TORResponseInfo.OrigTransType = s; break;
		case 190: rf.TORResponseInfo.OrigTransDateTime = s; break;
		case 191: rf.TORResponseInfo.OrigTransAuthCode = s; break;
		case 192: rf.TransactionRemainingAmount = s;break;
		case 193: rf.GiftCardType = s;break;
		case 194: rf.DebitAccountType = s;break;

		case 195: rf.AVSInformation.AVSApprovalCode = s; break;
		case 196: rf.AVSInformation.AVSMessage = s; break;
		case 197: rf.AVSInformation.ZipCode = s; break;
		case 198: rf.AVSInformation.Address = s; break;
		case 199: rf.AVSInformation.Address2 = s; break;


		case 200: rf.MOTOECommerce.MOTOECommerceMode = s; break;
		case 201: rf.MOTOECommerce.TransactionType = s; break;
		case 202: rf.MOTOECommerce.SecureType = s; break;
		case 203: rf.MOTOECommerce.OrderNumber= s; break;
		case 204: rf.MOTOECommerce.Installments= s; break;
		case 205: rf.MOTOECommerce.CurrentInstallment= s; break;

		default: break;
		} 
	}
	
	/**
	 * Picks one total value for a format-7 row. For EDC type ALL (index 0), the item set is split
	 * on '&' into up to seven groups, each split on '='; it returns the tagGroup group's itemIndex
	 * item, or empty when absent. With an item set of "5=100&2=40", tagGroup 1 and itemIndex 1
	 * give "40". For any other type, the raw report value is returned only when rowEdc equals the
	 * type, so totals of other payment groups come out empty.
	 */
	private String resolveEdcField(int rowEdc, int edcTypeInt, int tagGroup, String report, String itemSet, int itemIndex) {

		String fdata = "";

		if (edcTypeInt == 0) {
			// "ALL": item set holds '&'-separated groups of '='-separated values
			String[] emptyItems = {"", "", "", "", "", "", ""};
			String[] parts = itemSet.split("&");
			String[][] items = new String[7][];
			// Groups past the last '&' become empty arrays, so a short item set yields empty
			// values instead of an index error; groups past the seventh are ignored.
			for (int i = 0; i < 7; i++) {
				if (i < parts.length) {
					items[i] = parts[i].split("=");
				}
				else {
					items[i] = new String[0];
				}
			}
			if (tagGroup < items.length && itemIndex < items[tagGroup].length) {
				fdata = items[tagGroup][itemIndex];
			}
			else {
				fdata = "";
			}
		}
		else  
		{
			// Total rows carry their group's EDC index in column 7 (credit 1, debit 2, check 3,
			// EBT 4, gift 5, loyalty 6, cash 7), matching the EDC constants, and their group
			// number in column 6, from credit 0 to check 6.
			if (edcTypeInt == rowEdc) {
				fdata = report;
			}
			else {
				fdata = "";
			}
		}
		
		return(fdata);
	}
	
	/**
	 * Names come from fieldNames with surrounding spaces trimmed.
	 */
	private String getFieldName(int i) {
		if(i >= fieldNames.length)
			return "";
		else
			return fieldNames[i].trim();
	}

	/**
	 * Slot values of one unpack call, each defaulting to an empty string.
	 */
	class ReportFields {
		public String resultCode = "";	                		//ResultCode
		public String resultTxt = "";							//ResultTxt
		public String edcType = "";								//EDCType
		public String creditSaleCount = "";						//CreditSaleCount
		public String creditSaleAmount = "";					//CreditSaleAmount
		public String creditForcedCount = "";					//CreditForcedCount
		public String creditForcedAmount = "";				    //CreditForcedAmount			
		public String creditReturnCount = "";					//CreditReturnCount
		public String creditReturnAmount = "";					//CreditReturnAmount
		public String creditAuthCount = "";						//CreditAuthCount
		public String creditAuthAmount = "";					//CreditAuthAmount
		public String creditPostAuthCount = "";					//CreditPostAuthCount
		public String creditPostAuthAmount = "";				//CreditPostAuthAmount
		public String creditVoidCount = "";						//CreditVoidCount
		public String creditVoidAmount = "";					//CreditVoidAmount
		public String debitSaleCount = "";						//DebitSaleCount
		public String debitSaleAmount = "";						//DebitSaleAmount
		public String debitReturnCount = "";					//DebitReturnCount
		public String debitReturnAmount = "";					//DebitReturnAmount
		public String ebtSaleCount = "";					    //EBTSaleCount
		public String ebtSaleAmount = "";						//EBTSaleAmount
		public String ebtReturnCount = "";						//EBTReturnCount
		public String ebtReturnAmount = "";						//EBTReturnAmount
		public String ebtWithdrawalCount = "";					//EBTWithdrawalCount
		public String ebtWithdrawalAmount = "";					//EBTWithdrawalAmount
		public String ebtVoidCount = "";						//EBTVoidCount
		public String ebtVoidAmount = "";						//EBTVoidAmount
		public String giftSaleCount = "";						//GiftSaleCount
		public String giftSaleAmount = "";						//GiftSaleAmount
		public String giftAuthCount = "";						//GiftAuthCount
		
		/**
		 * Sets how many slots unpackReport allocates; every fieldIndexMap slot and the 30 split
		 * slots must stay below this count.
		 */
		public int getFieldCount()
		{
			return 32;
		}
	}

	/**
	 * Matches the response's EDC type text exactly and case-sensitively to an EDC index. Anything
	 * else, including lower case, gives -1, which unpackReport treats as an error.
	 */
	private int edcTypeToIndex(String edctype) {

		if (edctype.compareTo("ALL") == 0) return EDC_ALL;
		else if (edctype.compareTo("CREDIT") == 0) return EDC_CREDIT;
		else if (edctype.compareTo("DEBIT") == 0) return EDC_DEBIT;
		else if (edctype.compareTo("CHECK") == 0) return EDC_CHECK;
		else if (edctype.compareTo("EBT") == 0) return EDC_EBT;
		else if (edctype.compareTo("GIFT") == 0 ) return EDC_GIFT;
		else if (edctype.compareTo("LOYALTY") == 0) return EDC_LOYALTY;
		else if (edctype.compareTo("CASH") == 0) return EDC_CASH;
		else return -1;
	}

	/**
	 * Maps the payment code text exactly, so "1" or " 01" do not match "01" and give an empty
	 * name.
	 */
	private String paymentTypeName(String card) {
		if (card.compareTo("00") == 0) return "ALL";
		else if (card.compareTo("01") == 0) return "CREDIT";
		else if (card.compareTo("02") == 0) return "DEBIT";
		else if (card.compareTo("03") == 0) return "EBT";
		else if (card.compareTo("04") == 0) return "GIFT";
		else if (card.compareTo("05") == 0) return "LOYALTY";
		else if (card.compareTo("06") == 0) return "CASH";
		else if (card.compareTo("07") == 0) return "CHECK";
		else return "";
	}

	private String mapTransactionType(String trans) {
		int n = StringUtil.parseIntOrZero(trans);
		// An in-range number selects a trimmed name from POSLinkCommon.transTypeNames, 99 gives
		// REVERSAL, and anything else gives an empty string.
		return (n >= 0 && n < POSLinkCommon.transTypeNames.length) ? POSLinkCommon.transTypeNames[n].trim() : (n == 99) ? "REVERSAL" : "";
	}

	//for set each EDC_Index
	private static final int EDC_ALL = 0;
	/**
	 * These EDC indexes are compared with column 7 of the total rows in resolveEdcField; EDC_ALL,
	 * value 0, instead selects the item-set lookup.
	 */
	private static final int EDC_CREDIT = 1;
	private static final int EDC_DEBIT = 2;
	private static final int EDC_CHECK = 3;
	private static final int EDC_EBT = 4;
	private static final int EDC_GIFT = 5;
	private static final int EDC_LOYALTY = 6;
	private static final int EDC_CASH = 7;

}
