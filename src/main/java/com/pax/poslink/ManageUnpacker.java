/*
 * Fills a ManageResponse from a manage reply already split on FS: position 0 holds the reply
 * code (the request code plus one, e.g. A01 answers A00), 1 the version, 2 the result code and 3
 * the result text. The positions from 4 on are read in the order the layouts table gives for the
 * reply number, each into the ManageResponse field of that name. Three names are handled apart:
 * ExtData, a US-separated list of KEY=value pairs that also fills the multi-merchant, device and
 * VAS objects and becomes XML elements; SignatureData, written to a file whose path goes to
 * SigFileName; and the key lists of GETPEDINFORMATION, RS-separated entries of US-separated values.
 */
package com.pax.poslink;

import com.pax.poslink.internal.Annotations;
import com.pax.poslink.internal.StringUtil;
import com.pax.poslink.internal.StringUtils;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class ManageUnpacker {
    private static final String US = "\u001f";
    private static final String RS = "\u001e";
    private static final String[] NONE = new String[0];

    private static final Map<Integer, String[]> layouts = new HashMap<Integer, String[]>() {
        {
            put(1, new String[]{"SN", "ModelName", "OSVersion", "MacAddress", "LinesPerScreen", "CharsPerLine",
                    "WifiMac", "ExtData"});
            put(3, new String[]{"VarValue", "VarValue1", "VarValue2", "VarValue3", "VarValue4"});
            put(5, NONE);
            put(7, new String[]{"ButtonNum"});
            put(9, new String[]{"TotalLength", "ResponseLength", "SignatureData"});
            put(11, NONE);
            put(13, NONE);
            put(17, NONE);
            put(19, NONE);
            put(21, new String[]{"SignStatus"});
            put(23, NONE);
            put(25, NONE);
            put(27, NONE);
            put(29, new String[]{"PinBlock", "KSN", "ExtData"});
            put(31, new String[]{"EntryMode", "Track1Data", "Track2Data", "Track3Data", "PAN", "ExpiryDate",
                    "QRCode", "KSN", "ExtData"});
            put(33, NONE);
            put(37, new String[]{"Text"});
            put(39, new String[]{"Checksum"});
            put(41, new String[]{"AuthorizationResult", "SignatureFlag", "PinBypassStatus", "PinBlock", "KSN",
                    "EMVData", "ExtData"});
            put(43, new String[]{"AuthorizationResult", "EMVData", "ExtData"});
            put(45, NONE);
            put(47, new String[]{"TagList", "EMVData"});
            put(49, new String[]{"TagList"});
            put(51, new String[]{"EntryMode", "Track1Data", "Track2Data", "Track3Data", "PAN", "MaskedPAN",
                    "ExpiryDate", "CardHolderName", "ServiceCode", "BarcodeType", "BarcodeData", "KSN",
                    "EncryptionTransmissionBlock", "ContactlessTransactionPath", "AuthorizationResult",
                    "SignatureFlag", "OnlinePINFlag", "EMVData", "EncryptedEMVTLVData",
                    "EncryptedSensitiveTLVData", "CVVCode", "ZipCode", "ExtData"});
            put(53, new String[]{"AuthorizationResult", "EMVData", "ExtData"});
            put(55, NONE);
            put(57, new String[]{"ButtonNum", "Text", "SignStatus", "ExtData"});
            put(59, NONE);
            put(61, NONE);
            put(63, new String[]{"ButtonNum", "LabelSelected"});
            put(65, new String[]{"CardInsertStatus"});
            put(67, new String[]{"Token", "TokenSN", "ExtData"});
            put(69, new String[]{"ButtonNum", "LabelSelected"});
            put(71, new String[]{"BarcodeType", "BarcodeData"});
            put(73, NONE);
            put(75, NONE);
            put(77, new String[]{"BlockValue"});
            put(79, new String[]{"SAFMode", "StartDateTime", "EndDateTime", "DurationInDays", "MaxNumber",
                    "TotalCeilingAmount", "CeilingAmountPerCardType", "HALOPerCardType", "UploadMode",
                    "AutoUploadIntervalTime", "DeleteSAFConfirmation"});
            put(81, NONE);
            put(83, NONE);
            put(85, new String[]{"ExtData"});
            put(87, new String[]{"MasterAvailableKeySlotCount", "SessionAvailableKeySlotCount",
                    "DUKPTAvailableKeySlotCount", "DUKPTKey", "TMK", "TPK", "TAK", "TDK"});
        }
    };

    /**
     * Returns 0 once the response is filled, -1 for a reply with fewer than four fields and -2 for
     * a reply number with no layout. Missing trailing fields leave their response fields as they
     * were. appDataFolder is where a signature goes when sigSavePath is empty; with both empty the
     * signature is not saved and SigFileName stays empty.
     */
    public int parse(int replyNumber, String[] fields, ManageResponse response, String appDataFolder, String sigSavePath) {
        if (fields.length < 4) {
            return -1;
        }
        String[] layout = layouts.get(replyNumber);
        if (layout == null) {
            LogStaticWrapper.getLog().e("unpackManage, unknown reply A" + replyNumber);
            return -2;
        }
        response.ResultCode = fields[2];
        response.ResultTxt = fields[3];
        for (int i = 0; i < layout.length && i + 4 < fields.length; i++) {
            String name = layout[i];
            String value = fields[i + 4];
            if ("ExtData".equals(name)) {
                parseExtData(value, response);
            } else if ("SignatureData".equals(name)) {
                response.SigFileName = saveSignature(value, StringUtil.isEmpty(sigSavePath) ? appDataFolder : sigSavePath);
            } else if ("TotalLength".equals(name) || "ResponseLength".equals(name)) {
                continue;
            } else if (name.endsWith("KeySlotCount")) {
                setField(response.GetPEDInfoResponse, name, value);
            } else if ("DUKPTKey".equals(name)) {
                for (String entry : split(value, RS)) {
                    String[] parts = entry.split(US, -1);
                    ManageResponse.DUKPTKeyInfo info = new ManageResponse.DUKPTKeyInfo();
                    info.KeySlot = part(parts, 0);
                    info.KSN = part(parts, 1);
                    info.KCV = part(parts, 2);
                    response.GetPEDInfoResponse.DUKPTKey.add(info);
                }
            } else if ("TMK".equals(name) || "TPK".equals(name) || "TAK".equals(name) || "TDK".equals(name)) {
                List<ManageResponse.MasterSessionKeyInfo> keys = keyList(response.GetPEDInfoResponse, name);
                for (String entry : split(value, RS)) {
                    String[] parts = entry.split(US, -1);
                    ManageResponse.MasterSessionKeyInfo info = new ManageResponse.MasterSessionKeyInfo();
                    info.KeySlot = part(parts, 0);
                    info.KCV = part(parts, 1);
                    keys.add(info);
                }
            } else {
                setField(response, name, value);
            }
        }
        return 0;
    }

    /**
     * Each KEY=value pair becomes an element KEY of the ExtData text, in the form
     * POSLinkCommon.readFromExt reads. MM_ID, MM_NAME, APPNAME and APPVERSION also fill the
     * tagged fields of MultiMerchant and DeviceInfo (the DeviceInfo ones are written under the
     * field's name), and VASCODE, VASDATA (records split on RS) and NDEFDATA fill VASResponseInfo.
     */
    private static void parseExtData(String value, ManageResponse response) {
        StringBuilder xml = new StringBuilder();
        for (String pair : split(value, US)) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String val = pair.substring(eq + 1);
            StringUtils.setAnnotatedField(key, val, response.MultiMerchant);
            if (StringUtils.setAnnotatedField(key, val, response.DeviceInfo)) {
                key = deviceFieldName(key);
            }
            if ("VASCODE".equals(key)) {
                response.VASResponseInfo.VASCode = val;
            } else if ("VASDATA".equals(key)) {
                response.VASResponseInfo.VASData = val.split(RS);
            } else if ("NDEFDATA".equals(key)) {
                response.VASResponseInfo.NDEFData = val;
            }
            if (key.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                xml.append('<').append(key).append('>').append(escape(val)).append("</").append(key).append('>');
            }
        }
        response.ExtData = xml.toString();
    }

    private static String deviceFieldName(String key) {
        for (Field field : ManageResponse.DeviceInfo.class.getFields()) {
            Annotations.FieldName name = field.getAnnotation(Annotations.FieldName.class);
            if (name != null && key.equals(name.value())) {
                return field.getName();
            }
        }
        return key;
    }

    private static String saveSignature(String data, String folder) {
        if (StringUtil.isEmpty(folder)) {
            return "";
        }
        String name = "Sig_" + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + ".txt";
        File file = new File(folder, name);
        OutputStream out = null;
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory()) {
                dir.mkdirs();
            }
            out = new FileOutputStream(file);
            out.write(data.getBytes(POSLinkCommon.BYTE_TO_STRING_CHARSET));
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.exceptionLog(e);
            return "";
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.exceptionLog(e);
                }
            }
        }
    }

    private static List<ManageResponse.MasterSessionKeyInfo> keyList(ManageResponse.GetPEDInfoResponse info, String name) {
        if ("TMK".equals(name)) {
            return info.TMK;
        } else if ("TPK".equals(name)) {
            return info.TPK;
        } else if ("TAK".equals(name)) {
            return info.TAK;
        }
        return info.TDK;
    }

    private static void setField(Object target, String name, String value) {
        try {
            Field field = target.getClass().getField(name);
            field.set(target, value);
        } catch (NoSuchFieldException e) {
            Log.exceptionLog(e);
        } catch (IllegalAccessException e) {
            Log.exceptionLog(e);
        }
    }

    private static String[] split(String value, String separator) {
        return value.isEmpty() ? NONE : value.split(separator);
    }

    private static String part(String[] parts, int index) {
        return index < parts.length ? parts[index] : "";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
