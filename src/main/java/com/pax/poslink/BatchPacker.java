package com.pax.poslink;

import com.pax.poslink.internal.MultiMerchantFormatter;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

/**
 * Packs a BatchRequest into one framed packet: STX, the B command, FS, the version, the fields
 * of the command each led by FS, ETX and the LRC. The fields by command:
 * B00 batch close and B02 force batch close: Timestamp, EDC type, ExtData;
 * B04 batch clear: EDC type, ExtData; B06 purge batch: ExtData;
 * B08 SAF upload and B10 delete SAF file: SAF indicator;
 * B12 delete transaction: EDC type, payment type, card type, record number, reference number,
 * authorization code, ECR reference number, ExtData.
 * ExtData carries the multi-merchant fields as KEY=value pairs separated by US.
 */
class BatchPacker {
    private static final String FS = "\u001c";
    private static final String US = "\u001f";

    public static int packRequest(BatchRequest request, ArrayList<String> packetList) {
        if (request == null) {
            LogStaticWrapper.getLog().e("packBatch,request is null");
            return POSLinkCommon.NULLPTR;
        }
        if (request.TransType <= 0) {
            LogStaticWrapper.getLog().e("packBatch,trans type not set");
            return POSLinkCommon.TRANSTYPEERROR;
        }
        String command = getTransTypeCode(request.TransType);
        if (command.length() == 0) {
            LogStaticWrapper.getLog().e("packBatch,trans type error");
            return POSLinkCommon.TRANSTYPE_INVALID;
        }
        try {
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String message = command + FS + POSLinkCommon.SVERSION + buildFields(command, request) + POSLinkCommon.S_ETX;
        packetList.add(POSLinkCommon.S_STX + message + POSLinkCommon.lrc(message));
        return 0;
    }

    private static String getTransTypeCode(int transType) {
        for (String[] code : POSLinkCommon.debitCodeMap) {
            if (Integer.toString(transType).equals(code[0])) {
                return code[1];
            }
        }
        return "";
    }

    private static String buildFields(String command, BatchRequest request) {
        StringBuilder fields = new StringBuilder();
        if ("B00".equals(command) || "B02".equals(command)) {
            fields.append(FS).append(request.Timestamp);
            fields.append(FS).append(getEdcTypeCode(request));
            fields.append(FS).append(buildExtData(request));
        } else if ("B04".equals(command)) {
            fields.append(FS).append(getEdcTypeCode(request));
            fields.append(FS).append(buildExtData(request));
        } else if ("B06".equals(command)) {
            fields.append(FS).append(buildExtData(request));
        } else if ("B08".equals(command) || "B10".equals(command)) {
            fields.append(FS).append(request.SAFIndicator);
        } else if ("B12".equals(command)) {
            fields.append(FS).append(getEdcTypeCode(request));
            fields.append(FS).append(POSLinkCommon.getPayType(request.PaymentType));
            fields.append(FS).append(POSLinkCommon.getCardType(request.CardType));
            fields.append(FS).append(request.RecordNum);
            fields.append(FS).append(request.RefNum);
            fields.append(FS).append(request.AuthCode);
            fields.append(FS).append(request.ECRRefNum);
            fields.append(FS).append(buildExtData(request));
        }
        return fields.toString();
    }

    private static String getEdcTypeCode(BatchRequest request) {
        if (request.EDCType >= 0 && request.EDCType < POSLinkCommon.tenderCodes.length) {
            return POSLinkCommon.tenderCodes[request.EDCType];
        }
        return "";
    }

    private static String buildExtData(BatchRequest request) {
        StringBuilder ext = new StringBuilder(MultiMerchantFormatter.encodeFields(request.MultiMerchant));
        appendFromExt(ext, request.ExtData, "MM_ID", "MM_ID");
        appendFromExt(ext, request.ExtData, "MM_Name", "MM_NAME");
        return MultiMerchantFormatter.stripTrailingSeparators(ext.toString());
    }

    private static void appendFromExt(StringBuilder ext, String extData, String xmlName, String tag) {
        String value = POSLinkCommon.readFromExt(extData, xmlName);
        if (!value.isEmpty() && !ext.toString().contains(tag + "=")) {
            ext.append(tag).append("=").append(value).append(US);
        }
    }
}
