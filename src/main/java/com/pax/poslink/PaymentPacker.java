/*
 * Turns a PaymentRequest into framed request strings. buildPacket checks the tender and
 * transaction types and writes a header of tender command, version and transaction code, each
 * separated by 0x1c (ASCII FS). It then appends a body whose groups depend on the tender command.
 * Each group helper joins its values with 0x1f (ASCII US), and most of them drop trailing 0x1f so
 * unset trailing values take no space. The extended group holds KEY=value pairs taken from
 * annotated sub-objects and from ExtData keys listed in the aliases table. packRequest wraps the
 * packet in STX, ETX and a check character.
 */
package com.pax.poslink;

import com.pax.poslink.internal.AliasMapBuilder;
import com.pax.poslink.internal.Annotations;
import com.pax.poslink.internal.StringUtil;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

class PaymentPacker {
    /**
     * Returns 0 and appends one framed string to datas for each packet built, or returns
     * buildPacket's negative code and adds nothing. datas is appended to, not cleared. Example: a
     * packet "X" becomes STX + "X" + ETX + c, where c is POSLinkCommon.lrc of "X" + ETX, taken
     * before STX is prepended.
     */
    static int packRequest(PaymentRequest paymentRequest, ArrayList<String> datas) {
        // A local list, so a failed build leaves nothing in the caller's list.
        ArrayList<String> data = new ArrayList<>();
        int ret = buildPacket(paymentRequest, data);
        if (ret < 0) {
            return ret;
        } else {
            for (int i = 0; i < data.size(); ++i) {
                String str = data.get(i);
                // ETX is appended before the check character is computed, so ETX is covered by it.
                str = str + (char) 3;
                char lrc = POSLinkCommon.lrc(str);
                // STX is prepended only after the check character is computed, so STX is outside
                // the checked range.
                str = (char) 2 + str + lrc;
                datas.add(str);
            }
            return 0;
        }
    }

    /**
     * The checks run in a fixed order, and the first failure decides the code. An unset tender
     * type gives -1001 and an unknown one gives -1003. An unset transaction type gives -1000 and
     * an unknown one gives -1004. On success it adds exactly one string to data.
     */
    private static int buildPacket(PaymentRequest paymentRequest, ArrayList<String> data) {
        if (paymentRequest.TenderType == -1) {
            LogStaticWrapper.getLog().e("packPayment,tender type not set");
            return -1001;
        }

        // TenderType
        String str = tenderCode(paymentRequest.TenderType);
        // An empty code means tenderCode found no table row for this tender type.
        if (str.length() == 0) {
            LogStaticWrapper.getLog().e("packPayment,tender type error");
            return -1003;
        }
        // Keeps the bare tender code before any separator is added, because buildTransBody uses it
        // to choose the body layout.
        String command = str;

        // version
        str += (char) 28;
        // A fixed version value written as the second header field.
        str += "1.53";

        // TransType
        str += (char) 28;
        if (paymentRequest.TransType == -1) {
            LogStaticWrapper.getLog().e("packPayment,trans type not set");
            return -1000;
        }
        // getPayType maps the numeric transaction type to its code. An empty result is treated as
        // an unknown type.
        String s = POSLinkCommon.getPayType(paymentRequest.TransType);
        if (s.length() == 0) {
            LogStaticWrapper.getLog().e("packPayment,trans type error");
            return -1004;
        }
        str += s;

        // fields
        str += (char) 28;

        // 处理完最后一个字段，就不再加0x1c了
        try {
            // Runs on the request before any body group is read. Any exception is only printed,
            // and packing goes on with the request as it stands.
            KillNullUtil.killNull(paymentRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Nothing is appended after the body, so the packet ends without a trailing 0x1c.
        str += buildTransBody(command, paymentRequest);
        data.add(str);

        return 0;
    }

    /**
     * Searches tenderTypeCodes row by row for a row whose first column equals the decimal text of
     * tenderType. It returns the second column of the first match, or "" once the table runs out.
     */
    private static String tenderCode(int tenderType) {
        String res;
        int i = 0;
        while (true) {
            if (i >= POSLinkCommon.tenderTypeCodes.length) {
                res = "";
                break;
            }

            // Compares text, not numbers, so a key must be the plain decimal form. For example,
            // tender type 5 matches "5" but not "05".
            if (Integer.toString(tenderType).compareTo(POSLinkCommon.tenderTypeCodes[i][0]) == 0) {
                res = POSLinkCommon.tenderTypeCodes[i][1];
                break;
            }

            ++i;
        }
        return res;
    }

    /**
     * All nine groups are built before the command is examined, so every helper runs for every
     * command. CommercialCard and its TaxDetails and LineItemDetails lists are dereferenced even
     * when the layout does not use them.
     */
    private static String buildTransBody(String transType, PaymentRequest paymentRequest) {
        String amountFields = buildAmountFields(paymentRequest);
        String cardFields  = buildCardFields(paymentRequest);
        String referenceFields  = buildReferenceFields(paymentRequest);
        String addressFields  = buildAddressFields(paymentRequest);
        String clerkFields  = buildClerkFields(paymentRequest);
        String commercialFields  = buildCommercialFields(paymentRequest);
        String motoFields  = buildMotoFields(paymentRequest);
        String extendedFields  = buildExtendedFields(paymentRequest);
        String checkFields  = buildCheckFields(paymentRequest);
        String str = "";

        // T00 uses ten groups separated by 0x1c: amount, card, reference, address, clerk,
        // commercial, MOTO, extended, POSEchoData and the continuous-screen flag.
        if ("T00".equals(transType)) {
            // common table
            str += amountFields;
            // write 0x1c char
            str += (char) 28;

            // card table
            str += cardFields;
            str += (char) 28;

            // ref table
            str += referenceFields;
            str += (char) 28;

            // address table
            str += addressFields;
            str += (char) 28;

            // extra table
            str += clerkFields;
            str += (char) 28;

            str += commercialFields;
            str += (char) 28;

            str += motoFields;
            str += (char) 28;

            str += extendedFields;
            str += (char) 28;

            // The echo value comes only from ExtData. There is no request field for it.
            str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "POSEchoData");
            str += (char) 28;

            // An empty or unset ContinuousScreen is sent as "0".
            str += !StringUtil.isEmpty(paymentRequest.ContinuousScreen) ? paymentRequest.ContinuousScreen : "0";
        }
        else if ("T02".equals(transType)) {
            // common table
            str += amountFields;
            // write 0x1c char
            str += (char) 28;

            // card table
            str += cardFields;
            str += (char) 28;
            // ref table
            str += referenceFields;
            str += (char) 28;
            // extra table
            str += clerkFields;
            str += (char) 28;
            str += extendedFields;
            str += (char) 28;
            str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "POSEchoData");
            str += (char) 28;
            str += !StringUtil.isEmpty(paymentRequest.ContinuousScreen) ? paymentRequest.ContinuousScreen : "0";
        }
        else if ("T04".equals(transType)) {
            // common table
            str += amountFields;
            // write 0x1c char
            str += (char) 28;

            // card table
            str += cardFields;
            str += (char) 28;
            // ref table
            str += referenceFields;
            str += (char) 28;
            // extra table
            str += clerkFields;
            str += (char) 28;
            str += extendedFields;
            str += (char) 28;
            str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "POSEchoData");
            str += (char) 28;
            str += !StringUtil.isEmpty(paymentRequest.ContinuousScreen) ? paymentRequest.ContinuousScreen : "0";
        }
        else if ("T06".equals(transType)) {
            // common table
            str += amountFields;
            // write 0x1c char
            str += (char) 28;

            // card table
            str += cardFields;
            str += (char) 28;
            // ref table
            str += referenceFields;
            str += (char) 28;
            // extra table
            str += clerkFields;
            str += (char) 28;
            str += extendedFields;
            str += (char) 28;
            str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "POSEchoData");
            str += (char) 28;
            str += !StringUtil.isEmpty(paymentRequest.ContinuousScreen) ? paymentRequest.ContinuousScreen : "0";
        }
        else if ("T08".equals(transType)) {
            // common table
            str += amountFields;
            // write 0x1c char
            str += (char) 28;

            // card table
            str += cardFields;
            str += (char) 28;
            // ref table
            str += referenceFields;
            str += (char) 28;
            // extra table
            str += clerkFields;
            str += (char) 28;
            str += extendedFields;
            str += (char) 28;
            str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "POSEchoData");
            str += (char) 28;
            str += !StringUtil.isEmpty(paymentRequest.ContinuousScreen) ? paymentRequest.ContinuousScreen : "0";
        }
        else if ("T10".equals(transType)) {
            // common table
            str += amountFields;
            // write 0x1c char
            str += (char) 28;

            // ref table
            str += referenceFields;
            str += (char) 28;
            // extra table
            str += clerkFields;
            str += (char) 28;
            str += extendedFields;
            str += (char) 28;
            str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "POSEchoData");
            str += (char) 28;
            str += !StringUtil.isEmpty(paymentRequest.ContinuousScreen) ? paymentRequest.ContinuousScreen : "0";
        }
        else if ("T12".equals(transType)) {
            // common table
            str += amountFields;
            // write 0x1c char
            str += (char) 28;

            // check table
            str += checkFields;
            str += (char) 28;
            // ref table
            str += referenceFields;
            str += (char) 28;
            // extra table
            str += clerkFields;
            str += (char) 28;
            str += extendedFields;
            str += (char) 28;
            str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "POSEchoData");
            str += (char) 28;
            str += !StringUtil.isEmpty(paymentRequest.ContinuousScreen) ? paymentRequest.ContinuousScreen : "0";
        }
        else if ("T14".equals(transType)) {
            // common table
            str += amountFields;
            // write 0x1c char
            str += (char) 28;

            // ref table
            str += referenceFields;
        }

        // Any command not matched above yields an empty body.
        return str;
    }

    /**
     * Seven amount values in fixed order. Example: Amount "100" with the rest empty gives "100"
     * followed by six 0x1f, which is stripped to "100".
     */
    private static String buildAmountFields(PaymentRequest paymentRequest) {
        String str = "";

        str += paymentRequest.Amount;
        str += (char) 31;

        str += paymentRequest.TipAmt;
        str += (char) 31;

        str += paymentRequest.CashBackAmt;
        str += (char) 31;

        str += paymentRequest.SurchargeAmt;
        str += (char) 31;

        str += paymentRequest.TaxAmt;
        str += (char) 31;

        str += paymentRequest.FuelAmt;
        str += (char) 31;

        str += paymentRequest.ServiceFee;

        return stripTrailingSeparators(str);
    }

    /**
     * Thirteen values: account, expiry, CVV, EBT type, voucher, force flag, five name and address
     * values, email and GiftCardType. All but GiftCardType come from ExtData.
     */
    private static String buildCardFields(PaymentRequest paymentRequest) {
        String str = "";

        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "Account");
        str += (char) 31;

        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "ExpDate");
        str += (char) 31;

        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "CVV");
        str += (char) 31;

        // The value in the fourth position is chosen from the tender type by resolveEbtType.
        String type = resolveEbtType(paymentRequest);
        str += type;
        str += (char) 31;

        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "VoucherNum");
        str += (char) 31;

        // Only an ExtData value of exactly "T" is sent, and it is sent as "1". Any other value
        // leaves the position empty.
        String force = POSLinkCommon.readFromExt(paymentRequest.ExtData, "Force");
        str += "T".equals(force) ? "1" : "";
        str += (char) 31;

        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "FirstName");
        str += (char) 31;

        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "LastName");
        str += (char) 31;

        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "CountryCode");
        str += (char) 31;

        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "StateCode");
        str += (char) 31;

        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "CityName");
        str += (char) 31;

        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "EmailAddress");
        str += (char) 31;

        str += paymentRequest.GiftCardType;
        str += (char) 31;

        return stripTrailingSeparators(str);
    }

    /**
     * Seven reference values. The fifth is TimeStamp from ExtData, and the last is OrigECRRefNum.
     */
    private static String buildReferenceFields(PaymentRequest paymentRequest) {
        String str = "";

        str += paymentRequest.ECRRefNum;
        str += (char) 31;

        str += paymentRequest.InvNum;
        str += (char) 31;

        str += paymentRequest.AuthCode;
        str += (char) 31;

        str += paymentRequest.OrigRefNum;
        str += (char) 31;

        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "TimeStamp");
        str += (char) 31;

        str += paymentRequest.ECRTransID;
        str += (char) 31;

        // Falls back to the ExtData value when the field is not set
        String origECRRefNum = paymentRequest.OrigECRRefNum;
        // A null check is needed here as well as an empty check, since this request field is read
        // directly.
        if (origECRRefNum == null || origECRRefNum.isEmpty()) {
            origECRRefNum = POSLinkCommon.readFromExt(paymentRequest.ExtData, "OrigECRRefNum");
        }

        str += origECRRefNum;

        return stripTrailingSeparators(str);
    }

    /**
     * Zip, Street and Street2, with trailing empties stripped.
     */
    private static String buildAddressFields(PaymentRequest request) {
        String str = "";
        str += request.Zip;
        str += (char) 31;
        str += request.Street;
        str += (char) 31;
        str += request.Street2;
        return stripTrailingSeparators(str);
    }

    /**
     * ClerkID, then ShiftID from ExtData.
     */
    private static String buildClerkFields(PaymentRequest paymentRequest) {
        String str = "";
        str += paymentRequest.ClerkID;
        str += (char) 31;
        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "ShiftID");
        return stripTrailingSeparators(str);
    }

    /**
     * Sixteen values joined by 15 separators. For PONum the request's top-level field wins over
     * CommercialCard.PONumber. The next six values prefer CommercialCard and fall back to ExtData.
     * The result is not stripped, so with everything empty it is fifteen 0x1f.
     */
    private static String buildCommercialFields(PaymentRequest paymentRequest) {
        String str = "";

        str += !StringUtil.isEmpty(paymentRequest.PONum) ? paymentRequest.PONum : paymentRequest.CommercialCard.PONumber;
        str += (char) 31;

        str += !StringUtil.isEmpty(paymentRequest.CommercialCard.CustomerCode) ? paymentRequest.CommercialCard.CustomerCode : POSLinkCommon.readFromExt(paymentRequest.ExtData, "CustomerCode");
        str += (char) 31;

        str += !StringUtil.isEmpty(paymentRequest.CommercialCard.TaxExempt) ? paymentRequest.CommercialCard.TaxExempt : POSLinkCommon.readFromExt(paymentRequest.ExtData, "TaxExempt");
        str += (char) 31;

        str += !StringUtil.isEmpty(paymentRequest.CommercialCard.TaxExemptID) ? paymentRequest.CommercialCard.TaxExemptID : POSLinkCommon.readFromExt(paymentRequest.ExtData, "TaxExemptID");
        str += (char) 31;

        str += !StringUtil.isEmpty(paymentRequest.CommercialCard.MerchantTaxID) ? paymentRequest.CommercialCard.MerchantTaxID : POSLinkCommon.readFromExt(paymentRequest.ExtData, "MerchantTaxID");
        str += (char) 31;

        str += !StringUtil.isEmpty(paymentRequest.CommercialCard.DestinationZipCode) ? paymentRequest.CommercialCard.DestinationZipCode : POSLinkCommon.readFromExt(paymentRequest.ExtData, "DestinationZipCode");
        str += (char) 31;

        str += !StringUtil.isEmpty(paymentRequest.CommercialCard.ProductDescription) ? paymentRequest.CommercialCard.ProductDescription : POSLinkCommon.readFromExt(paymentRequest.ExtData, "ProductDescription");
        str += (char) 31;

        str += paymentRequest.CommercialCard.ShipFromZipCode;
        str += (char) 31;

        str += paymentRequest.CommercialCard.DestinationCountryCode;
        str += (char) 31;

        // Tax details are nested inside this one position, joined with '|'.
        str += buildTaxDetails(paymentRequest);
        str += (char) 31;

        str += paymentRequest.CommercialCard.SummaryCommodityCode;
        str += (char) 31;

        str += paymentRequest.CommercialCard.DiscountAmount;
        str += (char) 31;

        str += paymentRequest.CommercialCard.FreightAmount;
        str += (char) 31;

        str += paymentRequest.CommercialCard.DutyAmount;
        str += (char) 31;

        str += paymentRequest.CommercialCard.OrderDate;
        str += (char) 31;

        // Line items fill the last position, joined with 0x1d (ASCII GS).
        str += buildLineItems(paymentRequest);

        return str;
    }

    /**
     * Joins each detail's toCsvLine with '|' and puts no separator after the last one. An empty
     * list gives "". Example: two details rendering as "a" and "b" give "a|b".
     */
    private static String buildTaxDetails(PaymentRequest request) {
        String str = "";
        List<PaymentRequest.CommercialCard.TaxDetail> taxDetails = request.CommercialCard.TaxDetails;

        if (taxDetails.size() < 1) {
            return "";
        }

        for (int i = 0; i < taxDetails.size(); ++i) {
            str += taxDetails.get(i).toCsvLine();
            if (i != taxDetails.size() - 1) {
                str += '|';
            }
        }
        return str;
    }

    /**
     * Joins each item's toFieldString with 0x1d and puts no separator after the last one. An empty
     * list gives "".
     */
    private static String buildLineItems(PaymentRequest request) {
        String str = "";
        List<PaymentRequest.CommercialCard.LineItemDetail> lineItemDetails = request.CommercialCard.LineItemDetails;

        if (lineItemDetails.size() < 1) {
            return "";
        }

        for (int i = 0; i < lineItemDetails.size(); ++i) {
            str += lineItemDetails.get(i).toFieldString();
            if (i != lineItemDetails.size() - 1) {
                str += (char) 29;
            }
        }

        return str;
    }

    /**
     * Six MOTO, e-commerce and installment values, all read from ExtData.
     */
    private static String buildMotoFields(PaymentRequest paymentRequest) {
        String s = "";
        s += POSLinkCommon.readFromExt(paymentRequest.ExtData, "MOTOECommerceMode");
        s += (char) 31;

        s += POSLinkCommon.readFromExt(paymentRequest.ExtData, "MOTOECommerceTransType");
        s += (char) 31;

        s += POSLinkCommon.readFromExt(paymentRequest.ExtData, "ECommerceSecureType");
        s += (char) 31;

        s += POSLinkCommon.readFromExt(paymentRequest.ExtData, "MOTOECommerceOrderNum");
        s += (char) 31;

        s += POSLinkCommon.readFromExt(paymentRequest.ExtData, "Installments");
        s += (char) 31;

        s += POSLinkCommon.readFromExt(paymentRequest.ExtData, "CurrentInstallment");
        return stripTrailingSeparators(s);
    }

    /**
     * Maps an ExtData key to the key written on the wire. buildExtendedFields reads only the
     * ExtData keys listed here.
     */
    private static final Map<String, String> aliases = AliasMapBuilder.<String, String>create()
            .put("TableNum", "TABLE")
            .put("GuestNum", "GUEST")
            .put("SignatureCapture", "SIGN")
            .put("TicketNum", "TICKET")
            .put("HRefNum", "HREF")
            .put("TipRequest", "TIPREQ")
            .put("SignUploadFlag", "SIGNUPLOAD")
            .put("ReportStatus", "REPORTSTATUS")
            .put("Token", "TOKEN")
            .put("TokenRequest", "TOKENREQUEST")
            .put("CardType", "CARDTYPE")
            .put("CardTypeBitmap", "CARDTYPEBITMAP")
            .put("PassthruData", "PASSTHRUDATA")
            .put("Odometer", "ODOMETER")
            .put("VehicleNo", "VEHICLENO")
            .put("JobNo", "JOBNO")
            .put("DriverID", "DRIVERID")
            .put("EmployeeNo", "EMPLOYEENO")
            .put("LicenseNo", "LICENSENO")
            .put("JobID", "JOBID")
            .put("DepartmentNo", "DEPARTMENTNO")
            .put("CustomerData", "CUSTOMERDATA")

            .put("UserID", "USERID")
            .put("VehicleID", "VEHICLEID")
            .put("ReturnReason", "RETURNREASON")
            .put("OrigTransDate", "ORIGTRANSDATE")
            .put("OrigPAN", "ORIGPAN")
            .put("OrigExpiryDate", "ORIGEXPIRYDATE")
            .put("OrigTransTime", "ORIGTRANSTIME")
            .put("DisProgPrompts", "DISPROGPROMPTS")
            .put("GatewayID", "GATEWAYID")
            .put("EntryModeBitmap", "ENTRYMODEBITMAP")
            .put("GetSign", "GETSIGN")
            .put("ReceiptPrint", "RECEIPTPRINT")
            .put("CPMode", "CPMODE")
            .put("Track1Data", "TRACK1DATA")
            .put("Track2Data", "TRACK2DATA")
            .put("Track3Data", "TRACK3DATA")
            .put("DebitNetwork", "DEBITNETWORK")
            .put("MM_ID", "MM_ID")
            .put("MM_Name", "MM_NAME")
            .put("FleetPromptCode", "FLEETPROMPTCODE")
            .put("CustomerEnrollmentCode", "CUSTOMERENROLLMENTCODE")
            .put("StationNo", "STATIONNO")
            .put("OrigSettlementDate", "ORIGSETTLEMENTDATE")
            .put("OrigTransType", "ORIGTRANSTYPE")
            .put("CustomizeData1", "CUSTOMIZEDATA1")
            .put("CustomizeData2", "CUSTOMIZEDATA2")
            .put("CustomizeData3", "CUSTOMIZEDATA3")
            .put("ForceFSA", "FORCEFSA")
            .put("AddlRspDataRequest", "ADDLRSPDATAREQUEST")
            .put("UserLanguage", "USERLANGUAGE")
            .put("ForceCC", "FORCECC")
            .put("GlobalUID", "GLOBALUID")
            .put("OrigAmount", "ORIGAMOUNT")
            .put("OrigBatchNum", "ORIGBATCHNUM")
            .put("OrigTransID", "ORIGTRANSID")

            .build();
    /**
     * Collects KEY=value pairs joined by 0x1f. It first takes the annotated fields of six
     * sub-objects, then any alias entries from ExtData that those fields did not already supply.
     * Example: with no annotated values, and ExtData holding TableNum "5" and Token "abc", the
     * result is "TABLE=5" 0x1f "TOKEN=abc".
     */
    public static String buildExtendedFields(PaymentRequest paymentRequest) {
        StringBuilder s = new StringBuilder("");
        StringBuilder s2 = new StringBuilder();
        StringBuilder s3 = new StringBuilder();
        StringBuilder sHRef = new StringBuilder();

        // Each call's output ends with 0x1f, so the pieces can be joined directly. Annotated TOKEN
        // and CARDTYPE pairs are last only within their own object's piece.
        s.append(buildAnnotatedFields(paymentRequest.Restaurant));
        s.append(buildAnnotatedFields(paymentRequest.HostGateWay));
        s.append(buildAnnotatedFields(paymentRequest.TransactionBehavior));
        s.append(buildAnnotatedFields(paymentRequest.Original));
        s.append(buildAnnotatedFields(paymentRequest.FleetCard));
        s.append(buildAnnotatedFields(paymentRequest.MultiMerchant));

        for (String key : aliases.keySet()) {
            String value = POSLinkCommon.readFromExt(paymentRequest.ExtData, key);
            // An ExtData entry with an empty value adds no pair.
            if (value.isEmpty()) {
                continue;
            }

            String alias = aliases.get(key);

            // Skips the alias if the annotated fields already wrote it, either after a 0x1f or at
            // the very start. This way a sub-object value takes precedence over the same ExtData
            // key.
            if (Pattern.matches(".*" + (char)31 + alias + "=.*",s) || Pattern.matches("^" + alias + "=.*",s)) {
                continue;
            }

            // Token, CardType and HRefNum go to their own builders so that they can be moved to
            // fixed positions afterwards.
            if ("Token".equals(key)) {
                s2.append(alias);
                s2.append("=");
                s2.append(value);
                s2.append((char) 31);
            } else if ("CardType".equals(key)) {
                s3.append(alias);
                s3.append("=");
                s3.append(value);
                s3.append((char) 31);
            } else if ("HRefNum".equals(key)) {
                sHRef.append(alias);
                sHRef.append("=");
                sHRef.append(value);
                sHRef.append((char) 31);
            }  else if ("OrigTransType".equals(key)) {
                // The stored number is turned into the transaction code with getPayType, as the
                // header does.
                String payType = POSLinkCommon.getPayType(StringUtil.toInt(value));
                s.append(alias);
                s.append("=");
                s.append(payType);
                s.append((char) 31);
            }
            else {
                s.append(alias);
                s.append("=");
                s.append(value);
                s.append((char) 31);
            }
        }

        // HREF entries go first, TOKEN and CARDTYPE entries last
        s.insert(0, sHRef.toString());
        s = s.append(s2.toString()).append(s3.toString());
        return new StringBuilder(stripTrailingSeparators(s.toString())).toString();
    }

    /**
     * Reads every declared field of the object by reflection and casts each one to String. Each
     * non-empty value is written as its FieldName annotation value, then "=", the value and 0x1f.
     * A non-String field or a non-empty field with no annotation throws past the catch, which only
     * handles IllegalAccessException. The order of getDeclaredFields is not specified by the
     * platform.
     */
    private static String buildAnnotatedFields(Object paymentRequest) {
        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder tokenBuilder = new StringBuilder();
        StringBuilder cardTypeBuilder = new StringBuilder();
        Field[] fields = paymentRequest.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            try {

                // The previous accessibility is saved so that it can be restored once the value
                // has been read.
                boolean isAccessible = field.isAccessible();
                field.setAccessible(true);
                // fields are expected to be strings
                String value = (String) field.get(paymentRequest);
                if (StringUtil.isEmpty(value)) {
                    // Restores accessibility on the skip path too, before moving on.
                    field.setAccessible(isAccessible);
                    continue;
                }

                Annotations.FieldName fieldName = field.getAnnotation(Annotations.FieldName.class);

                // TOKEN and CARDTYPE pairs are held back and added after this object's other
                // pairs.
                if ("TOKEN".equals(fieldName.value())) {
                    tokenBuilder.append(fieldName.value());
                    tokenBuilder.append("=");
                    tokenBuilder.append(value);
                    tokenBuilder.append((char) 31);
                } else if ("CARDTYPE".equals(fieldName.value())) {
                    cardTypeBuilder.append(fieldName.value());
                    cardTypeBuilder.append("=");
                    cardTypeBuilder.append(value);
                    cardTypeBuilder.append((char) 31);
                }
                else if ("ORIGTRANSTYPE".equals(fieldName.value())) {
                    // ORIGTRANSTYPE is converted from a number to the transaction code, as in the
                    // ExtData path.
                    String payType = POSLinkCommon.getPayType(StringUtil.toInt(value));
                    stringBuilder.append(fieldName.value());
                    stringBuilder.append("=");
                    stringBuilder.append(payType);
                    stringBuilder.append((char) 31);
                }
                else {
                    stringBuilder.append(fieldName.value());
                    stringBuilder.append("=");
                    stringBuilder.append(value);
                    stringBuilder.append((char) 31);
                }
                field.setAccessible(isAccessible);
            } catch (IllegalAccessException e) {
                // The field is logged and skipped, and the remaining fields are still processed.
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }
        // The trailing 0x1f is kept so that buildExtendedFields can append the next object's pairs
        // directly.
        stringBuilder = stringBuilder.append(tokenBuilder.toString()).append(cardTypeBuilder.toString());
        return stringBuilder.toString();
    }









    /**
     * Ten check values. Account is the same ExtData key the card group uses, and Zip is the same
     * request field the address group uses.
     */
    private static String buildCheckFields(PaymentRequest paymentRequest) {
        String str = "";

        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "CheckSaleType");
        str += (char) 31;

        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "CheckRoutingNum");
        str += (char) 31;

        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "Account");
        str += (char) 31;

        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "CheckNum");
        str += (char) 31;

        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "CheckType");
        str += (char) 31;

        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "CheckIDType");
        str += (char) 31;

        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "CheckIDValue");
        str += (char) 31;

        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "Birth");
        str += (char) 31;

        str += POSLinkCommon.readFromExt(paymentRequest.ExtData, "PhoneNum");
        str += (char) 31;

        str += paymentRequest.Zip;

        return stripTrailingSeparators(str);
    }

    /**
     * Counts consecutive 0x1f from the end and cuts them off, leaving inner empty positions in
     * place. Example: "a" 0x1f 0x1f becomes "a", while 0x1f "b" is unchanged. An empty string or
     * one made only of separators returns "".
     */
    private static String stripTrailingSeparators(String s) {
        int count = 0;
        while (count < s.length() - 0 && s.charAt((s.length() - 0) - 1 - count) == (char) 31) {
            count += 1;
        }
        return s.substring(0, s.length() - count);
    }

    /**
     * Tender 5 gives "C". Tender 4 gives "V" only when EBTFoodStampVoucher is exactly "T", and "F"
     * otherwise. Tender 9 uses ExtData EBTType, or "V" when EBTType is empty and the voucher flag
     * is "T". Any other tender gives "".
     */
    private static String resolveEbtType(PaymentRequest paymentRequest) {
        String type;
        if (paymentRequest.TenderType == 5) {
            type = "C";
        } else if (paymentRequest.TenderType == 4) {
            String ebtFoodStampVoucher = POSLinkCommon.readFromExt(paymentRequest.ExtData, "EBTFoodStampVoucher");
            if (ebtFoodStampVoucher.compareTo("T") != 0) {
                type = "F";
            } else {
                type = "V";
            }
        } else if (paymentRequest.TenderType == 9) {
            type = POSLinkCommon.readFromExt(paymentRequest.ExtData, "EBTType");
            if ("".equals(type) && POSLinkCommon.readFromExt(paymentRequest.ExtData, "EBTFoodStampVoucher").compareTo("T") == 0) {
                type = "V";
            }
        } else {
            type = "";
        }
        return type;
    }

}
