/*
 * Converts a payment reply, already split into an array of string fields, into the public fields
 * of a PaymentResponse and an XML fragment stored in its ExtData. unpack first puts each incoming
 * item into a fixed slot chosen by the fieldIndexMap row for the dispatcher. It then splits slots
 * 0 to 15 on the 0x1F separator and walks the fieldSpecs table, which says for each value which
 * slot and sub-token to read, how to convert it, and whether it goes to a response field through
 * setFieldByCode or to an XML element named from elementNames. Slot 12 is then read as TAG=value
 * pairs that pass through setField, the xmlNames renaming table and parseAddlRspData before most
 * of them also become XML elements. Finally the DOM is serialized and its outer ExtData tags are
 * cut off.
 */
package com.pax.poslink;

import com.pax.poslink.internal.AliasMapBuilder;
import com.pax.poslink.internal.StringUtil;
import com.pax.poslink.internal.StringUtils;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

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

/**
 * Besides the static tables, the only instance state is fields, which every unpack call replaces,
 * so an instance keeps only the slot copies from its last call.
 */
class PaymentUnpacker {

    /**
     * Gives XML element names, indexed by the code in column 0 of a fieldSpecs row whose column 4
     * is non-zero; elementName returns an empty string for any code at or past the end, such as
     * 86. The order must stay in step with the codes used in fieldSpecs and setFieldByCode, so
     * inserting a name in the middle shifts every later code.
     */
    static String[] elementNames = {
            "AuthCode",                   // 0
            "ApprovedAmount",             // 1
            "AvsResponse",                // 2
            "BogusAccountNum",            // 3
            "CardType",                   // 4
            "CvResponse",                 // 5
            "HostCode",                   // 6
            "HostResponse",               // 7
            "Message",                    // 8
            "RefNum",                     // 9
            "RawResponse",                // 10
            "RemainingBalance",           // 11
            "ExtraBalance",               // 12
            "RequestedAmount",            // 13
            "ResultCode",                 // 14
            "ResultTxt",                  // 15
            "Timestamp",                  // 16
            "SignatureResponse",          // 17
            "PLCardPresent",              // 18
            "PLStreet",                   // 19
            "PLEntryMode",                // 20
            "PLNameOnCard",               // 21
            "PLZip",                      // 22
            "PLPONumber",                 // 23
            "PLCustCode",                 // 24
            "AmountDue",                  // 25
            "TipAmount",                  // 26
            "CashBackAmount",             // 27
            "MerchantFee",                // 28
            "TaxAmount",                  // 29
            "ExpDate",                    // 30
            "EBTType",                    // 31
            "VoucherNum",                 // 32
            "NewAccountNo",               // 33
            "CVVMessage",                 // 34
            "CheckSaleType",              // 35
            "CheckRoutingNum",            // 36
            "CheckNum",                   // 37
            "CheckType",                  // 38
            "CheckIDType",                // 39
            "CheckIDValue",               // 40
            "Birth",                      // 41
            "PhoneNum",                   // 42
            "ECRRefNum",                  // 43
            "AVSMessgae",                 // 44
            "TaxExempt",                  // 45
            "TaxExemptID",                // 46
            "MOTOECommerceMode",          // 47
            "MOTOECommerceTransType",     // 48
            "ECommerceSecureType",        // 49
            "MOTOECommerceOrderNum",      // 50
            "Installments",               // 51
            "CurrentInstallment",         // 52
            "HostTraceNum",               // 53
            "BatchNum",                   // 54
            "InvNum",                     // 55
            "TransactionIdentifier",      // 56
            "ServiceFee",                 // 57
            "ZipCode",                    // 58
            "Address1",                   // 59
            "Address2",                   // 60
            "MerchantTaxID",              // 61
            "DestinationZipCode",         // 62
            "ProductDescription",         // 63
            "VASCode",                    // 64
            "VASData",                    // 65
            "NDEFData",                   // 66
            "RecordType",                 // 67
            "ReversalTimeStamp",          // 68
            "HostResponseCode",           // 69
            "HostResponseMessage",        // 70
            "HostReferenceNumber",        // 71
            "GatewayTransactionID",       // 72
            "OrigAmount",                 // 73
            "MaskedPAN",                  // 74
            "BatchNo",                    // 75
            "ReversalAuthCode",           // 76
            "OrigTransType",              // 77
            "OrigTransDateTime",          // 78
            "OrigTransAuthCode",          // 79
            "GiftCardType",               // 80
            "TransactionRemainingAmount", // 81
            "DebitAccountType",           // 82
            "TranIntgClass",              // 83
            "GateWayTransaction",         // 84
            "HostDetailedMessage"         // 85
    };

    /**
     * Maps tag names found in slot 12's TAG=value pairs to the element names written into ExtData;
     * a tag not listed here is used as its own element name. TIC and ADDLRSPDATA are listed so
     * unpack can catch them and route them elsewhere, so their mapped names never become elements.
     */
    private static final Map<String, String> xmlNames = AliasMapBuilder.<String, String>newBuilder()
            .put("TABLE", "TableNum")
            .put("GUEST", "GuestNum")
            .put("TICKET", "TicketNum")
            .put("DISAMT", "DisamtNum")
            .put("CHGAMT", "ChgamtNum")
            .put("SIGNSTATUS", "SignStatusNum")
            .put("FPS", "FPSOffline")
            .put("FPSSIGN", "FPSSignStatusNum")
            .put("FPSRECEIPT", "FPSReceiptModeNum")
            .put("REPORTSTATUS", "ReportStatusNum")
            .put("TOKEN", "Token")
            .put("ADDLRSPDATA", "AddlRspData")
            .put("SIGNDATA", "SIGNDATA")
            .put("PRINTLINE1", "PRINTLINE1")
            .put("PRINTLINE2", "PRINTLINE2")
            .put("PRINTLINE3", "PRINTLINE3")
            .put("PRINTLINE4", "PRINTLINE4")
            .put("PRINTLINE5", "PRINTLINE5")
            .put("MM_NAME", "MM_Name")
            .put("HOSTECHODATA", "HostEchoData")
            .put("VALCODE", "ValCode")
            .put("USERLANGUAGESTATUS", "UserLanguageStatus")
            .put("GLOBALUID", "GlobalUID")
            .put("REVERSEDAMT", "ReversedAmt")
            .put("REVERSALSTATUSNUM", "ReversalStatusNum")
            .put("TACDEFAULT", "TACDefault")
            .put("TACDENIAL", "TACDenial")
            .put("TACONLINE", "TACOnline")
            .put("IACDEFAULT", "IACDefault")
            .put("IACDENIAL", "IACDenial")
            .put("IACONLINE", "IACOnline")
            .put("TIC", "TIC")
            .build();

    /**
     * Holds one row per dispatcherId: entry i gives the respParams slot that msgData[i] lands in,
     * and -1, or any value outside 0 to fieldCount()-1, drops that item. In row 1, msgData[13]
     * goes to slot 14 and slot 13 stays empty. In row 15, msgData[4] to msgData[8] fill slots 16
     * to 20, which unpack copies straight into EDCType, MaskedPAN and the three track fields. Rows
     * holding only -1 leave every slot empty, and a dispatcherId outside 0 to 15 throws
     * ArrayIndexOutOfBoundsException.
     */
    static int[][] fieldIndexMap = {
            {      -1 },
            {  0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10, 11, 12, 14, 15 },
            {      -1 },
            {  0,  1,  2,  3,  4,  5,  6,  7,  8, 12, 14, 15 },
            {      -1 },
            {  0,  1,  2,  3,  4,  5,  6,  7,  8, 12, 14, 15 },
            {      -1 },
            {  0,  1,  2,  3,  4,  5,  6,  7,  8, 12, 14, 15 },
            {      -1 },
            {  0,  1,  2,  3,  4,  5,  6,  7,  8, 12, 14, 15 },
            {      -1 },
            {  0,  1,  2,  3,  4,  5,  6,  8, 12, 14, 15 },
            {      -1 },
            {  0,  1,  2,  3,  4,  5,  6, 13,  8, 12, 14, 15 },
            {      -1 },
            {  0,  1,  2,  3, 16, 17, 18, 19, 20 },
    };

    /**
     * Each row describes one output value as unpack reads it. Column 0 is the target code and
     * column 1 the respParams slot. Column 2 is the 0x1F token inside that slot, or -1 for the
     * whole slot. Column 3 picks the conversion case. Column 4 is zero for a response field and
     * non-zero for an XML element. Column 5 zero skips the row. Columns 6 and 7 give the slot and
     * token of the second value used by conversion cases 1 and 4. Row order is the order in which
     * fields are set and elements are appended, and no row reads token 2 of slot 13.
     */
    static int[][] fieldSpecs = {
        // XmlName, responseIndex, subIndex, convMethod, node, insertXml, subgroup, subIndex
            { 10, -1, -1, POSLinkCommon.ReportField.COPY.ordinal(), 0, 0, -1, -1 },
            { 17, -1, -1, POSLinkCommon.ReportField.COPY.ordinal(), 1, 0, -1, -1 },
            { 19, -1, -1, POSLinkCommon.ReportField.COPY.ordinal(), 1, 0, -1, -1 },
            { 14, 2, -1, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 15, 3, -1, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 7, 4, 0, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 8, 4, 1, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 0, 4, 2, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 6, 4, 3, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 53, 4, 4, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 54, 4, 5, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 56, 4, 6, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 84, 4, 7, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 85, 4, 8, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 83, 4, 9, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 86, 4, 10, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 1, 6, 0, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 13, 6, 0, POSLinkCommon.ReportField.REQUESTAMT.ordinal(), 0, 1, 6, 1 },
            { 25, 6, 1, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 26, 6, 2, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 27, 6, 3, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 28, 6, 4, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 29, 6, 5, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 11, 6, 6, POSLinkCommon.ReportField.BALANCE.ordinal(), 0, 1, -1, -1 },
            { 12, 6, 7, POSLinkCommon.ReportField.BALANCE.ordinal(), 0, 1, -1, -1 },
            { 57, 6, 8, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 81, 6, 9, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 3, 7, 0, POSLinkCommon.ReportField.ACCTNUM.ordinal(), 0, 1, 13, 2 },
            { 20, 7, 1, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 30, 7, 2, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 31, 7, 3, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 32, 7, 4, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 33, 7, 5, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 4, 7, 6, POSLinkCommon.ReportField.CARDTYPE.ordinal(), 0, 1, -1, -1 },
            { 21, 7, 7, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 5, 7, 8, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 34, 7, 9, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 18, 7, 10, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 80, 7, 11, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 82, 7, 12, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 9, 8, 0, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 43, 8, 1, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 16, 8, 2, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 55, 8, 3, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 2, 9, 0, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 44, 9, 1, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 58, 9, 2, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 59, 9, 3, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 60, 9, 4, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 23, 10, 0, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 24, 10, 1, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 45, 10, 2, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 46, 10, 3, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 61, 10, 4, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 62, 10, 5, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 63, 10, 6, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 47, 11, 0, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 48, 11, 1, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 49, 11, 2, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 50, 11, 3, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 51, 11, 4, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 52, 11, 5, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 35, 13, 0, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 36, 13, 1, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 37, 13, 3, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 38, 13, 4, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 39, 13, 5, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 40, 13, 6, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 41, 13, 7, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 42, 13, 8, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },
            { 22, 13, 9, POSLinkCommon.ReportField.COPY.ordinal(), 1, 1, -1, -1 },

            // VAS Response
            { 64, 14, 0, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 65, 14, 1, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 66, 14, 2, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },

            // TOR Response
            { 67, 15, 0, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 68, 15, 1, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 69, 15, 2, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 70, 15, 3, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 71, 15, 4, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 72, 15, 5, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 73, 15, 6, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 74, 15, 7, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 75, 15, 8, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 76, 15, 9, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 77, 15, 10, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 78, 15, 11, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 },
            { 79, 15, 12, POSLinkCommon.ReportField.COPY.ordinal(), 0, 1, -1, -1 }
    };

    /**
     * Holds the slot values from the latest unpack call; unpack rebuilds it every time and takes
     * the slot count from its fieldCount.
     */
    private ResponseFields fields = null;
    /**
     * Fills msg from msgData and returns 0, or returns -1 when a fieldSpecs row is inconsistent or
     * a card type code is out of range. On -1, msg keeps whatever the rows before the failing one
     * had set, and ExtData is not touched. transType matters only to conversion case 5. Numbers
     * read by cases 2 and 4, and the RefNum used for SIGNDATA, are parsed as integers, so
     * non-numeric text throws NumberFormatException out of this method.
     */
    public int unpack(int dispatcherId, String[] msgData, PaymentResponse msg, int transType) {
        fields = new ResponseFields();
        int paramCount = fields.fieldCount();
        String[] respParams = new String[paramCount];

        int parseItems;
        // parseItems is the smaller of the input length and the map row length, so extra input
        // items are ignored and a short input leaves the remaining slots empty.
        if (msgData.length < fieldIndexMap[dispatcherId].length) {
            parseItems = msgData.length;
        } else {
            parseItems = fieldIndexMap[dispatcherId].length;
        }

        // Initialize the response params
        for (int i = 0; i < respParams.length; i++) {
            // Every slot starts as an empty string, so the splits and length checks below never
            // see null, even for slots the map row never fills.
            respParams[i] = "";
        }

        // Parse the response
        for (int i = 0; i < parseItems; ++i) {
            int fidx = fieldIndexMap[dispatcherId][i];
            // Skips -1 placeholders and any index past the slot array, so a bad map entry can
            // never write outside respParams.
            if (fidx < 0 || fidx >= paramCount) {
                continue;
            }
            respParams[fidx] = msgData[i];
        }
        // Copies slots 0 to 15 into fields; the values written to msg come later from respParams
        // through fieldSpecs, not from these copies.
        fields.authCode = respParams[0];
        fields.approvedAmount = respParams[1];
        fields.avsResponse = respParams[2];
        fields.bogusAccountNum = respParams[3];
        fields.cardType = respParams[4];
        fields.cvResponse = respParams[5];
        fields.hostCode = respParams[6];
        fields.hostResponse = respParams[7];
        fields.message = respParams[8];
        fields.refNum = respParams[9];
        fields.rawResponse = respParams[10];
        fields.remainingBalance = respParams[11];
        fields.extraBalance = respParams[12];
        fields.requestedAmount = respParams[13];
        fields.resultCode = respParams[14];
        fields.resultTxt = respParams[15];
        // Slots 16 to 20 have no fieldSpecs row and are never split, so they are written to msg
        // here just as they arrived.
        msg.EDCType = respParams[16];
        msg.MaskedPAN = respParams[17];
        msg.Track1Data = respParams[18];
        msg.Track2Data = respParams[19];
        msg.Track3Data = respParams[20];

        // Generated the response fields to XML
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = null;
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.newDocument();
        } catch (ParserConfigurationException e) {
            Log.exceptionLog(e);
        }

        Element root = null;
        if (doc != null) {
            // Every XML value below is appended under this single ExtData root, and that root is
            // stripped off again after serialization.
            root = doc.createElement("ExtData");
            doc.appendChild(root);
        }else{
            root=null;
        }

        // Only entries 0 to 15 are filled; entries 16 to 20 stay null, so no fieldSpecs row may
        // name slot 16 or above in column 1 or column 6.
        String[] tokens[] = new String[21][];
        // Separates sub-values inside one slot; the separator is the single character 0x1F.
        String scanLimit = ""+(char)0x1F;

        // Split all the subgroup field to tokens[][]
        for (int i = 0; i < 16; i++) {
            // String.split drops trailing empty tokens and returns one empty token for an empty
            // slot, so a token array can be shorter than the layout expects. Every read below
            // therefore checks the length and falls back to an empty string. For example, A,
            // separator, B, separator, separator gives two tokens, and reading token 3 yields an
            // empty string.
            tokens[i] = respParams[i].split(scanLimit);
        }

        for (int i = 0; i < fieldSpecs.length; i++) {
            String temp = "";
            // Is this item permit?
            if (fieldSpecs[i][5] == 0) {
                // Rows with column 5 equal to zero, the first three, are skipped before their -1
                // slot index is looked at, which keeps them out of the error branch below.
                continue;
            }

            // With a token index, the value is that token of the slot; with -1 it is the whole
            // unsplit slot, as for codes 14 and 15, read from slots 2 and 3.
            if (fieldSpecs[i][2] >= 0 && fieldSpecs[i][1] >= 0) {
                if(tokens[fieldSpecs[i][1]].length > fieldSpecs[i][2]) {
                    temp = tokens[fieldSpecs[i][1]][fieldSpecs[i][2]];
                } else {
                    temp = "";
                }
            } else if (fieldSpecs[i][1] >= 0) {
                temp = respParams[fieldSpecs[i][1]];
            } else {
                // A row with a negative slot index that was not skipped is a table error, so the
                // method stops here with -1 and the later rows are not processed.
                LogStaticWrapper.getLog().e("unpackPayment program error");
                return -1;
            }

            String value;
            // Column 3 is compared against fixed numbers, so these cases depend on the ordinal
            // order of POSLinkCommon.ReportField.
            switch (fieldSpecs[i][3]) {
                case 0:
                    value = temp;
                    break;
                // Chooses between the row's own value and a second token. The own value wins if it
                // has at least four characters or if the second token has fewer than four. For the
                // RequestedAmount row, slot 6 token 0 of "100" and slot 6 token 1 of "1250" give
                // "1250", while "1000" and "1250" give "1000".
                case 1:
                {
                    String strSaleAmt = "";
                    if (fieldSpecs[i][6] >= 0 && fieldSpecs[i][7] >= 0) {
                        if(tokens[fieldSpecs[i][6]].length > fieldSpecs[i][7]) {
                            strSaleAmt = tokens[fieldSpecs[i][6]][fieldSpecs[i][7]];
                        } else {
                            strSaleAmt = "";
                        }

                        if (temp.length() >= 4 || strSaleAmt.length() < 4) {
                            value = temp;
                        } else {
                            value = strSaleAmt;
                        }
                    } else {
                        LogStaticWrapper.getLog().e("unpackPayment program error");
                        return -1;
                    }
                }
                break;
                // Turns a numeric code into an entry of POSLinkCommon.cardTypeNames: code n reads
                // entry n-1, so code 1 gives the first name, and 99 reads the last entry. An empty
                // value stays empty, and any other code is logged and makes unpack return -1.
                case 2:
                {
                    int code = 0;
                    if (temp.length() == 0)
                    {
                        value = temp;
                    }
                    else
                    {
                        code = Integer.parseInt(temp);
                        if (code > 0 && code < POSLinkCommon.cardTypeNames.length) {
                            value = POSLinkCommon.cardTypeNames[code - 1];
                        } else if (code == 99) {
                            value = POSLinkCommon.cardTypeNames[POSLinkCommon.cardTypeNames.length - 1];
                        } else {
                            LogStaticWrapper.getLog().e("unpackPayment error");
                            return -1;
                        }
                    }
                }
                break;
                case 3:
                    value = temp;
                    break;
                case 4: // sum of the two amounts
                    if (fieldSpecs[i][6] >= 0 && fieldSpecs[i][7] >= 0) {
                        String strTaxAmt = "";
                        if(tokens[fieldSpecs[i][6]].length > fieldSpecs[i][7]) {
                            strTaxAmt = tokens[fieldSpecs[i][6]][fieldSpecs[i][7]];
                        } else {
                            strTaxAmt = "";
                        }

                        // Adds the row's own value and the token at columns 6 and 7 as whole
                        // numbers, counting a missing side as 0. "1000" and "80" give "1080", an
                        // empty value and "80" give "80", and two empty values give an empty
                        // string rather than "0".
                        if (strTaxAmt.length() == 0 && temp.length() == 0)
                        {
                            value = temp;
                        }
                        else
                        {
                            int transAmtInt = 0;
                            int taxAmtInt = 0;
                            int sum = 0;
                            if(temp.length() > 0)
                                transAmtInt = Integer.parseInt(temp);
                            if(strTaxAmt.length() > 0)
                                taxAmtInt = Integer.parseInt(strTaxAmt);
                            sum = transAmtInt + taxAmtInt;
                            value = Integer.toString(sum);
                        }
                    } else {
                        LogStaticWrapper.getLog().e("unpackPayment program error");
                        return -1;
                    }
                    break;
                // Maps a one-letter value by transaction type. For transType 4, V becomes T, and F
                // or C become F. For transType 9, only V becomes T. Every other letter, and every
                // other transaction type, gives an empty string.
                case 5:
                    if (transType == 4) {
                        if (temp.compareTo("V") == 0)
                        {
                            value = "T";
                        }
                        else if (temp.compareTo("F") == 0 || temp.compareTo("C") == 0) {
                            value = "F";
                        } else {
                            value = "";
                        }
                    } else if (transType == 9) {
                        if (temp.compareTo("V") == 0)
                        {
                            value = "T";
                        }
                        else
                        {
                            value = "";
                        }
                    } else {
                        value = "";
                    }
                    break;
                // An unknown conversion number stops the method with -1.
                default:
                    LogStaticWrapper.getLog().e("unpackPayment error");
                    return -1;
            }

            // Column 4 zero sends the value to a PaymentResponse member chosen by the code; any
            // other value makes an XML element instead, named from elementNames with the same
            // code.
            switch (fieldSpecs[i][4]) {
                case 0:
                    // add to response
                    setFieldByCode(fieldSpecs[i][0], value, msg);
                    break;
                default:
                    // add to xml
                    if (value.length() <= 0)
                    {
                        // An empty value adds no element, so ExtData lists only the fields that
                        // carried data.
                        break;
                    }
                    // Column 5 is always positive at this point, because rows with zero were
                    // skipped at the top of the loop.
                    if (fieldSpecs[i][5]> 0) {
                        Element ele = doc.createElement(elementName(fieldSpecs[i][0]));
                        ele.appendChild(doc.createTextNode(value));
                        root.appendChild(ele);
                    }
                    break;
            }
        }
        // Slot 12 holds TAG=value pairs separated by 0x1F. This loop must run after the fieldSpecs
        // loop, because SIGNDATA below reads msg.RefNum and msg.Timestamp, which that loop sets.
        for (int i = 0; i < tokens[12].length; ++i) {
            String tag;
            String elementValue;

            // A token without '=' is ignored. Only the first '=' splits, so a value may itself
            // contain '=': "TOKEN=ab=c" gives tag TOKEN and value ab=c.
            int index = tokens[12][i].indexOf("=");
            if (-1 == index) {
                continue;
            }
            tag = tokens[12][i].substring(0,index);
            elementValue = tokens[12][i].substring(index+1);
            // Every pair is first offered to the annotated sub-objects under its raw tag, whether
            // or not it also becomes XML below.
            setField(tag,elementValue, msg);

            if (xmlNames.containsKey(tag)) {
                // TIC and ADDLRSPDATA are consumed here and never appear in ExtData; every other
                // listed tag is renamed, so TABLE becomes the element TableNum.
                if("TIC".equals(tag)) {
                    msg.TransactionIntegrityClass = elementValue;
                    continue;
                } else if ("ADDLRSPDATA".equals(tag)) {
                    parseAddlRspData(elementValue, msg);
                    continue;
                }
                tag = xmlNames.get(tag);
            }

            // This check runs after renaming and still matches because xmlNames maps SIGNDATA to
            // itself.
            if (tag.equals("SIGNDATA")) {
                if (msg.RefNum.length() > 0 && msg.Timestamp.length() > 0) {
                    int refnum = Integer.valueOf(msg.RefNum);
                    // Builds the signature file name from Timestamp and RefNum padded to four
                    // digits: Timestamp "120000" with RefNum "7" gives "120000_0007", and a RefNum
                    // longer than four digits is kept whole. If either one is empty, SigFileName
                    // is left unchanged, but SignData is still set.
                    msg.SigFileName = String.format("%s_%04d", msg.Timestamp, refnum);
                }
                msg.SignData = elementValue;
            }

            // A tag not found in xmlNames becomes an element name unchanged, so it must be a valid
            // XML name, or createElement throws DOMException; an empty tag, as in "=x", is not
            // valid.
            Element ele = doc.createElement(tag);
            ele.appendChild(doc.createTextNode(elementValue));
            root.appendChild(ele);
        }

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer;
        String tempstr = "";
        try {
            tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            transformer = tf.newTransformer();
            DOMSource source = new DOMSource(doc);
            // The output has no indentation and no XML declaration, so the text starts directly
            // with the ExtData root tag, which the fixed-offset strip below depends on.
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            ByteArrayOutputStream temp = new ByteArrayOutputStream(1024);
            PrintWriter pw = new PrintWriter(temp);
            StreamResult result = new StreamResult(pw);
            transformer.transform(source, result);
            // The bytes are decoded with the default charset the writer used; any failure in this
            // block is logged and leaves tempstr empty, which in turn gives an empty ExtData.
            tempstr = temp.toString(Charset.defaultCharset().name());
        } catch (TransformerConfigurationException exception) {
            Log.exceptionLog(exception);
            tempstr = "";
        } catch (IllegalArgumentException exception) {
            Log.exceptionLog(exception);
            tempstr = "";
        } catch (TransformerException exception) {
            Log.exceptionLog(exception);
            tempstr = "";
        } catch (UnsupportedEncodingException exception) {
            Log.exceptionLog(exception);
            tempstr = "";
        }

        // strip the surrounding <ExtData> and </ExtData> tags
        String tmp = tempstr;
        // The strip uses fixed lengths: 9 characters for the opening tag and 10 for the closing
        // one. An empty root serializes as "<ExtData/>", which is 10 characters, so it and any
        // failed output give an empty ExtData. "<ExtData><A>1</A></ExtData>" gives "<A>1</A>".
        if (tmp.length() < 12) {
            msg.ExtData = "";
        } else {
            msg.ExtData = tmp.substring(9, tmp.length() - 10);
        }
        // Returns 0 even when some slots were absent, since missing data only leaves fields empty.
        return 0;
    }

    /**
     * Offers the pair to each sub-object of resp in a fixed order and stops at the first
     * StringUtils.setAnnotatedField call that returns true. When two sub-objects accept the same
     * tag, the earlier one gets it, with Restaurant tried first and FleetCard last. FleetCard's
     * result is not checked.
     */
    private void setField(String Tag, String value, PaymentResponse resp) {
        if (StringUtils.setAnnotatedField(Tag, value, resp.Restaurant)) {
            return;
        }
        if (StringUtils.setAnnotatedField(Tag, value, resp.MultiMerchant)) {
            return;
        }
        if (StringUtils.setAnnotatedField(Tag, value, resp.CardInfo)) {
            return;
        }
        if (StringUtils.setAnnotatedField(Tag, value, resp.PaymentTransInfo)) {
            return;
        }
        if (StringUtils.setAnnotatedField(Tag, value, resp.PaymentEmvTag)) {
            return;
        }
        StringUtils.setAnnotatedField(Tag, value, resp.FleetCard);
    }

    /**
     * Splits an additional-response value on 0x1E into up to 25 positional fields of
     * resp.AddlRspData, from ACI at position 0 to EMVTags at position 24; positions past 24 are
     * dropped. A value with no 0x1E is taken whole as ACI. Because String.split drops trailing
     * empty strings, A, separator, B, separator, separator sets only ACI and TransID and leaves
     * the later fields as they were.
     */
    private void parseAddlRspData(String value, PaymentResponse resp) {
        // Format is ACI {1E}TransID{1E}...
        if (!value.contains("\u001E")) {
            resp.AddlRspData.ACI = value;
            return;
        }

        // more than a single value
        String[] tmp = value.split("\u001E");
        for (int i = 0; i < tmp.length; ++i) {
            switch (i) {
                case 0:
                    resp.AddlRspData.ACI = tmp[i];
                    break;

                case 1:
                    resp.AddlRspData.TransID = tmp[i];
                    break;

                case 2:
                    resp.AddlRspData.CardLevelResult = tmp[i];
                    break;

                case 3:
                    resp.AddlRspData.SourceReasonCode = tmp[i];
                    break;

                case 4:
                    resp.AddlRspData.BankNetData = tmp[i];
                    break;

                case 5:
                    resp.AddlRspData.POSEntryModeChg = tmp[i];
                    break;

                case 6:
                    resp.AddlRspData.TranEditErrCode = tmp[i];
                    break;

                case 7:
                    resp.AddlRspData.DiscProcCode = tmp[i];
                    break;

                case 8:
                    resp.AddlRspData.DiscPOSEntry = tmp[i];
                    break;

                case 9:
                    resp.AddlRspData.DiscRespCode = tmp[i];
                    break;

                case 10:
                    resp.AddlRspData.POSData = tmp[i];
                    break;

                case 11:
                    resp.AddlRspData.DiscTransQualifier = tmp[i];
                    break;

                case 12:
                    resp.AddlRspData.DiscNRID = tmp[i];
                    break;

                case 13:
                    resp.AddlRspData.TrnmsnDateTime = tmp[i];
                    break;

                case 14:
                    resp.AddlRspData.OrigSTAN = tmp[i];
                    break;

                case 15:
                    resp.AddlRspData.CVVErrorCode = tmp[i];
                    break;

                case 16:
                    resp.AddlRspData.XCodeResp = tmp[i];
                    break;

                case 17:
                    resp.AddlRspData.AthNtwkID = tmp[i];
                    break;

                case 18:
                    resp.AddlRspData.TermEntryCapablt = tmp[i];
                    break;

                case 19:
                    resp.AddlRspData.POSEntryMode = tmp[i];
                    break;

                case 20:
                    resp.AddlRspData.ServCode = tmp[i];
                    break;

                case 21:
                    resp.AddlRspData.SpendQInd = tmp[i];
                    break;

                case 22:
                    resp.AddlRspData.WltID = tmp[i];
                    break;

                case 23:
                    resp.AddlRspData.LocalDateTime = tmp[i];
                    break;

                case 24:
                    resp.AddlRspData.EMVTags = tmp[i];
                    break;
            }
        }
    }

    /**
     * Writes value into the PaymentResponse member tied to fieldCode. Codes 0 to 16 and 80 to 86
     * go to top-level fields, 64 to 66 go into VASResponseInfo, and 67 to 79 go into
     * TORResponseInfo. A code with no case here, such as 17 or 40, is ignored without any message,
     * so a fieldSpecs response row that uses such a code loses its value.
     */
    private void setFieldByCode(int fieldCode, String value, PaymentResponse resp) {
        switch (fieldCode) {
            case 0:
                resp.AuthCode = value;
                break;
            case 1:
                resp.ApprovedAmount = value;
                break;
            case 2:
                resp.AvsResponse = value;
                break;
            case 3:
                resp.BogusAccountNum = value;
                break;
            case 4:
                resp.CardType = value;
                break;
            case 5:
                resp.CvResponse = value;
                break;
            case 6:
                resp.HostCode = value;
                break;
            case 7:
                resp.HostResponse = value;
                break;
            case 8:
                resp.Message = value;
                break;
            case 9:
                resp.RefNum = value;
                break;
            case 10:
                resp.RawResponse = value;
                break;
            case 11:
                resp.RemainingBalance = value;
                break;
            case 12:
                resp.ExtraBalance = value;
                break;
            case 13:
                resp.RequestedAmount = value;
                break;
            case 14:
                resp.ResultCode = value;
                break;
            case 15:
                resp.ResultTxt = value;
                break;
            case 16:
                resp.Timestamp = value;
                break;
            case 85:
                resp.HostDetailedMessage = value;
                break;
            case 83: // Transaction Integrity Class
                resp.TransactionIntegrityClass = value;
                break;
            case 84: // Gateway Transaction ID
                resp.GatewayTransactionID = value;
                break;
            case 82:
                resp.DebitAccountType = value;
                break;
            case 81:  // Transaction Remaining Amount
                resp.TransactionRemainingAmount = value;
                break;
            case 86:   // Retrieval Reference Number
                resp.RetrievalReferenceNumber = value;
                break;
            case 80: // Gift card type indicator
                resp.GiftCardType = value;
                break;

            // VAS Response
            case 64: // VAS Code
                resp.VASResponseInfo.VASCode = value;
                break;
            case 65:  // VAS Data
                // An empty VAS data value returns without touching VASData, so an array set
                // earlier stays in place.
                if (StringUtil.isEmpty(value)){
                    return;
                }
                // The value becomes an array split on 0x1E, or a one-element array when there is
                // no separator: a, separator, b gives the array a and b.
                String[] vasData = value.contains("\u001E") ? value.split("\u001E"): new String[] {value};
                resp.VASResponseInfo.VASData = vasData;
                break;
            case 66:   // NDEF Data
                resp.VASResponseInfo.NDEFData = value;
                break;

            case 67:
                resp.TORResponseInfo.RecordType = value;
                break;
            case 68:
                resp.TORResponseInfo.ReversalTimeStamp = value;
                break;
            case 69:
                resp.TORResponseInfo.HostResponseCode = value;
                break;
            case 70:
                resp.TORResponseInfo.HostResponseMessage = value;
                break;
            case 71:
                resp.TORResponseInfo.HostReferenceNumber = value;
                break;
            case 72:
                resp.TORResponseInfo.GatewayTransactionID = value;
                break;
            case 73:
                resp.TORResponseInfo.OrigAmount = value;
                break;
            case 74:
                resp.TORResponseInfo.MaskedPAN = value;
                break;
            case 75:
                resp.TORResponseInfo.BatchNo = value;
                break;
            case 76:
                resp.TORResponseInfo.ReversalAuthCode = value;
                break;
            case 77:
                resp.TORResponseInfo.OrigTransType = value;
                break;
            case 78:
                resp.TORResponseInfo.OrigTransDateTime = value;
                break;
            case 79:
                resp.TORResponseInfo.OrigTransAuthCode = value;
                break;
        }

    }

    /**
     * Maps a fieldSpecs code to its element name with surrounding spaces trimmed; a code at or
     * past the end of the table gives an empty string.
     */
    private String elementName(int id) {
        if (id >= elementNames.length) {
            return "";
        }
        return elementNames[id].trim();
    }

    /**
     * Holds the first sixteen slots copied at the start of unpack; the fields after resultTxt are
     * not written by unpack.
     */
    class ResponseFields {
        public String authCode = "";
        public String approvedAmount = "";
        public String avsResponse = "";
        public String bogusAccountNum = "";
        public String cardType = "";
        public String cvResponse = "";
        public String hostCode = "";
        public String hostResponse = "";
        public String message = "";
        public String refNum = "";
        public String rawResponse = "";
        public String remainingBalance = "";
        public String extraBalance = "";
        public String requestedAmount = "";
        public String resultCode = "";
        public String resultTxt = "";
        public String timestamp = "";
        public String signatureResponse = "";
        public String plCardPresent = "";
        public String plStreet = "";
        public String plEntryMode = "";

        /**
         * Sets the size of respParams in unpack, and so the bound that fieldIndexMap entries must
         * stay below; unpack reads only slots 0 to 20 of it.
         */
        public int fieldCount() {
            return 22;
        }
    }

}
