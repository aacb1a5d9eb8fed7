package com.pax.poslink;

import com.pax.poslink.internal.StringUtils;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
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

class BatchUnpacker {
	/**
	 * Holds the slot values of the latest parse call under readable names; every field starts as
	 * an empty string, so a slot the response did not carry reads as "" rather than null.
	 */
	class BatchFields {
		public String resultCode = "";
		public String resultTxt = "";		public String creditCount = "";
		public String creditAmount = "";
		public String debitCount = "";
		public String debitAmount = "";
		public String ebtCount = "";
		public String ebtAmount = "";
		public String giftCount = "";
		public String giftAmount = "";
		public String loyaltyCount = "";
		public String loyaltyAmount = "";
		public String cashCount = "";
		public String cashAmount = "";
		public String checkCount = "";
		public String checkAmount = "";
		public String timestamp = "";
		public String tid = "";
		public String mid = "";
		public String hostTraceNum = "";
		public String batchNum = "";

		/**
		 * Sets the size of the slot array built in parse, so slot numbers in fieldIndexes must
		 * stay below this value; larger ones are dropped by the bound check there.
		 */
		public int fieldCount() {
			return 22;
		}
	}

	/**
	 * Replaced with a new instance at the start of every parse call, so values from an earlier
	 * call never carry over.
	 */
	private BatchFields batchFields = null;

	/**
	 * Indexed by the requestIndex passed to parse; entry i of a row is the slot that the i-th
	 * response field goes into. Rows holding only -1 map nothing, so every slot stays empty for
	 * those requests. For example, with row 5 the response field at index 4 lands in slot 19 and
	 * the one at index 5 in slot 20.
	 */
	static int[][] fieldIndexes = new int[][] {
		new int[] { -1 },
		new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 19, 20 },
		new int[] { -1 },
		new int[] { 0, 1, 2, 3, 4, 10, 11, 7, 8, 9, 19, 20 },
		new int[] { -1 },
		new int[] { 0, 1, 2, 3, 19, 20 },
		new int[] { -1 },
		new int[] { 0, 1, 2, 3, 4, 10, 11, 7, 8, 9, 19, 20 },
		new int[] { -1 },
		new int[] { 0, 1, 2, 3, 12, 13, 7, 14, 15, 16, 17, 20 },
		new int[] { -1 },
		new int[] { 0, 1, 2, 3, 18, 20 },
		new int[] { -1 },
		new int[] { 0, 1, 2, 3, 20 },
	};

	/**
	 * Each row reads a value and sends it to a property number known to setBatchField. With
	 * secondary -1 the value is the whole slot named by primary; otherwise it is element secondary
	 * of that slot after splitting, e.g. row {2, 5, 0} gives CreditCount the first '='-separated
	 * part of slot 5. Rows with enabled 0 are skipped, and rows whose targetPrivateField is not 0
	 * only feed the ExtData document.
	 */
	static int[][] fieldSpecs = new int[][] {
	// targetField,	primary,	secondary,	convert,										targetPrivateField,	enabled,	unused,	unused
		{0,			2,			-1,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{1,			3,			-1,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{2,			5,			0,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{4,			5,			1,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{6,			5,			2,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{8,			5,			3,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{10,		5,			4,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{12,		5,			5,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{14,		5,			6,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{3,			6,			0,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{5,			6,			1,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{7,			6,			2,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{9,			6,			3,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{11,		6,			4,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{13,		6,			5,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{15,		6,			6,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{16,		7,			-1,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{17,		8,			-1,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{18,		9,			-1,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{19,		4,			4,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{20,		4,			5,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{21,		4,			2,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{22,		4,			3,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{23,		4,			0,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{24,		4,			1,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{25,		11,			-1,			POSLinkCommon.ReportField.USS.ordinal(),		1,					1,			-1,		-1},
		{26,		12,			-1,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{27,		13,			-1,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{28,		14,			-1,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{29,		15,			-1,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{30,		16,			-1,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{31,		17,			-1,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{32,		18,			-1,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{35,		20,			0,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{36,		20,			1,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{37,		20,			2,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{38,		20,			3,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{39,		20,			4,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{40,		20,			5,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{41,		20,			6,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{42,		20,			7,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{43,		20,			8,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{44,		20,			9,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{45,		20,			10,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{46,		20,			11,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
		{47,		20,			12,			POSLinkCommon.ReportField.COPY.ordinal(),		0,					1,			-1,		-1},
	};

	/**
	 * Returns 0 once batchResponse is filled, or -1 when a table row has no source or an unknown
	 * convert value; an early -1 leaves batchResponse partly updated by the rows already handled.
	 * requestIndex must be a valid row of fieldIndexes.
	 */
	public int parse(int requestIndex, String[] fieldList, BatchResponse batchResponse) {

		batchFields = new BatchFields();

		//	get all fields
		String fields[] = new String[batchFields.fieldCount()];


		// get number of fields from definition and reponse, may not equal.
		int maxCount = fieldList.length < fieldIndexes[requestIndex].length ? fieldList.length
				: fieldIndexes[requestIndex].length;

		// initialize all the fields -- do not know which field would be updated below
		for (int i = 0; i < fields.length; i++) {
			fields[i] = "";
		}

		// Only the shorter of the response and the mapping row is walked, so extra response fields
		// are ignored and missing ones leave their slots empty.
		for (int i = 0; i < maxCount; i++) {
			// Skips the -1 placeholders and any slot number outside the array.
			if (fieldIndexes[requestIndex][i] >= 0 && fieldIndexes[requestIndex][i] < batchFields.fieldCount()) {
				fields[fieldIndexes[requestIndex][i]] = fieldList[i];
			}
		}
		
		// copy the fields into batchFields
		batchFields.resultCode = fields[0];
		// Slot 21 is not copied into batchFields; the response properties are filled from the
		// fields array further down, not from these copies.
		batchFields.resultTxt = fields[1];
		batchFields.creditCount = fields[2];
		batchFields.creditAmount = fields[3];
		batchFields.debitCount = fields[4];
		batchFields.debitAmount = fields[5];
		batchFields.ebtCount = fields[6];
		batchFields.ebtAmount = fields[7];
		batchFields.giftCount = fields[8];
		batchFields.giftAmount = fields[9];
		batchFields.loyaltyCount = fields[10];
		batchFields.loyaltyAmount = fields[11];
		batchFields.cashCount = fields[12];
		batchFields.cashAmount = fields[13];
		batchFields.checkCount = fields[14];
		batchFields.checkAmount = fields[15];
		batchFields.timestamp = fields[16];
		batchFields.tid = fields[17];
		batchFields.mid = fields[18];
		batchFields.hostTraceNum = fields[19];
		batchFields.batchNum = fields[20];
	
		Document doc = null;
		Element extEle = null;
		DocumentBuilderFactory docFactory = null;
		DocumentBuilder docBuilder = null;

		//build xml document
		try {
			// If no parser can be configured the document stays null and no ExtData root is
			// created.
			docFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docFactory.newDocumentBuilder();
			doc = docBuilder.newDocument();
		} catch (ParserConfigurationException e) {
			Log.exceptionLog(e);
			doc = null;
		}
		if (doc != null) {
			extEle = doc.createElement("ExtData");
			doc.appendChild(extEle);
		}

		// split the compound fields into their sub fields
		String[][] responseFields = new String[21][];
		// Only slots 4, 5, 6, 19 and 20 are split, so fieldSpecs rows with a secondary index must
		// use one of these as primary, because the other entries of responseFields stay null.
		// Splitting an empty slot yields one empty element, so every sub-value of it reads as an
		// empty string.
		String strSplit = "" + '\u001f';
		responseFields[4] = fields[4].split(strSplit);
		responseFields[5] = fields[5].split("=");
		responseFields[6] = fields[6].split("=");
		responseFields[19] = fields[19].split(strSplit);
		responseFields[20] = fields[20].split(strSplit);

		String[] secondRow;
		String second = null;
		for (int i = 0; i < fieldSpecs.length; i++) {
			// skip disabled definitions
			if (fieldSpecs[i][5] == 0) {
				continue;
			}
			// A secondary index past the end of the split array yields "" instead of an exception;
			// e.g. slot 5 holding "3=1" splits into two parts, so the rows asking for parts 2 to 6
			// get empty strings.
			if (fieldSpecs[i][2] >= 0 && fieldSpecs[i][1] >= 0) {
				if (responseFields[fieldSpecs[i][1]].length <= fieldSpecs[i][2]) {
					second = "";
				} else {
					second = responseFields[fieldSpecs[i][1]][fieldSpecs[i][2]];
				}
			} else if (fieldSpecs[i][1] >= 0) {
				// Whole-slot read for rows whose secondary is -1.
				second = fields[fieldSpecs[i][1]];
			} else {
				// program error, should not be here. Internal error
				LogStaticWrapper.getLog().e("unpackBatch program error");
				return -1;
			}
			// The convert column holds a ReportField ordinal: 0 passes the value on unchanged and
			// 6 also adds it to ExtData; any other value stops parsing with -1.
			switch (fieldSpecs[i][3]) {
			case 0:
				// straight copy
				break;

			// Each unit-separator part of a non-empty value becomes its own Line element under
			// ExtData, in order; an empty value adds nothing.
			case 6:
				//extData
				if (second.length() > 0) {
					secondRow = null;
					secondRow = second.split(strSplit);

					for (int j = 0; j < secondRow.length; j++) {
						Element tempEle = doc.createElement("Line");
						tempEle.appendChild(doc.createTextNode(secondRow[j]));
						extEle.appendChild(tempEle);
					}
				}
				break;
			default:
				return -1;
			}
			
			// Only rows whose targetPrivateField is 0 reach setBatchField, so the extended-data
			// row writes nothing beyond its Line elements.
			if(fieldSpecs[i][4] == 0){
				setBatchField(fieldSpecs[i][0], second, batchResponse);
			}
		}

		// Now fill up  multimerchant fields
		String[] caps = responseFields[19];

		// Each part of slot 19 is read as name=value: the name is everything before the first '='
		// and the value everything after, so a value may itself contain '='.
		for (int i = 0; i < caps.length; i++) {
			String tmp = caps[i];
			int offset = tmp.indexOf("=");
			// Parts without '=' are ignored.
			if (offset == -1) {
				continue;
			}

			String name = tmp.substring(0, offset);
			String value = tmp.substring(offset + 1);

			// Every pair goes to StringUtils.setAnnotatedField with the multi-merchant object
			// whatever its name; the branches below then also route it.
			StringUtils.setAnnotatedField(name, value, batchResponse.MultiMerchant);
			// Four names are stored as BatchResponse properties and kept out of ExtData. All other
			// names become an element of the same name, except MM_NAME, which is written as
			// MM_Name.
			if ("SAFFAILEDCOUNT".equals(name)) {
				setBatchField(30, value, batchResponse);
			} else if ("SAFFAILEDTOTAL".equals(name)) {
				setBatchField(31, value, batchResponse);
			} else if ("FAILEDTRANSNO".equals(name)) {
				setBatchField(33, value, batchResponse);
			} else if ("FAILEDCOUNT".equals(name)) {
				setBatchField(34, value, batchResponse);
			} else {
				if ("MM_NAME".equals(name)) {
					Element tempEle = doc.createElement("MM_Name");
					tempEle.appendChild(doc.createTextNode(value));
					extEle.appendChild(tempEle);
				}
				else {
					Element tempEle = doc.createElement(name);
					tempEle.appendChild(doc.createTextNode(value));
					extEle.appendChild(tempEle);
				}
			}			
		}

		//convert document to string
		String xmlString = "";
		// Serializes without indentation or XML declaration, so the text starts directly with the
		// root tag, which the substring step below relies on.
		TransformerFactory tf = TransformerFactory.newInstance();
		try {
			tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			Transformer transformer = tf.newTransformer();
			DOMSource source = new DOMSource(doc);
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

			// Any failure in this block is logged and leaves xmlString empty, which then gives an
			// empty ExtData while parse still returns 0.
			ByteArrayOutputStream bos=new ByteArrayOutputStream(1024);
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(bos, "UTF-8"));
			StreamResult result = new StreamResult(pw);
			transformer.transform(source, result);
			xmlString =bos.toString("UTF-8");
		} catch (TransformerConfigurationException e) {
			Log.exceptionLog(e);
			xmlString = "";
		} catch(IllegalArgumentException e) {
			Log.exceptionLog(e);
			xmlString = "";
		} catch (TransformerException e) {
			Log.exceptionLog(e);
			xmlString = "";
		} catch (UnsupportedEncodingException e) {
			Log.exceptionLog(e);
			xmlString = "";
		}

		// strip the surrounding <ExtData> and </ExtData> tags
		if(xmlString.length() < 12){
			// A root with no children serializes as <ExtData/>, which is 10 characters, so it
			// falls into this branch and ExtData becomes empty.
			batchResponse.ExtData = "";
		}else{
			// Drops the 9 characters of <ExtData> and the 10 of </ExtData>, keeping only the child
			// elements as one string.
			batchResponse.ExtData = xmlString.substring(9, xmlString.length()-10);
		}

		return 0;
	}

	/**
	 * Maps a property number from fieldSpecs or from the multi-merchant branch to one
	 * BatchResponse property. Number 25 and any unknown number have no case and are ignored
	 * without error; numbers 35 to 47 write into TORResponseInfo.
	 */
	private void setBatchField(int index, String value, BatchResponse batchResponse) {
		switch (index) {
			case 0:
				batchResponse.ResultCode = value;
				break;
			case 1:
				batchResponse.ResultTxt = value;
				break;
			case 2:
				batchResponse.CreditCount = value;
				break;
			case 3:
				batchResponse.CreditAmount = value;
				break;
			case 4:
				batchResponse.DebitCount = value;
				break;
			case 5:
				batchResponse.DebitAmount = value;
				break;
			case 6:
				batchResponse.EBTCount = value;
				break;
			case 7:
				batchResponse.EBTAmount = value;
				break;
			case 8:
				batchResponse.GiftCount = value;
				break;
			case 9:
				batchResponse.GiftAmount = value;
				break;
			case 10:
				batchResponse.LoyaltyCount = value;
				break;
			case 11:
				batchResponse.LoyaltyAmount = value;
				break;
			case 12:
				batchResponse.CashCount = value;
				break;
			case 13:
				batchResponse.CashAmount = value;
				break;
			case 14:
				batchResponse.CHECKCount = value;
				break;
			case 15:
				batchResponse.CHECKAmount = value;
				break;
			case 16:
				batchResponse.Timestamp = value;
				break;
			case 17:
				batchResponse.TID = value;
				break;
			case 18:
				batchResponse.MID = value;
				break;
			case 19:
				batchResponse.HostTraceNum = value;
				break;
			case 20:
				batchResponse.BatchNum = value;
				break;
			case 21:
				batchResponse.AuthCode = value;
				break;
			case 22:
				batchResponse.HostCode = value;
				break;
			case 23:
				batchResponse.HostResponse = value;
				break;
			case 24:
				batchResponse.Message = value;
				break;
			case 26:
				batchResponse.SAFTotalCount = value;
				break;
			case 27:
				batchResponse.SAFTotalAmount = value;
				break;
			case 28:
				batchResponse.SAFUploadedCount = value;
				break;
			case 29:
				batchResponse.SAFUploadedAmount = value;
				break;
			case 30:
				batchResponse.SAFFailedCount = value;
				break;
			case 31:
				batchResponse.SAFFailedTotal = value;
				break;
			case 32:
				batchResponse.SAFDeletedCount = value;
				break;
			case 33:
				batchResponse.BatchFailedRefNum = value;
				break;
			case 34:
				batchResponse.BatchFailedCount = value;
				break;
			case 35:
				batchResponse.TORResponseInfo.RecordType = value;
				break;
			case 36:
				batchResponse.TORResponseInfo.ReversalTimeStamp = value;
				break;
			case 37:
				batchResponse.TORResponseInfo.HostResponseCode = value;
				break;
			case 38:
				batchResponse.TORResponseInfo.HostResponseMessage = value;
				break;
			case 39:
				batchResponse.TORResponseInfo.HostReferenceNumber = value;
				break;
			case 40:
				batchResponse.TORResponseInfo.GatewayTransactionID = value;
				break;
			case 41:
				batchResponse.TORResponseInfo.OrigAmount = value;
				break;
			case 42:
				batchResponse.TORResponseInfo.MaskedPAN = value;
				break;
			case 43:
				batchResponse.TORResponseInfo.BatchNo = value;
				break;
			case 44:
				batchResponse.TORResponseInfo.ReversalAuthCode = value;
				break;
			case 45:
				batchResponse.TORResponseInfo.OrigTransType = value;
				break;
			case 46:
				batchResponse.TORResponseInfo.OrigTransDateTime = value;
				break;
			case 47:
				batchResponse.TORResponseInfo.OrigTransAuthCode = value;
				break;
		}
	}

}
