/*
 * Holds the shared constants and lookup tables for building and checking messages. These include
 * control characters in char and string form, buffer sizes, error codes with their messages, and
 * name and code tables for tenders, transactions, pay types and card types. Its static helpers
 * compute and check an XOR longitudinal redundancy check, pull one tag's text out of an XML-like
 * extra-data string, and turn names into indices and indices into codes. Name arrays and code
 * arrays are linked by position: parseCardType returns a 1-based position that getCardType turns
 * back into a code, and parsePaymentTransType returns a 0-based index into whatever name array it
 * is given.
 */
package com.pax.poslink;

import com.pax.poslink.util.ArrayUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class POSLinkCommon {
    public final static String SDKVERSION = "V1.06.00_20210203";
    public final static String REALSDKVERSION = "V1.06.00";
    public final static String SVERSION = "1.53";
    public final static String PROTOCOLNAME = "PJ";
    public static final int PACKSIZE = 3000;            // send/receive buffer size
    /**
     * Single-character ASCII control codes used as frame markers and separators, such as STX 0x02
     * and ETX 0x03.
     */
    public static final char CH_NAK = 0x15;
    public static final char CH_STX = 0x02;
    public static final char CH_ETX = 0x03;
    public static final char CH_GS = 0x1D;
    public static final char CH_FS = 0x1C;
    public static final char CH_US = 0x1F;
    public static final char CH_ACK = 0x06;
    public static final char CH_EOT = 0x04;
    public static final char CH_ENQ = 0x05;
    /**
     * The same control characters as one-character strings, written as octal escapes: \35 is 0x1D
     * like CH_GS and \34 is 0x1C like CH_FS. S_RS (0x1E) has no char counterpart here.
     */
    public static final String S_STX = "\2";
    public static final String S_ACK = "\6";
    public static final String S_ENQ = "\5";
    public static final String S_ETX = "\3";
    public static final String S_GS = "\35";
    public static final String S_FS = "\34";
    public static final String S_US = "\37";
    public static final String S_NAK = "\25";
    public static final String S_EOT = "\4";
    public static final String S_RS = "\36";
    public static final int PACKSIZE_BT = 3000;        // 通迅包大小,BT
    public static final int PACKSIZE_TCP = 3000;        // 通迅包大小，WiFi
    /**
     * Same code that manageTransTypeCodes gives to both keys 9 and 43.
     */
    public static final String UPDATE_RESOURCE_CMD = "A18";
    /**
     * Constants
     */
    public static final int PAX_TENDER_ALL = 0;     //All tender types
    public static final int PAX_TENDER_CREDIT = 1;  //"CREDIT"
    public static final int PAX_TENDER_DEBIT = 2;   //"DEBIT"
    public static final int PAX_TENDER_CHECK = 3;   //"CHECK"
    public static final int PAX_TENDER_EBT_FOODSTAMP = 4;    //"EBT_FOOD_STAMP"
    public static final int PAX_TENDER_EBT_CASHBENEFIT = 5;  //"EBT_CASH"
    public static final int PAX_TENDER_GIFT = 6;    //"GIFT"
    public static final int PAX_TENDER_LOYALTY = 7; //"LOYALTY"
    public static final int PAX_TENDER_CASH = 8;    //"CASH"
    public static final int PAX_TENDER_EBT = 9;    //"EBT"

    public static final int PACKSIZE_HTTP = 1000;
    public static final int PACKSIZE_HTTPS = 2000;
    public static final int PACKSIZE_SSL = 3000;
    /**
     * ISO-8859-1 maps every byte 0-255 to exactly one char, so bytes turned into a String this way
     * come back unchanged. UTF-8, used for sending and by lrc(String), encodes each non-ASCII char
     * as two or more bytes.
     */
    public static final String BYTE_TO_STRING_CHARSET = "iso-8859-1";
    public static final String SEND_BYTE_TO_STRING_CHARSET = "utf-8";

    public static final int LIMIT = 6000;

    public static final int REQUESTNOTSET = -1002;   // POSSystem did not created

    public static final int TRANSTYPEERROR = -1000;  // System can't find this transaction type for these parameter

    public static final int TRANSTYPE_INVALID = -1004;   // System can't find this transaction type for these parameter

    public static final int TENDERTYPEERROR = -1001; // System can't find this tender type for these parameter

    public static final int TENDERTYPE_INVALID = -1003; // System can't find this tender type for these parameter
    public static final int READERROR = -996;
    public static final int PATHERROR = -995;
    public static final int FORCEVALUEERROR = -999;  // force value error
    public static final int NULLPTR = -998;          // Check Pointer is null
    public static final String REQUESTNOTSET_MSG = "REQUEST NOT SET";
    public static final String TENDERTYPEERROR_MSG = "TENDER TYPE NOT SET";
    public static final String TENDERTYPE_INVALID_MSG = "TENDER TYPE INVALID";
    public static final String TRANSTYPEERROR_MSG = "TRANS TYPE NOT SET";
    public static final String TRANSTYPE_INVALID_MSG = "TRANS TYPE INVALID";
    public static final String READERROR_MSG = "READ ERROR";
    public static final String PATHERROR_MSG = "PATH ERROR";
    public static final int OPENFILEERROR = -997;
    public static final int PACKERROR = -1003;


    /**
     * Pairs of {tender number as a decimal string, code}. Keys run 0 to 10, key 0 maps to an empty
     * code, and keys 4, 5 and 9 share T04.
     */
    static String[][] tenderTypeCodes = new String[][]{
            {"0", ""},
            {"1", "T00"},
            {"2", "T02"},
            {"3", "T12"},
            {"4", "T04"},
            {"5", "T04"},
            {"6", "T06"},
            {"7", "T08"},
            {"8", "T10"},
            {"9", "T04"},
            {"10", "T14"},
    };

    /**
     * Keys run "1" to "43", one more than the 0-based positions of manageTransTypes. Keys 9 and 43
     * both map to A18.
     */
    static String[][] manageTransTypeCodes = new String[][]{
            {"1", "A00"},
            {"2", "A02"},
            {"3", "A04"},
            {"4", "A06"},
            {"5", "A08"},
            {"6", "A10"},
            {"7", "A12"},
            {"8", "A16"},
            {"9", "A18"},
            {"10", "A20"},
            {"11", "A22"},
            {"12", "A24"},
            {"13", "A26"},
            {"14", "A28"},
            {"15", "A30"},
            {"16", "A32"},
            {"17", "A36"},
            {"18", "A38"},
            {"19", "A40"},
            {"20", "A42"},
            {"21", "A44"},
            {"22", "A46"},
            {"23", "A48"},
            {"24", "A50"},
            {"25", "A52"},
            {"26", "A54"},
            {"27", "A56"},
            {"28", "A58"},
            {"29", "A60"},
            {"30", "A62"},
            {"31", "A64"},
            {"32", "A66"},
            {"33", "A68"},
            {"34", "A70"},
            {"35", "A72"},
            {"36", "A74"},
            {"37", "A76"},
            {"38", "A78"},
            {"39", "A80"},
            {"40", "A82"},
            {"41", "A84"},
            {"42", "A86"},
            {"43", "A18"},
    };

    /**
     * Seven keyed codes; ebtCodeMap below has the same keys with a different code prefix.
     */
    static String[][] debitCodeMap = new String[][]{
            {"1", "B00"},
            {"2", "B02"},
            {"3", "B04"},
            {"4", "B06"},
            {"5", "B08"},
            {"6", "B10"},
            {"7", "B12"}

    };

    static String[][] ebtCodeMap = new String[][]{
            {"1", "R00"},
            {"2", "R02"},
            {"3", "R04"},
            {"4", "R06"},
            {"5", "R08"},
            {"6", "R10"},
            {"7", "R12"}

    };

    /**
     * Looked up by getPayType. Keys 7-9 and 29-31 map to an empty code, the same result getPayType
     * returns for a missing key, and keys 2 and 28 both map to 01.
     */
    static String[][] payTypeCodeMap = new String[][]{
            {"0", "00"},
            {"1", "03"},
            {"2", "01"},
            {"3", "02"},
            {"4", "16"},
            {"5", "04"},
            {"6", "05"},
            {"7", ""},
            {"8", ""},
            {"9", ""},
            {"10", "06"},
            {"11", "23"},
            {"12", "08"},
            {"13", "12"},
            {"14", "10"},
            {"15", "17"},
            {"16", "18"},
            {"17", "19"},
            {"18", "20"},
            {"19", "21"},
            {"20", "22"},
            {"21", "99"},
            {"22", "07"},
            {"23", "09"},
            {"24", "11"},
            {"25", "13"},
            {"26", "14"},
            {"27", "15"},
            {"28", "01"},
            {"29", ""},
            {"30", ""},
            {"31", ""},
            {"32", "24"},
            {"33", "25"},
            {"34", "26"},
            {"35", "27"},
            {"36", "28"},
            {"37", "29"},
            {"38", "32"},
            {"39", "30"},
            {"40", "31"},
            {"41", "33"},
            {"42", "34"},
            {"43", "35"},
            {"44", "36"},
            {"45", "37"},
            {"46", "38"},
    };

    /**
     * Eleven names at indices 0-10; the first ten line up with PAX_TENDER_ALL through
     * PAX_TENDER_EBT.
     */
    static final String[] tenderTypeNames = {"ALL", "CREDIT", "DEBIT", "CHECK", "EBT_FOODSTAMP", "EBT_CASHBENEFIT",
            "GIFT", "LOYALTY", "CASH", "EBT", "CHECKCARDTYPE"};

    static final String[] edcTypes = {"ALL", "CREDIT", "DEBIT", "CHECK", "EBT", "GIFT",
            "LOYALTY", "CASH", "FLEET"};

    static final String[] transTypeNames = {"UNKNOWN", "SALE", "RETURN", "AUTH", "POSTAUTH",
            "FORCEAUTH", "ADJUST", "WITHDRAWAL", "ACTIVATE",
            "ISSUE", "RELOAD", "CASHOUT", "DEACTIVATE", "REPLACE", "MERGE", "REPORTLOST", "VOID",
            "VOID SALE", "VOID RETURN", "VOID AUTH", "VOID POSTAUTH",
            "VOID FORCEAUTH", "VOID WITHDRAWAL", "INQUIRY", "VERIFY", "REACTIVATE", "FORCED ISSUE",
            "FORCED ADD", "UNLOAD", "RENEW", "TOKENIZE", "GETCONVERTDETAIL", "CONVERT",
            "INCREMENTALAUTH", "BALANCEWITHLOCK", "REDEMPTIONWITHUNLOCK", "REWARDS", "REENTER",
            "TRANSACTION ADJUSTMENT"};

    static final String[] transCodes = {"00", "01", "02", "07", "03", "03", "04", "05", "06",
            "03", "08"};

    static final String[] tenderCodes = {"00", "01", "02", "07", "03", "04", "05", "06", "08"};

    /**
     * Parallel to cardTypeCodes: the name at index i has the code at index i, and parseCardType
     * reports i + 1. "INTERAC " carries a trailing space, which the trimmed comparison ignores.
     */
    static final String[] cardTypeNames = {"VISA", "MASTERCARD", "AMEX", "DISCOVER", "DINERCLUB", "ENROUTE",
            "JCB", "REVOLUTIONCARD", "VISAFLEET", "MASTERCARDFLEET", "FLEETONE", "FLEETWIDE", "FUELMAN", "GASCARD", "VOYAGER", "WRIGHTEXPRESS"
            , "INTERAC ", "CUP", "OTHER"};
    static final String[] cardTypeCodes = {"01", "02", "03", "04", "05", "06",
            "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "99"};


    static final String[] paymentTransTypes = {"UNKNOWN", "AUTH", "SALE", "RETURN", "VOID",
            "POSTAUTH", "FORCEAUTH", "CAPTURE", "REPEATSALE", "CAPTUREALL", "ADJUST",
            "INQUIRY", "ACTIVATE", "DEACTIVATE", "RELOAD", "VOID SALE", "VOID RETURN",
            "VOID AUTH", "VOID POSTAUTH", "VOID FORCEAUTH", "VOID WITHDRAWAL",
            "REVERSAL", "WITHDRAWAL", "ISSUE", "CASHOUT", "REPLACE", "MERGE",
            "REPORTLOST", "REDEEM", "STATUS_CHECK", "SETUP", "INIT",
            "VERIFY", "REACTIVATE", "FORCED ISSUE", "FORCED ADD", "UNLOAD", "RENEW",
            "TOKENIZE", "GETCONVERTDETAIL", "CONVERT", "INCREMENTALAUTH"
            , "BALANCEWITHLOCK", "REDEMPTIONWITHUNLOCK", "REWARDS", "REENTER", "TRANSACTION ADJUSTMENT"
    };

    /**
     * Passing this array to parsePaymentTransType yields 0 to 42; for example "GETVAR" gives 1.
     */
    static final String[] manageTransTypes = {"INIT", "GETVAR", "SETVAR", "SHOWDIALOG", "GETSIGNATURE", "SHOWMESSAGE",   // 0-5
            "CLEARMESSAGE", "RESET", "UPDATEIMAGE", "DOSIGNATURE", "DELETEIMAGE", "SHOWTHANKYOU", // 6-11
            "REBOOT", "GETPINBLOCK", "INPUTACCOUNT", "RESETMSR", "INPUTTEXT", "CHECKFILE",                  // 12-17
            "AUTHORIZECARD", "COMPLETEONLINEEMV", "REMOVECARD", "GETEMVTLVDATA", "SETEMVTLVDATA", "INPUTACCOUNTWITHEMV",    // 18-23
            "COMPLETECONTACTLESSEMV", "SETSAFPARAMETERS", "SHOWTEXTBOX", "REPRINT", "PRINTER",                               // 24-28
            "SHOWITEM", "CARDINSERTDETECTION", "TOKENADMINISTRATIVE", "SHOWDIALOGFORM", "CAMERASCAN", "VASSETMERCHANTPARAMETERS", "VASPUSHDATA", "MIFARECARD", "GETSAFPARAMETERS",
            "UPLOADFTP", "SESSIONKEYINJECTION", "MACCALCULATION", "GETPEDINFORMATION",
            "UPDATERESOURCE"};                // 29-42
    static final String[] batchTransTypes = {"BATCHCLOSE", "FORCEBATCHCLOSE", "BATCHCLEAR", "PURGEBATCH",
            "SAFUPLOAD", "DELETESAFFILE", "DELETETRANSACTION"};                  // 0-6
    static final String[] reportTransTypes = {"LOCALTOTALREPORT", "LOCALDETAILREPORT", "LOCALFAILEDREPORT", "HOSTREPORT",
            "HISTORYREPORT", "SAFSUMMARYREPORT", "HOSTDETAILREPORT"};                // 0-6

    enum ReportField {
        COPY,
        ACCTNUM,
        CARDTYPE,
        BALANCE,
        REQUESTAMT,
        EBTVOUCHER,
        USS,
        REPORTTOTAL,
        TIMESTAMP,
        EDCTYPE,
        PAYMENTTYPE
    }

    /**
     * Built by an anonymous HashMap subclass whose initializer block adds seven entries. A code
     * with no entry, such as NULLPTR or OPENFILEERROR, gives null from get.
     */
    static final Map<Integer, String> errorMessages = new HashMap<Integer, String>() {
        {
            put(REQUESTNOTSET, REQUESTNOTSET_MSG);
            put(TRANSTYPEERROR, TRANSTYPEERROR_MSG);
            put(TRANSTYPE_INVALID, TRANSTYPE_INVALID_MSG);
            put(TENDERTYPEERROR, TENDERTYPEERROR_MSG);
            put(TENDERTYPE_INVALID, TENDERTYPE_INVALID_MSG);
            put(READERROR, READERROR_MSG);
            put(PATHERROR, PATHERROR_MSG);
        }
    };

    /**
     * Encodes the message as UTF-8 and XORs all its bytes through the byte overload. If the
     * encoding is unsupported the exception is logged and 0 is returned.
     */
    public static char lrc(String message) {
        char lrc;
        byte buffer[];
        try {
            buffer = message.getBytes(SEND_BYTE_TO_STRING_CHARSET);
        } catch (UnsupportedEncodingException e) {
            Log.exceptionLog(e);
            return 0;
        }
        lrc = (char) lrc(buffer, 0, buffer.length);

        return lrc;
    }

    /**
     * XORs each byte in [bufStart, bufStart + bufSize). An empty range gives 0, and a range past
     * the array end throws ArrayIndexOutOfBoundsException. Example: bytes 0x31 and 0x32 give 0x03.
     */
    public static byte lrc(byte[] buf, int bufStart, int bufSize) {
        byte lrc = 0;
        for (int i = bufStart; i < (bufStart + bufSize); i++) {
            // The compound XOR assignment narrows the int result back to a byte, keeping only the
            // low eight bits.
            lrc ^= (buf[i] & 0x00FF);
        }
        return lrc;
    }

    /**
     * Needs at least three bytes: one leading byte, at least one body byte and a final LRC byte.
     * Example: STX, 0x31, 0x32, 0x03 XORs 0x31 and 0x32 to 0x03, which equals the last byte, so it
     * returns true.
     */
    public static boolean checkLrc(List<Byte> buffer) {
        if (buffer.size() < 3) return false;
        List<Byte> checkBYTE;
        try {
            // drop the leading <STX> and the trailing LRC byte
            checkBYTE = buffer.subList(1, buffer.size() - 1);
        } catch (StringIndexOutOfBoundsException e) {
            Log.exceptionLog(e);
            return false;
        }
        byte[] checkBYTES = ArrayUtil.byteListToArray(checkBYTE);
        byte lrc = lrc(checkBYTES, 0, checkBYTES.length);
        // The Byte from get is unboxed, so this compares byte values rather than object identity.
        return buffer.get(buffer.size() - 1) == lrc;

    }

    /**
     * Wraps the input in one extData root so several sibling tags parse as a single XML document.
     * It then returns the text of the first direct child of that root whose element name equals s
     * exactly. Null or empty input, no match, and any parse error (logged) all give an empty
     * string, and tags nested deeper than that first level are not searched. Example:
     * "<A>1</A><B>2</B>" with s "B" returns "2".
     */
    public static String readFromExt(String ExtData, String s) {
        String result = "";
        if (null == ExtData || ExtData.length() == 0) {
            return result;
        }
        String sExtData = "<extData>" + ExtData + "</extData>";
        try {
            ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(sExtData.getBytes(POSLinkCommon.BYTE_TO_STRING_CHARSET));
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder dbBuilder = dbf.newDocumentBuilder();
            Document doc = dbBuilder.parse(tInputStringStream);
            // The document's children here are just the extData root, so the inner loop walks that
            // root's children.
            NodeList child = doc.getChildNodes();
            for (int i = 0; i < child.getLength(); i++) {
                NodeList child2 = child.item(i).getChildNodes();
                for (int j = 0; j < child2.getLength(); j++) {
                    if (s.compareTo(child2.item(j).getNodeName()) == 0)
                        return child2.item(j).getTextContent();

                }
            }


        } catch (Exception e) {
            Log.exceptionLog(e);
        }

        return result;

    }

    /**
     * Converts k to a decimal string and scans the key column in order, returning the first
     * match's code. Example: 4 gives "16" and 11 gives "23"; a negative or unknown k gives "".
     */
    public static String getPayType(int k) {

        for (int i = 0; i < payTypeCodeMap.length; i++) {
            if (Integer.toString(k).compareTo(payTypeCodeMap[i][0]) == 0)
                return payTypeCodeMap[i][1];
        }
        return "";

    }

    /**
     * Treats cardType as a 1-based position in cardTypeCodes, so 1 to 19 are valid: 1 gives "01"
     * and 19 gives "99". Values of 0, negatives, or 20 and up give "".
     */
    public static String getCardType(int cardType) {
        if (cardType > 0 && (cardType - 1) < cardTypeCodes.length)
            return cardTypeCodes[cardType - 1];
        else
            return "";
    }

    /**
     * Returns the 0-based index of the first name equal to type after trimming both sides, or -1.
     * Matching is case-sensitive, and type must not be null since trim is called on it.
     */
    public static int parsePaymentTransType(String type, String[] typeNames) {
        for (int i = 0; i < typeNames.length; i++) {
            if (type.trim().compareTo(typeNames[i].trim()) == 0)
                return i;
        }

        return -1;
    }

    /**
     * Returns the 1-based position of the name in cardTypeNames, which is the input getCardType
     * expects, or -1 when none matches. For example "VISA" gives 1 and "INTERAC" gives 17.
     * Matching is trimmed and case-sensitive, and a null cardType throws.
     */
    public static int parseCardType(String cardType) {
        for (int i = 0; i < cardTypeNames.length; i++) {
            if (cardType.trim().compareTo(cardTypeNames[i].trim()) == 0)
                return i + 1;
        }

        return -1;
    }
}
