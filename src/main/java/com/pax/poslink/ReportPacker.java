package com.pax.poslink;

import com.pax.poslink.internal.MultiMerchantFormatter;
import com.pax.poslink.internal.StringUtil;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

class ReportPacker {
    public static int packReport(ReportRequest request, ArrayList<String> reqPack) {
        ArrayList<String> packStr = new ArrayList<String>();
        int rt = appendReport(packStr, request);
        if (rt < 0) {
            return rt;
        }

        for (int i = 0; i < packStr.size(); ++i) {
            char lrc;
            String msg = (String) packStr.get(i);
            msg = msg + "\u0003";
            lrc = POSLinkCommon.lrc(msg);
            String reqStr = "\u0002" + msg + lrc;
            reqPack.add(reqStr);
        }

        return 0;
    }


    private static int appendReport(ArrayList<String> pack, ReportRequest request) {
        String transType;
        String reqStr;

        if (request == null) {
            LogStaticWrapper.getLog().e("packReport,request is null");
            return -998;
        }

        if (request.TransType <= 0) {
            LogStaticWrapper.getLog().e("packReport,trans type no set");
            return -1000;
        }

        transType = getTransTypeCode(request.TransType);
        if (transType.length() == 0) {
            LogStaticWrapper.getLog().e("packReport,trans type error");
            return -1004;
        }

        //Transaction Code
        reqStr = transType + "\u001c";
        //Message Identifier
        reqStr = reqStr + "1.53";
        //Fields
        try {
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reqStr = reqStr + buildFields(transType, request);

        pack.add(reqStr);

        return 0;
    }

    private static String getTransTypeCode(int type) {
        for (int i = 0; i < POSLinkCommon.ebtCodeMap.length; ++i) {
            if (Integer.toString(type).compareTo(POSLinkCommon.ebtCodeMap[i][0]) == 0) {
                return POSLinkCommon.ebtCodeMap[i][1];
            }
        }

        return "";
    }

    private static String buildFields(String transType, ReportRequest request) {
        String field = "";

        if ("R00".equals(transType)) {
            field = field + "\u001c";
            field = field + getEdcTypeName(request);
            field = field + "\u001c";
            field = field + POSLinkCommon.getCardType(request.CardType);
        } else if ("R02".equals(transType)) {
            field = field + "\u001c";
            field = field + getEdcTypeName(request);
            field = field + "\u001c";
            field = field + POSLinkCommon.getPayType(request.PaymentType);
            field = field + "\u001c";
            field = field + POSLinkCommon.getCardType(request.CardType);
            field = field + "\u001c";
            field = field + request.RecordNum;
            field = field + "\u001c";
            field = field + request.RefNum;
            field = field + "\u001c";
            field = field + request.AuthCode;
            field = field + "\u001c";
            field = field + request.ECRRefNum;
            field = field + "\u001c";
            field = field + buildExtData(request);
        } else if ("R04".equals(transType)) {
            // no additional fields
        } else if ("R06".equals(transType)) {
            // no additional fields
        } else if ("R08".equals(transType)) {
            // no additional fields
        } else if ("R10".equals(transType)) {
            field = field + "\u001c";
            field = field + request.SAFIndicator;
        } else if ("R12".equals(transType)) {
            field = field + "\u001c";
            field = field + getEdcTypeName(request);
            field = field + "\u001c";
            field = field + POSLinkCommon.getPayType(request.PaymentType);
            field = field + "\u001c";
            field = field + POSLinkCommon.getCardType(request.CardType);
            field = field + "\u001c";
            field = field + request.AuthCode;
            field = field + "\u001c";
            field = field + request.ECRTransID;
            field = field + "\u001c";
            field = field + buildExtData(request);
        }

        return field;
    }

    private static String getEdcTypeName(ReportRequest request) {
        String name = "";
        if (request.EDCType >= 0 && request.EDCType < POSLinkCommon.tenderCodes.length) {
            name = POSLinkCommon.tenderCodes[request.EDCType];
        }
        return name;
    }

    private static String buildExtData(ReportRequest request) {
        StringBuilder ypdata = new StringBuilder("");
        final String SEPARATOR_EXT = "\u001f";
        final String MM_ID = "MM_ID";
        final String MM_NAME = "MM_NAME";
        final String GLOBALUID = "GLOBALUID";
        final String MULTI_KEY_VALUE_SEPARATOR = "=";
        final String HREF = "HREF";

        ypdata.append(MultiMerchantFormatter.encodeFields(request.MultiMerchant));
        String mmidStr = POSLinkCommon.readFromExt(request.ExtData, MM_ID);
        if (!mmidStr.isEmpty()) {
            ypdata.append(MM_ID).append(MULTI_KEY_VALUE_SEPARATOR).append(mmidStr).append(SEPARATOR_EXT);
        }

        String mmnameStr = POSLinkCommon.readFromExt(request.ExtData, "MM_Name");
        if (!mmnameStr.isEmpty()) {
            ypdata.append(MM_NAME).append(MULTI_KEY_VALUE_SEPARATOR).append(mmnameStr).append(SEPARATOR_EXT);
        }

        String globaluidStr = POSLinkCommon.readFromExt(request.ExtData, "GlobalUID");
        if (!globaluidStr.isEmpty()) {
            ypdata.append(GLOBALUID).append(MULTI_KEY_VALUE_SEPARATOR).append(globaluidStr).append(SEPARATOR_EXT);
        }

        String href4ppStr;
        if (StringUtil.isEmpty(request.HRefNum)) {
            href4ppStr = POSLinkCommon.readFromExt(request.ExtData, "HRefNum");
        } else {
            href4ppStr = request.HRefNum;
        }
        if (!href4ppStr.isEmpty()) {
            ypdata.append(HREF).append(MULTI_KEY_VALUE_SEPARATOR).append(href4ppStr).append(SEPARATOR_EXT);
        }

        String lastTrans = request.LastTransaction;
        if (!lastTrans.isEmpty()) {
            ypdata.append("LASTTRANSACTION").append(MULTI_KEY_VALUE_SEPARATOR).append(lastTrans).append(SEPARATOR_EXT);
        }

        if (!"".equals(ypdata.toString())) {
            return MultiMerchantFormatter.stripTrailingSeparators(ypdata.toString());
        }

        return ypdata.toString();
    }
}
