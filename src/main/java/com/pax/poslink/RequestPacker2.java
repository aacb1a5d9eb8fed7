package com.pax.poslink;

import com.google.gson.Gson;
import com.pax.poslink.internal.ChunkSource;
import com.pax.poslink.internal.MultiMerchantFormatter;
import com.pax.poslink.internal.StringUtil;
import com.pax.poslink.internal.json.GsonHolder;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class RequestPacker2 {
    private static final String STX = "\u0002";
    private static final String ETX = "\u0003";
    private static final String SEPARATA = "\u001c";
    private static final String GS = "\u001d";
    private static final String RS = "\u001e";
    private static final char US_SEPARATOR = '\u001f';
    private static final String US_PLACEHOLDER = "[US]";
    private static final String VersionID = "1.53";

    private static int blockSize = 3000;
    private static String packetVersion = "015";

    public static int packRequest(ManageRequest request, ArrayList<String> packetList) {
        ArrayList<String> subpacketList = new ArrayList();
        int nRet = buildPackedLines(subpacketList, request);
        if (nRet < 0) {
            return nRet;
        } else {
            String transType = lookupTransType(request.TransType);
            if (!"A18".equals(transType)) {
                for (int i = 0; i < subpacketList.size(); ++i) {
                    String fields = subpacketList.get(i);
                    fields = fields + ETX;
                    char lrc = POSLinkCommon.lrc(fields);
                    packetList.add(STX + fields + lrc);
                }
            } else {
                packetList.addAll(subpacketList);
            }
            return 0;
        }
    }

    private static int buildPackedLines(ArrayList<String> packetList, ManageRequest request) {
        ArrayList fieldsList = new ArrayList();
        if (PosLink.getCurrentCom().compareTo("HTTP") == 0) {
            blockSize = 1 * 1000;
        } else if (PosLink.getCurrentCom().compareTo("BLUETOOTH") == 0) {
            blockSize = 3 * 1000;
        } else if (PosLink.getCurrentCom().compareTo("SSL") == 0) {
            blockSize = 3 * 1000;
        } else if (PosLink.getCurrentCom().compareTo("HTTPS") == 0) {
            blockSize = 2 * 1000;
        } else if (PosLink.getCurrentCom().compareTo("TCP") == 0) {
            blockSize = 3 * 1000;
        } else {
            blockSize = 3 * 1000;
        }

        if (null == request) {
            LogStaticWrapper.getLog().e("packManage,request is null");
            return -998;
        } else if (request.TransType <= 0) {
            LogStaticWrapper.getLog().e("packManage,trans type not set");
            return -1000;
        } else {
            String transType = lookupTransType(request.TransType);
            if (transType.length() == 0) {
                LogStaticWrapper.getLog().e("packManage,trans type error");
                return -1004;
            } else {
                String version = VersionID;
                String fields = transType + SEPARATA;
                fields = fields + version;
                fieldsList = splitRequestDataWithSize(transType, request);
                if (fieldsList == null) {
                    LogStaticWrapper.getLog().e("path error");
                    return -995;
                } else if (fieldsList.size() == 0) {
                    LogStaticWrapper.getLog().e("read Data error");
                    return -996;
                } else {
                    for (int i = 0; i < fieldsList.size(); ++i) {
                        if (!"A18".equals(transType)) {
                            packetList.add(fields + (String) fieldsList.get(i));
                        } else {
                            packetList.add((String) fieldsList.get(i));
                        }
                    }

                    return 0;
                }
            }
        }
    }

    public static int packRequestChunked(ManageRequest request, List<String> strings, ChunkSource source) {
        ArrayList<String> packetList = new ArrayList<String>();
        int resultCode = buildChunkedLines(packetList, request, source);

        if (resultCode < 0) {
            return resultCode;
        }

        strings.addAll(packetList);
        return 0;
    }

    private static int buildChunkedLines(ArrayList<String> rawFields, ManageRequest poslinkRequest, ChunkSource chunksStrings) {
        int base64Length = StringUtil.toInt(chunksStrings.maxPacketLength);
        int rawByteLength = (base64Length / 4) * 3;

        if (null == poslinkRequest) {
            LogStaticWrapper.getLog().e("packManage,request is null");
            return -998;
        }

        if (poslinkRequest.TransType <= 0) {
            LogStaticWrapper.getLog().e("packManage,trans type not set");
            return -1000;
        }

        String transType = lookupTransType(poslinkRequest.TransType);
        if (transType.length() == 0) {
            LogStaticWrapper.getLog().e("packManage,trans type error");
            return -1004;
        }
        blockSize = rawByteLength;

        if ("A18".equals(transType)) {
            ArrayList<String> fieldsList = splitRequestData(transType, poslinkRequest);

            if (fieldsList == null) {
                LogStaticWrapper.getLog().e("path error");
                return -995;
            }

            if (fieldsList.size() == 0) {
                LogStaticWrapper.getLog().e("read Data error");
                return -996;
            }
            for (int i = 0; i < fieldsList.size(); i++) {
                rawFields.add(fieldsList.get(i));
            }
            return 0;
        }

        LogStaticWrapper.getLog().e("packManage,trans type not set");
        return -1000;
    }

    public static String readBase64Chunk(InputStream stream, int blockSize) throws IOException {
        byte[] byteBuf = new byte[blockSize];
        Arrays.fill(byteBuf, 0, byteBuf.length, (byte) 0);
        int read = stream.read(byteBuf, 0, blockSize);
        String Base64Str = BASE64Encoder.encode(byteBuf, 0, read);
        return Base64Str;
    }

    public static String buildUploadResourceJson(String name, String offset, String id, String dataBlock) {
        String json = "";
        try {
            Gson gson = GsonHolder.getGson();
            com.pax.poslink.internal.command.CommandSet commandSet = new com.pax.poslink.internal.command.CommandSet();
            commandSet.setVersion("1.53");

            com.pax.poslink.internal.command.CommandSet.Command command = new com.pax.poslink.internal.command.CommandSet.Command();
            command.setCommandName("UploadResourceFile");
            com.pax.poslink.internal.command.CommandSet.CommandData commandData = new com.pax.poslink.internal.command.CommandSet.CommandData();
            commandData.setName(name);
            commandData.setOffset(offset);
            commandData.setId(id);
            commandData.setDataBlock(dataBlock);

            command.setCommandData(commandData);
            List<com.pax.poslink.internal.command.CommandSet.Command> commands = new ArrayList<com.pax.poslink.internal.command.CommandSet.Command>();
            commands.add(command);
            commandSet.setCommands(commands);
            json = gson.toJson(commandSet);
            return json;
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
        return json;
    }


    public static String buildFrame(String subPacket, int frameNo, String header1, boolean check) {
        StringBuilder frameBuffer = new StringBuilder();
        StringBuilder packetBuffer = new StringBuilder();
        packetBuffer.append("PJ");
        packetBuffer.append(packetVersion);
        packetBuffer.append(new DecimalFormat("000000").format(subPacket.length()));
        packetBuffer.append(new DecimalFormat("000").format(frameNo % 1000));
        packetBuffer.append(header1);
        packetBuffer.append(subPacket);
        if (check) {
            char lrc = POSLinkCommon.lrc(packetBuffer.toString());
            frameBuffer.append(STX);
            frameBuffer.append(packetBuffer);
            frameBuffer.append(lrc);
        } else {
            frameBuffer.append(packetBuffer);
        }
        return frameBuffer.toString();
    }

    private static String lookupTransType(int nTransType) {
        for(int i = 0; i < POSLinkCommon.manageTransTypeCodes.length; ++i) {
            if (Integer.toString(nTransType).compareTo(POSLinkCommon.manageTransTypeCodes[i][0]) == 0) {
                return POSLinkCommon.manageTransTypeCodes[i][1];
            }
        }
        return "";
    }

    private static String buildFieldsForTransType(String trans, ManageRequest request) {
        StringBuilder fields = new StringBuilder("");
        if ("A00".equals(trans)) {
            fields.append("");
        } else if ("A02".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(getEdcTypeName(request)).append(SEPARATA);
            fields.append(request.VarName).append(SEPARATA);
            fields.append(request.VarName1).append(SEPARATA);
            fields.append(request.VarName2).append(SEPARATA);
            fields.append(request.VarName3).append(SEPARATA);
            fields.append(request.VarName4).append(SEPARATA);
            fields.append(buildExtDataFields(request));
        } else if ("A04".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(getEdcTypeName(request)).append(SEPARATA);
            fields.append(request.VarName).append(SEPARATA);
            fields.append(replaceUsPlaceholder(request.VarValue)).append(SEPARATA);
            fields.append(request.VarName1).append(SEPARATA);
            fields.append(replaceUsPlaceholder(request.VarValue1)).append(SEPARATA);
            fields.append(request.VarName2).append(SEPARATA);
            fields.append(replaceUsPlaceholder(request.VarValue2)).append(SEPARATA);
            fields.append(request.VarName3).append(SEPARATA);
            fields.append(replaceUsPlaceholder(request.VarValue3)).append(SEPARATA);
            fields.append(request.VarName4).append(SEPARATA);
            fields.append(replaceUsPlaceholder(request.VarValue4)).append(SEPARATA);
            if (!request.ExtData.isEmpty()) fields.append(buildExtDataFields(request));
        } else if ("A06".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.Title).append(SEPARATA);
            fields.append(request.Button1).append(SEPARATA);
            fields.append(request.Button2).append(SEPARATA);
            fields.append(request.Button3).append(SEPARATA);
            fields.append(request.Button4).append(SEPARATA);
            fields.append(request.TimeOut).append(SEPARATA);
            fields.append((!StringUtil.isEmpty(request.ContinuousScreen)) ? request.ContinuousScreen : "0");
        } else if ("A08".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append("0").append(SEPARATA);
            fields.append("90000");
        } else if ("A10".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.DisplayMessage).append(SEPARATA);
            fields.append(request.Title).append(SEPARATA);
            fields.append(request.DisplayMessage2).append(SEPARATA);
            fields.append(request.TopDown).append(SEPARATA);
            fields.append(request.TaxLine).append(SEPARATA);
            fields.append(request.TotalLine).append(SEPARATA);
            fields.append(request.ImageName).append(SEPARATA);
            fields.append(request.ImageDescription).append(SEPARATA);
            fields.append(request.LineItemAction).append(SEPARATA);
            fields.append(request.ItemIndex);
        } else if ("A12".equals(trans)) {
            fields.append("");
        } else if ("A16".equals(trans)) {
            fields.append("");
        } else if ("A18".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append((StringUtil.isEmpty(request.ImagePath)) ?
                    request.FilePath : request.ImagePath);
        } else if ("A20".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.Upload).append(SEPARATA);
            fields.append(request.HRefNum).append(SEPARATA);
            fields.append(getEdcTypeName(request)).append(SEPARATA);
            fields.append(request.TimeOut).append(SEPARATA);
            fields.append((!StringUtil.isEmpty(request.ContinuousScreen)) ? request.ContinuousScreen : "0");
        } else if ("A22".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.ImageName);
        } else if ("A24".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.ThankYouTitle).append(SEPARATA);
            fields.append(request.ThankYouMessage1).append(SEPARATA);
            fields.append(request.ThankYouMessage2).append(SEPARATA);
            fields.append(request.ThankYouTimeOut).append(SEPARATA);
            fields.append(request.PinpadType);
        } else if ("A26".equals(trans)) {
            fields.append("");
        } else if ("A28".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.AccountNumber).append(SEPARATA);
            fields.append((!request.EncryptionType.isEmpty()) ? request.EncryptionType : "1").append(SEPARATA);
            fields.append(request.KeySlot).append(SEPARATA);
            fields.append(request.PinMinLength).append(SEPARATA);
            fields.append(request.PinMaxLength).append(SEPARATA);
            fields.append((request.NullPin.isEmpty()) ? request.NullPinFlag : request.NullPin).append(SEPARATA);
            fields.append(request.PinAlgorithm).append(SEPARATA);
            fields.append(request.TimeOut).append(SEPARATA);
            fields.append(getEdcTypeName(request)).append(SEPARATA);
            fields.append(POSLinkCommon.getPayType(request.Trans)).append(SEPARATA);
            fields.append(request.Title).append(SEPARATA);
            fields.append(request.PinpadType);
        } else if ("A30".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.MagneticSwipeEntryFlag).append(SEPARATA);
            fields.append(request.ManualEntryFlag).append(SEPARATA);
            fields.append(request.ContactlessEntryFlag).append(SEPARATA);
            fields.append(request.ScannerEntryFlag).append(SEPARATA);
            fields.append(request.ExpiryDatePrompt).append(SEPARATA);
            fields.append(request.TimeOut).append(SEPARATA);
            fields.append(request.EncryptionFlag).append(SEPARATA);
            fields.append(request.KeySlot).append(SEPARATA);
            fields.append(request.MINAccountLength).append(SEPARATA);
            fields.append(request.MAXAccountLength).append(SEPARATA);
            fields.append(getEdcTypeName(request)).append(SEPARATA);
            fields.append(POSLinkCommon.getPayType(request.Trans)).append(SEPARATA);
            fields.append(buildExtDataFields(request)).append(SEPARATA);
            fields.append((!StringUtil.isEmpty(request.ContinuousScreen)) ? request.ContinuousScreen : "0");
        } else if ("A32".equals(trans)) {
            fields.append("");
        } else if ("A36".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.Title).append(SEPARATA);
            fields.append(request.InputType).append(SEPARATA);
            fields.append(request.MINLength).append(SEPARATA);
            fields.append(request.MAXLength).append(SEPARATA);
            fields.append(request.DefaultValue).append(SEPARATA);
            fields.append(request.TimeOut).append(SEPARATA);
            fields.append((!StringUtil.isEmpty(request.ContinuousScreen)) ?
                    request.ContinuousScreen : "0");
        } else if ("A38".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.FileName);
        } else if ("A40".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(buildAmountFields(request)).append(SEPARATA);
            fields.append(request.MerchantDecision).append(SEPARATA);
            fields.append((!request.EncryptionType.isEmpty()) ? request.EncryptionType : "1").append(SEPARATA);
            fields.append(request.KeySlot).append(SEPARATA);
            fields.append(request.PinMinLength).append(SEPARATA);
            fields.append(request.PinMaxLength).append(SEPARATA);
            fields.append((request.PINBypass.isEmpty()) ? request.NullPinFlag : request.PINBypass).append(SEPARATA);
            fields.append(request.PinAlgorithm).append(SEPARATA);
            fields.append(buildKernelFields(request)).append(SEPARATA);
            fields.append(request.TagList).append(SEPARATA);
            fields.append(request.TimeOut).append(SEPARATA);
            fields.append(buildExtDataFields(request)).append(SEPARATA);
            fields.append(request.ContinuousScreen).append(SEPARATA);
            fields.append(request.PinpadType);
        } else if ("A42".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.OnlineAuthorizationResult).append(SEPARATA);
            fields.append(request.ResponseCode).append(SEPARATA);
            fields.append(request.AuthorizationCode).append(SEPARATA);
            fields.append(request.IssuerAuthenticationData).append(SEPARATA);
            fields.append(request.IssuerScript1).append(SEPARATA);
            fields.append(request.IssuerScript2).append(SEPARATA);
            fields.append(request.TagList).append(SEPARATA);
            fields.append(buildExtDataFields(request)).append(SEPARATA);
            fields.append(request.ContinuousScreen);
        } else if ("A44".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.Message1).append(SEPARATA);
            fields.append(request.Message2).append(SEPARATA);
            fields.append((!StringUtil.isEmpty(request.ContinuousScreen)) ? request.ContinuousScreen : "0").append(SEPARATA);
            fields.append(request.PinpadType);
        } else if ("A46".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.TLVType).append(SEPARATA);
            fields.append(request.TagList).append(SEPARATA);
            fields.append(buildExtDataFields(request));
        } else if ("A48".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.TLVType).append(SEPARATA);
            fields.append(request.EMVData).append(SEPARATA);
            fields.append(buildExtDataFields(request));
        } else if ("A50".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(getEdcTypeName(request)).append(SEPARATA);
            fields.append(POSLinkCommon.getPayType(request.Trans)).append(SEPARATA);
            fields.append(buildAmountFields(request)).append(SEPARATA);
            fields.append(request.MagneticSwipeEntryFlag).append(SEPARATA);
            fields.append(request.ManualEntryFlag).append(SEPARATA);
            fields.append(request.ContactlessEntryFlag).append(SEPARATA);
            fields.append(request.ContactEMVEntryFlag).append(SEPARATA);
            fields.append(request.FallbackSwipeEntryFlag).append(SEPARATA);
            fields.append(request.ScannerEntryFlag).append(SEPARATA);
            fields.append(request.FrontCameraFlag).append(SEPARATA);
            fields.append(request.RearCameraFlag).append(SEPARATA);
            fields.append(buildPromptFields(request)).append(SEPARATA);
            fields.append(request.EncryptionFlag).append(SEPARATA);
            fields.append(request.KeySlot).append(SEPARATA);
            fields.append(request.PaddingChar).append(SEPARATA);
            fields.append(request.TrackDataSentinel).append(SEPARATA);
            fields.append(request.MINAccountLength).append(SEPARATA);
            fields.append(request.MAXAccountLength).append(SEPARATA);
            fields.append(buildKernelFields(request)).append(SEPARATA);
            fields.append(request.TagList).append(SEPARATA);
            fields.append(request.TimeOut).append(SEPARATA);
            fields.append(buildExtDataFields(request)).append(SEPARATA);
            fields.append(request.ContinuousScreen).append(SEPARATA);
            fields.append(request.FallbackInsertEntryFlag).append(SEPARATA);
            fields.append(request.ContactlessCVMLimit);
        } else if ("A52".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.IssuerAuthenticationData).append(SEPARATA);
            fields.append(request.IssuerScript1).append(SEPARATA);
            fields.append(request.IssuerScript2).append(SEPARATA);
            fields.append(buildExtDataFields(request));
        } else if ("A54".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.SAFMode).append(SEPARATA);
            fields.append(request.StartDateTime).append(SEPARATA);
            fields.append(request.EndDateTime).append(SEPARATA);
            fields.append(request.DurationInDays).append(SEPARATA);
            fields.append(request.MaxNumber).append(SEPARATA);
            fields.append(request.TotalCeilingAmount).append(SEPARATA);
            fields.append(request.CeilingAmountPerCardType).append(SEPARATA);
            fields.append(request.HALOPerCardType).append(SEPARATA);
            fields.append(request.SAFUploadMode).append(SEPARATA);
            fields.append(request.AutoUploadIntervalTime).append(SEPARATA);
            fields.append(request.DeleteSAFConfirmation);
        } else if ("A56".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.Title).append(SEPARATA);
            fields.append(request.Text).append(SEPARATA);
            fields.append(request.Button1).append(SEPARATA);
            fields.append(request.ButtonColor1).append(SEPARATA);
            fields.append(request.Button2).append(SEPARATA);
            fields.append(request.ButtonColor2).append(SEPARATA);
            fields.append(request.Button3).append(SEPARATA);
            fields.append(request.ButtonColor3).append(SEPARATA);
            fields.append(request.TimeOut).append(SEPARATA);
            fields.append(request.ButtonKey1).append(SEPARATA);
            fields.append(request.ButtonKey2).append(SEPARATA);
            fields.append(request.ButtonKey3).append(SEPARATA);
            fields.append(request.EnableHardKey).append(SEPARATA);
            fields.append(request.HardKeyList).append(SEPARATA);
            fields.append(request.SignatureBox).append(SEPARATA);
            fields.append((!StringUtil.isEmpty(request.ContinuousScreen)) ? request.ContinuousScreen : "0").append(SEPARATA);
            fields.append(request.BarcodeType).append(SEPARATA);
            fields.append(request.BarcodeData);
        } else if ("A58".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.LastReceipt).append(SEPARATA);
            fields.append(getEdcTypeName(request)).append(SEPARATA);
            fields.append(request.RefNum).append(SEPARATA);
            fields.append(request.AuthorizationCode).append(SEPARATA);
            fields.append(request.ECRRefNum).append(SEPARATA);
            fields.append(buildExtDataFields(request));
        } else if ("A60".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.PrintCopy).append(SEPARATA);
            fields.append(request.PrintData);
        } else if ("A62".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.Title).append(SEPARATA);
            fields.append(request.TopDown).append(SEPARATA);
            fields.append(request.TaxLine).append(SEPARATA);
            fields.append(request.TotalLine).append(SEPARATA);
            fields.append(request.ItemData).append(SEPARATA);
            fields.append(request.LineItemAction).append(SEPARATA);
            fields.append(request.ItemIndex);
        } else if ("A64".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(buildExtDataFields(request));
        } else if ("A66".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(getEdcTypeName(request)).append(SEPARATA);
            fields.append(request.TokenCommand).append(SEPARATA);
            fields.append(request.Token).append(SEPARATA);
            fields.append(request.TokenSN).append(SEPARATA);
            fields.append(request.TimeOut);
        } else if ("A68".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.Title).append(SEPARATA);
            fields.append(request.Label1).append(SEPARATA);
            fields.append(request.Label1Property).append(SEPARATA);
            fields.append(request.Label2).append(SEPARATA);
            fields.append(request.Label2Property).append(SEPARATA);
            fields.append(request.Label3).append(SEPARATA);
            fields.append(request.Label3Property).append(SEPARATA);
            fields.append(request.Label4).append(SEPARATA);
            fields.append(request.Label4Property).append(SEPARATA);
            fields.append(request.ButtonType).append(SEPARATA);
            fields.append(request.TimeOut).append(SEPARATA);
            fields.append((!StringUtil.isEmpty(request.ContinuousScreen)) ? request.ContinuousScreen : "0");
        } else if ("A70".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.CameraScanReader).append(SEPARATA);
            fields.append(request.TimeOut);
        } else if ("A72".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.VASProgram).append(SEPARATA);
            fields.append(request.VASMode).append(SEPARATA);
            fields.append(buildVasFields(request));
        } else if ("A74".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append("2").append(SEPARATA);
            fields.append(request.VASMode).append(SEPARATA);
            fields.append(buildSmartTapPushFields(request));
        } else if ("A76".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.M1Command).append(SEPARATA);
            fields.append(request.BlockNo).append(SEPARATA);
            fields.append(request.Password).append(SEPARATA);
            fields.append(request.PasswordType).append(SEPARATA);
            fields.append(request.BlockValue).append(SEPARATA);
            fields.append(request.UpdateBlockNo).append(SEPARATA);
            fields.append(request.TimeOut);
        } else if ("A78".equals(trans)) {
            fields.append("");
        } else if ("A80".equals(trans)) {
            fields.append("");
        } else if ("A82".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.SourceKeyType).append(SEPARATA);
            fields.append(request.SourceKeyIndex).append(SEPARATA);
            fields.append(request.DestinationKeyType).append(SEPARATA);
            fields.append(request.DestinationKeyIndex).append(SEPARATA);
            fields.append(request.DestinationKeyValue).append(SEPARATA);
            fields.append(request.CheckMode).append(SEPARATA);
            fields.append(request.CheckBuffer);
        } else if ("A84".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.InputData).append(SEPARATA);
            fields.append(request.EncryptionBitmap).append(SEPARATA);
            fields.append(request.MACKeySlot).append(SEPARATA);
            fields.append(request.MACWorkMode).append(SEPARATA);
            fields.append(request.EncryptionKeySlot).append(SEPARATA);
            fields.append(request.PaddingChar).append(SEPARATA);
            fields.append(request.MACKeyType).append(SEPARATA);
            fields.append(request.KSNFlag);
        } else if ("A86".equals(trans)) {
            fields.append("").append(SEPARATA);
            fields.append(request.KeyType).append(SEPARATA);
            fields.append(request.KeySlot);
        }
        return fields.toString();
    }

    private static String getEdcTypeName(ManageRequest request) {
        if (request.EDCType >= 0 && request.EDCType < POSLinkCommon.tenderCodes.length) {
            return POSLinkCommon.tenderCodes[request.EDCType];
        } else {
            return "";
        }
    }

    private static ArrayList<String> splitRequestData(String trans, ManageRequest request) {
        try {
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<String> packets = new ArrayList<>();
        if ("A18".equals(trans)) {
            String filePath = (StringUtil.isEmpty(request.ImagePath)) ?
                    request.FilePath : request.ImagePath;
            File file = new File(filePath);
            // check file exist
            if (file.exists() == false)
                return null;
            // one packet per block of the file
            long total = file.length();
            long messageCount = total % blockSize == 0 ? total / blockSize : total / blockSize + 1;
            for (long i = 0; i < messageCount; i++) {
                String fields = trans + "," + filePath + ",";
                fields += request.FileType;
                packets.add(fields);
            }
        } else {
            packets.add(buildFieldsForTransType(trans, request));
        }
        return packets;
    }

    private static ArrayList<String> splitRequestDataWithSize(String trans, ManageRequest request) {
        try {
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<String> packets = new ArrayList<>();

        if ("A18".equals(trans)) {
            ArrayList<String> internalPackets = new ArrayList<String>();

            String filePath = (StringUtil.isEmpty(request.ImagePath)) ? request.FilePath : request.ImagePath;
            File file = new File(filePath);

            if (file.exists() == false)
                return null;

            long total = file.length();
            long messageCount = total % blockSize == 0 ? total / blockSize : total / blockSize + 1;
            for (long i = 0; i < messageCount; i++) {
                String fields = trans + "," + filePath + ",";
                fields += request.FileType + "," + blockSize;
                packets.add(fields);
            }
        } else {
            packets.add(buildFieldsForTransType(trans, request));
        }
        return packets;
    }

    public static String buildFileChunkFrame(int blockNo, final String fileName, final String fileType, String chunk64StringPart) {
        String fields = "";
        fields += "A18";
        fields += SEPARATA;
        fields += VersionID;
        fields += SEPARATA;
        fields += blockNo * blockSize;
        fields += SEPARATA;
        fields += fileName;
        fields += SEPARATA;
        fields += fileType;
        fields += SEPARATA;
        fields += chunk64StringPart;
        fields += ETX;
        char lrc = POSLinkCommon.lrc(fields);

        return STX + fields + lrc;
    }

    private static String replaceUsPlaceholder(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return value.replace(US_PLACEHOLDER, String.valueOf(US_SEPARATOR));
    }

    private static String buildExtDataFields(ManageRequest request) {
        StringBuilder extFields = new StringBuilder("");
        extFields.append(MultiMerchantFormatter.encodeFields(request.MultiMerchant));
        String cardTypeValue = StringUtil.isEmpty(request.AcceptedCardType) ?
                POSLinkCommon.readFromExt(request.ExtData, "CardTypeBitmap") : request.AcceptedCardType;
        if (!cardTypeValue.isEmpty() && !extFields.toString().contains("CARDTYPEBITMAP" + "=")) {
            extFields.append("CARDTYPEBITMAP").append("=").append(cardTypeValue).append(US_SEPARATOR);
        }
        String amountLineValue = StringUtil.isEmpty(request.AmountLine) ?
                POSLinkCommon.readFromExt(request.ExtData, "AmountLine") : request.AmountLine;
        if (!amountLineValue.isEmpty() && !extFields.toString().contains("AMOUNTLINE" + "=")) {
            extFields.append("AMOUNTLINE").append("=").append(amountLineValue).append(US_SEPARATOR);
        }
        String mmIdValue = POSLinkCommon.readFromExt(request.ExtData, "MM_ID");
        if (!mmIdValue.isEmpty() && !extFields.toString().contains("MM_ID" + "=")) {
            extFields.append("MM_ID").append("=").append(mmIdValue).append(US_SEPARATOR);
        }
        String mmNameValue = POSLinkCommon.readFromExt(request.ExtData, "MM_Name");
        if (!mmNameValue.isEmpty() && !extFields.toString().contains("MM_NAME" + "=")) {
            extFields.append("MM_NAME").append("=").append(mmNameValue).append(US_SEPARATOR);
        }
        if (!StringUtil.isEmpty(request.ReceiptPrint)) {
            extFields.append("RECEIPTPRINT").append("=").append(request.ReceiptPrint).append(US_SEPARATOR);
        }
        return ("".equals(extFields.toString()) ?
                extFields :
                new StringBuilder(trimTrailingSeparators(extFields.toString()))
        ).toString();
    }

    private static String buildVasFields(ManageRequest request) {
        StringBuilder vasFields = new StringBuilder("");
        if ("1".equals(request.VASProgram)) {
            ManageRequest.ApplePayVAS vasData = request.ApplePayVASData;
            if (vasData != null) {
                vasFields.append(vasData.MerchantID);
            }
            vasFields.append(US_SEPARATOR);
            if (vasData != null) {
                vasFields.append(vasData.UrlMode);
            }
            vasFields.append(US_SEPARATOR);
            if (vasData != null) {
                vasFields.append(vasData.Url);
            }
            return vasFields.toString();
        } else if ("2".equals(request.VASProgram)) {
            ManageRequest.GoogleSmartTap vasData = request.GoogleSmartTapData;
            if (vasData != null) {
                vasFields.append(vasData.GoogleSmartTapCap);
            }
            vasFields.append(US_SEPARATOR);
            if (vasData != null) {
                vasFields.append(vasData.CollectID);
            }
            vasFields.append(US_SEPARATOR);
            if (vasData != null) {
                vasFields.append(vasData.StoreLocalID);
            }
            vasFields.append(US_SEPARATOR);
            if (vasData != null) {
                vasFields.append(vasData.TerminalID);
            }
            vasFields.append(US_SEPARATOR);
            if (vasData != null) {
                vasFields.append(vasData.MerchantName);
            }
            vasFields.append(US_SEPARATOR);
            if (vasData != null) {
                vasFields.append(vasData.MerchantCategory);
            }
            vasFields.append(US_SEPARATOR);
            if (vasData != null) {
                vasFields.append(vasData.ServiceType);
            }
            vasFields.append(US_SEPARATOR);
            if (vasData != null) {
                vasFields.append(vasData.Security);
            }
            vasFields.append(US_SEPARATOR);
            if (vasData != null) {
                vasFields.append(vasData.EndTap);
            }
            vasFields.append(US_SEPARATOR);
            if (vasData != null) {
                vasFields.append(vasData.OseToPpse);
            }
            return vasFields.toString();
        } else {
            return vasFields.toString();
        }
    }

    private static String buildSmartTapPushFields(ManageRequest request) {
        //A74 Google SmartTap Push Service
        ManageRequest.GoogleSmartTapPushService smartTapPushService = request.GoogleSmartTapPushServiceData;
        StringBuilder smartTapPushFields = new StringBuilder("");
        if (smartTapPushService == null) {
            smartTapPushFields.append("");
            smartTapPushFields.append(US_SEPARATOR);
            smartTapPushFields.append(US_SEPARATOR);
            smartTapPushFields.append(US_SEPARATOR);
            smartTapPushFields.append(US_SEPARATOR);
            smartTapPushFields.append(US_SEPARATOR);
            smartTapPushFields.append(US_SEPARATOR);
        } else {
            smartTapPushFields.append(smartTapPushService.Security);
            smartTapPushFields.append(US_SEPARATOR);
            smartTapPushFields.append(smartTapPushService.GoogleSmartTapCap);
            smartTapPushFields.append(US_SEPARATOR);
            smartTapPushFields.append(smartTapPushService.CollectID);
            smartTapPushFields.append(US_SEPARATOR);
            smartTapPushFields.append(joinServiceUsages(smartTapPushService.ServiceUsages));
            smartTapPushFields.append(US_SEPARATOR);
            smartTapPushFields.append(joinServiceUpdates(smartTapPushService.ServiceUpdates));
            smartTapPushFields.append(US_SEPARATOR);
            smartTapPushFields.append(joinNewServices(smartTapPushService.NewServices));
            smartTapPushFields.append(US_SEPARATOR);
            smartTapPushFields.append(smartTapPushService.EndTap);
        }

        return smartTapPushFields.toString();
    }

    private static String joinServiceUsages(List<ManageRequest.GoogleSmartTapPushService.ServiceUsage> collection) {
        StringBuilder usageBuffer = new StringBuilder("");

        if (collection.size() < 1)
            return "";

        for (int i = 0; i < collection.size(); i++) {
            usageBuffer.append(formatServiceUsage(collection.get(i)));

            if (i != collection.size() - 1) {
                usageBuffer.append(GS);
            }
        }

        return usageBuffer.toString();
    }

    private static String formatServiceUsage(ManageRequest.GoogleSmartTapPushService.ServiceUsage serviceUsage) {
        StringBuilder usageBuffer = new StringBuilder("");
        usageBuffer.append(serviceUsage.UsageID);
        usageBuffer.append(RS);
        usageBuffer.append(serviceUsage.State);
        usageBuffer.append(RS);
        usageBuffer.append(serviceUsage.Title);
        usageBuffer.append(RS);
        usageBuffer.append(serviceUsage.Describe);
        return usageBuffer.toString();
    }

    private static String joinServiceUpdates(List<ManageRequest.GoogleSmartTapPushService.ServiceUpdate> serviceUpdates) {
        StringBuilder updatesBuffer = new StringBuilder("");
        if (serviceUpdates.size() < 1)
            return "";
        for (int i = 0; i < serviceUpdates.size(); i++) {
            updatesBuffer.append(formatServiceUpdate(serviceUpdates.get(i)));
            if (i != serviceUpdates.size() - 1) {
                updatesBuffer.append(GS);
            }
        }
        return updatesBuffer.toString();
    }

    private static String formatServiceUpdate(ManageRequest.GoogleSmartTapPushService.ServiceUpdate serviceUpdate) {
        StringBuilder usageBuffer = new StringBuilder("");
        usageBuffer.append(serviceUpdate.UpdateID);
        usageBuffer.append(RS);
        usageBuffer.append(serviceUpdate.UpdateOperation);
        usageBuffer.append(RS);
        usageBuffer.append(serviceUpdate.UpdatePayload);
        return usageBuffer.toString();
    }

    private static String joinNewServices(List<ManageRequest.GoogleSmartTapPushService.NewService> newServices) {
        StringBuilder serviceBuffer = new StringBuilder("");

        if (newServices.size() < 1)
            return "";
        for (int i = 0; i < newServices.size(); i++) {
            serviceBuffer.append(formatNewService(newServices.get(i)));
            if (i != newServices.size() - 1) {
                serviceBuffer.append(GS);
            }
        }
        return serviceBuffer.toString();
    }

    private static String formatNewService(ManageRequest.GoogleSmartTapPushService.NewService newService) {
        StringBuilder serviceBuffer = new StringBuilder("");
        serviceBuffer.append(newService.Type);
        serviceBuffer.append(RS);
        serviceBuffer.append(newService.Title);
        serviceBuffer.append(RS);
        serviceBuffer.append(newService.Uri);
        return serviceBuffer.toString();
    }

    private static String buildAmountFields(ManageRequest request) {
        StringBuilder amountFields = new StringBuilder("");
        amountFields.append(request.Amount).append(US_SEPARATOR);
        amountFields.append(request.TipAmt).append(US_SEPARATOR);
        amountFields.append(request.CashBackAmt).append(US_SEPARATOR);
        amountFields.append(request.SurchargeAmt).append(US_SEPARATOR);
        amountFields.append(request.TaxAmt).append(US_SEPARATOR);
        return trimTrailingSeparators(amountFields.toString());
    }

    private static String buildPromptFields(ManageRequest request) {
        StringBuilder promptFields = new StringBuilder("");
        promptFields.append(request.ExpiryDatePrompt).append(US_SEPARATOR);
        promptFields.append(request.CVVPrompt).append(US_SEPARATOR);
        promptFields.append(request.ZipCodePrompt).append(US_SEPARATOR);
        return promptFields.toString();
    }

    private static String buildKernelFields(ManageRequest request) {
        StringBuilder kernelFields = new StringBuilder("");
        kernelFields.append(request.EmvKernelConfigurationSelection).append(US_SEPARATOR);
        kernelFields.append(request.TransactionDate).append(US_SEPARATOR);
        kernelFields.append(request.TransactionTime).append(US_SEPARATOR);
        kernelFields.append(request.CurrencyCode).append(US_SEPARATOR);
        kernelFields.append(request.CurrencyExponent).append(US_SEPARATOR);
        kernelFields.append(request.MerchantCategoryCode).append(US_SEPARATOR);
        kernelFields.append(request.TransactionSequenceNumber);
        return kernelFields.toString();
    }

    private static String trimTrailingSeparators(String value) {
        int index = 0;
        while (index < value.length()) {
            if (value.charAt(value.length() - 1 - index) != US_SEPARATOR) {
                break;
            }
            index++;
        }
        return value.substring(0, value.length() - index);
    }
}
