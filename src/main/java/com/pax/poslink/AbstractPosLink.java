package com.pax.poslink;

import com.google.gson.Gson;
import com.pax.poslink.internal.Annotations;
import com.pax.poslink.internal.ChunkSource;
import com.pax.poslink.internal.ProtocolParser;
import com.pax.poslink.internal.ProtocolRequestPacker;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.json.GsonHolder;
import com.pax.poslink.proxy.POSListenerLauncher;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyFactory;
import com.pax.poslink.setting.POSLinkCommSettingListenerManager;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPosLink {

    public static final String TIMEOUT_SET_ERROR = "TIMEOUT SET ERROR";
    private static String commType = "";
    public PaymentRequest PaymentRequest = null;
    public ManageRequest ManageRequest = null;
    public BatchRequest BatchRequest = null;
    public ReportRequest ReportRequest = null;
    public CustomFormRequest CustomFormRequest = null;
    public MultipleCommandsRequest MultipleCommandsRequest = null;
    public PaymentResponse PaymentResponse = null;
    public ManageResponse ManageResponse = null;
    public BatchResponse BatchResponse = null;
    public ReportResponse ReportResponse = null;
    public CustomFormResponse CustomFormResponse = null;
    public MultipleCommandsResponse MultipleCommandsResponse = null;
    public String appDataFolder = "";

    protected static volatile boolean isProcessing = false;
    private ProcessBase processor = null;
    protected boolean isCancel = false;
    private MTimer timer;
    private int timeout = -1;
    private InetAddress serverAddress = null;
    protected ProcessType m_ProcessType = ProcessType.UNKNOWN;
    private ArrayList<String> requestList = new ArrayList<>();
    protected String m_sResponse = "";
    protected ProcessTransResult m_transResult = new ProcessTransResult();
    protected CommSetting commsetting = null;
    protected ProcessFactoryDefault processFactory;
    protected ProxyFactory proxyFactory;
    private Proxy proxy;

    private ChunkSource protocolInfo;

    AbstractPosLink() {
    }

    AbstractPosLink(ProcessFactoryDefault processFactory, ProxyFactory proxyFactory) {
        this.processFactory = processFactory;
        this.proxyFactory = proxyFactory;
    }

    public static String getCurrentCom() {
        return commType;
    }

    public boolean SetCommSetting(CommSetting commSetting) {
        commsetting = commSetting;
        POSLinkCommSettingListenerManager.handle(commSetting);
        return true;
    }

    public CommSetting GetCommSetting() {
        return commsetting;
    }

    private void resetState() {
        m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
        m_transResult.Msg = "POSLINK UNKNOWN ERROR";
        m_transResult.Response = "";
        m_transResult.Responses.clear();
        if (requestList != null) {
            requestList.clear();
        }
        m_sResponse = "";
        protocolInfo = null;
    }

    private void clearResponses() {
        PaymentResponse = null;
        ManageResponse = null;
        BatchResponse = null;
        ReportResponse = null;
        CustomFormResponse = null;
        MultipleCommandsResponse = null;
    }

    public void CancelTrans() {
        isCancel = true;
        if (processor != null) {
            processor.CancelTrans();
        }
    }

    public int GetReportedStatus() {
        if (processor != null) {
            return processor.GetReportedStatus();
        }
        return -1;
    }

    /**
     * Send request to POS and get response synchronously, this interface is blocked, it will return a result until it meets following states:
     * <p>
     * 1. Get a final response from POS!<p>
     * 2. This API is timeout!<p>
     * 3. Errors are encountered.<p>
     * <p>
     * The request package for POSLink is stored in a property of POSLink called "PaymentRequest", this property maybe one kind of:<p>
     * PaymentRequest/ManageRequest/BatchRequest/ReportRequest<p>
     * The response package for POSLink is stored at one of property of POSLink called "PaymentResponse", this property maybe one kind of:<p>
     *
     * @return Return a class object which represent the return msg of processTrans
     * this result contains the information about the error encountered and whether a trans is successfully transacted
     * and store all response msgs which are from the POS, it might be one of: PaymentResponse/ManageResponse/BatchResponse/ReportResponse......
     * @see PaymentRequest
     * @see ManageRequest
     * @see BatchRequest
     * @see ReportRequest
     * @see PaymentResponse
     * @see ManageResponse
     * @see BatchResponse
     * @see ReportResponse
     */
    public ProcessTransResult ProcessTrans() {
        LogStaticWrapper.getLog().v("ProcessTrans Start...");
        if(POSListenerLauncher.getInstance().isProxyProcessing()){
            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK PROXY ERROR: POS BUSYING, PLEASE WAIT";
            LogStaticWrapper.getLog().v(m_transResult.Msg);
            LogStaticWrapper.getLog().v("ProcessTrans End...");
            return m_transResult;
        }
        try {
            beforeProcessTrans();
            isProcessing = true;
            timer = new MTimer();
            resetState();
            clearResponses();
            placeholder();

            if (commsetting == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }
            // get timeout from commsetting
            String timeoutStr = commsetting.getTimeOut();
            try {
                timeout = Integer.parseInt(timeoutStr);
            } catch (NumberFormatException nfe) {
                Log.exceptionLog(nfe);
                timeout = -1;
            }
            LogStaticWrapper.getLog().v("SDK VERSION:V1.06.00_20210203; Timeout:" + timeout);

            commType = commsetting.getType();
            processor = processFactory.create(commType, commsetting);
            if (processor == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            if (!getProtocolType()) {
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            int packResult = packRequest();
            if (packResult < 0) {
                String errMsg = POSLinkCommon.errorMessages.get(packResult);
                m_transResult.Msg = String.format("%s: %s", "PACK ERROR ", errMsg);
                LogStaticWrapper.getLog().e("packTrans error : " + m_transResult.Msg);
                return m_transResult;
            }
            processor.setTransResult(m_transResult);
            processor.setRequestList(requestList);
            processor.initTimer(timer, timeout);
            if (isCancel) {
                processor.CancelTrans();
            }

            try {
                m_transResult = processor.process();
                m_transResult = processor.getTransResult();
                isCancel = false;
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.exceptionLog(ex);
                m_transResult.Msg = "PROCESS ERROR";
                LogStaticWrapper.getLog().v(m_transResult.Msg);
            }
            m_sResponse = processor.getResponse();
            if (m_sResponse.length() > 0) {
                if (null != protocolInfo && ProtocolType.PROTOCOL_TYPE_PJ == protocolInfo.protocolType) {
                    unpackJsonResponse();
                } else {
                    unpackTrans();
                }
            }

            commType = "";
            return m_transResult;
        } finally {
            isCancel = false;
            if (processor != null) {
                processor.purgeAndCancel(timer);
                try {
                    processor.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    Log.exceptionLog(ioe);
                }
            }
            isProcessing = false;
            LogStaticWrapper.getLog().d("AbstrackPosLink End:isProcessing=" + isProcessing);
            afterProcessTrans();
            LogStaticWrapper.getLog().v("ProcessTrans End...");
        }
    }

    /**
     * 该方法包含的内容
     * 1、验证指令
     * 2、连接设备
     * 3、获取协议类型
     * <p>
     * 如果获取协议类型失败 {@link #getProtocolType()}返回false,允许用户重试
     * 并将错误信息存放在{@link #m_transResult}中
     *
     * @return 是否连接设备、获取协议类型成功
     */
    public boolean getProtocolType() {
        //如果不含有或不是验证指令，则使用传统的连接发送数据方法
        if (processor == null || ManageRequest == null) return true;

        if (ManageRequest.TransType == 43
                || ManageRequest.TransType == 9) {

            ArrayList<String> msgList = new ArrayList<>();
            ProtocolRequestPacker.pack(msgList);

            processor.setTransResult(m_transResult);
            processor.setRequestList(msgList);
            processor.initTimer(timer, timeout);

            try {
                ProcessTransResult tempResult = processor.process();
                String tempResp = processor.getResponse();
                if (tempResult.Code != ProcessTransResult.ProcessTransResultCode.OK || tempResp.length() <= 0) {
                    protocolInfo = null;
                    m_transResult.Msg = tempResult.Msg;
                    m_transResult.Code = tempResult.Code;
                    return false;
                }
                protocolInfo = ProtocolParser.parse(tempResp);
                //关闭连接
                try {
                    processor.close();
                } catch (IOException ioe) {
                    // a close failure is only logged
                    Log.exceptionLog(ioe);
                }
                processor = processFactory.create(commsetting.getType(), commsetting, protocolInfo.protocolType);

                //关键点、重置processor的一些信息
                processor.setProtocolType(protocolInfo);
                // last package receive timeout comes from ManageRequest.TimeOut
                processor.setLastPackageRecvTimeout(ManageRequest.TimeOut);
            } catch (Exception e) {
                Log.exceptionLog(e);
                m_transResult.Msg = "PROCESS ERROR";
                return false;
            }
        }
        return true;
    }

    /**
     * This interface is used for proxy mode. Send a packed request message to POS and get a response message from POS.<p>
     * the request message should start with the serial number, for example:000\u001cA00\u001c.......<p>
     * the serial number will be used in bridge request.
     *
     * @return Return a class object which represent the return msg of processTrans
     * this result contains the information about the error encountered and whether a trans is successfully transacted
     * and store Json format response msgs which are from the POS, it might be one of: PaymentResponse/ManageResponse/BatchResponse/ReportResponse......
     */
    public ProcessTransResult ProcessTrans(String request) {
        List<String> lstrequest = new ArrayList<String>();
        lstrequest.add(request);
        return ProcessTrans(lstrequest);

    }

    /**
     * This interface is used for proxy mode. Send packed request messages to POS and get final response message from POS.<p>
     * the request message should start with the serial number, for example:000\u001cA00\u001c.......<p>
     * the serial number will be used in bridge request.<p>
     * @see ProcessTrans(String request)
     *
     * @return Return a class object which represent the return msg of processTrans
     * this result contains the information about the error encountered and whether a trans is successfully transacted
     * and store Json format response msgs which are from the POS, it might be one of: PaymentResponse/ManageResponse/BatchResponse/ReportResponse......
     *
     * For example:
     * <p>
     * sampleContent = <BR>
     * "{" +<BR>
    "\"CardNum\": \"8969350104193894\"," +<BR>
    "\"TransactionType\": \"0\"," +<BR>
    "\"EntryMode\": \"0\"," +<BR>
    "\"Amount\": \"000000000000\"," +<BR>
    "\"Currency\": \"986\"," +<BR>
    "\"DCCCurrency\": \"000\"," +<BR>
    "\"ExchangeRate\": \"000000000000\"," +<BR>
    "\"ECRRefNum\": \"\"," +<BR>
    "\"ECRTransID\": \"\"," +<BR>
    "\"ExtData\": \"\"" +<BR>
     "}",<BR>
     * <BR>
     * ArrayList<String> requestList = new ArrayList();<BR>
     * for (int i = 0; i < sampleContent.getBytes().length; i += 256) {<BR>
     * int copyLength = Math.min(256, (i + 256 < sampleContent.getBytes().length) ? 256 : sampleContent.getBytes().length - i);<BR>
     * byte[] dst = new byte[copyLength];<BR>
     * System.arraycopy(sampleContent.getBytes(), i, dst, 0, copyLength);<BR>
     * requestList.add(String.format("%03d%c%s",<BR>
     * i / 256, (char) 28, new String(dst, "UTF-8")));<BR>
     * }<BR>
     * ProcessTransResult commStatus = m_connection.ProcessTrans(requestList);<BR>
     * </p>
     */
    public ProcessTransResult ProcessTrans(List<String> requestlist) {
        LogStaticWrapper.getLog().v("ProcessTrans Start...");
        if(POSListenerLauncher.getInstance().isProxyProcessing()){
            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = "POSLINK PROXY ERROR: POS BUSYING, PLEASE WAIT";
            LogStaticWrapper.getLog().v(m_transResult.Msg);
            LogStaticWrapper.getLog().v("ProcessTrans End...");
            return m_transResult;
        }
        try {
            beforeProcessTrans();
            isProcessing = true;
            timer = new MTimer();
            resetState();
            clearResponses();
            placeholder();

            if (commsetting == null) {
                m_transResult.Msg = "NO COMM SETTING";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }

            // get timeout from commsetting
            String timeoutStr = commsetting.getTimeOut();
            try {
                timeout = Integer.parseInt(timeoutStr);
            } catch (NumberFormatException nfe) {
                Log.exceptionLog(nfe);
                timeout = -1;
            }
            LogStaticWrapper.getLog().v("SDK VERSION:V1.06.00_20210203; Timeout:" + timeout);

            commType = commsetting.getType();

            requestList.addAll(requestlist);

            processor = processFactory.create(commType, commsetting);
            if (processor == null) {
                m_transResult.Msg = "POSLINK COMMSETTING ERROR: COMM TYPE INVALID";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return m_transResult;
            }
            processor.setTransResult(m_transResult);
            processor.setRequestList(requestList);
            processor.initTimer(timer, timeout);
            if (processor instanceof ProcessWithCable) {
                proxy = proxyFactory.create(commsetting);
                ((ProcessWithCable) processor).setProxy(proxy);
            }
            if (isCancel) {
                processor.CancelTrans();
            }
            try {
                m_transResult = processor.process();
                m_transResult = processor.getTransResult();
                isCancel = false;
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.exceptionLog(ex);
                m_transResult.Msg = "PROCESS ERROR";
                LogStaticWrapper.getLog().v(m_transResult.Msg);
            }
            if (processor.getResponses().size() >= 1) {
                m_sResponse = processor.getResponses().get(0);
            }
            if (m_sResponse.length() > 0) {
                m_transResult.Response = m_sResponse;//获取第一条返回结果
                m_transResult.Responses = processor.getResponses();//获取全部返回报文
                if ("SUCC".equals(m_transResult.Msg)) {
                    m_transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
                }
            }

            commType = "";
            return m_transResult;
        } finally {
            isCancel = false;
            if (processor != null) {
                processor.purgeAndCancel(timer);
                try {
                    processor.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    Log.exceptionLog(ioe);
                }
            }
            isProcessing = false;
            LogStaticWrapper.getLog().d("AbstrackPosLink End:isProcessing=" + isProcessing);
            afterProcessTrans();
            LogStaticWrapper.getLog().v("ProcessTrans End...");
        }
    }

    public static boolean isProcessing() {
        return isProcessing;
    }

    private int packRequest() {
        String errMsg;
        int packResult = 0;
        if (PaymentRequest != null) {
            ArrayList<String> list = new ArrayList<>();
            packResult = PaymentPacker.packRequest(PaymentRequest, list);
            requestList = list;
            m_ProcessType = ProcessType.PAYMENT;

            if (packResult < 0) {
                errMsg = POSLinkCommon.errorMessages.get(packResult);
                LogStaticWrapper.getLog().e("Pack PaymentRequest error =" + errMsg);
            }
        } else if (ManageRequest != null) {
            ArrayList<String> list = new ArrayList<>();
            if (null != protocolInfo && ProtocolType.PROTOCOL_TYPE_PJ == protocolInfo.protocolType) {
                packResult = RequestPacker2.packRequestChunked(ManageRequest, list, protocolInfo);
            } else {
                packResult = RequestPacker2.packRequest(ManageRequest, list);
            }

            if(packResult == -996){
                m_transResult.Msg = "READ ERROR";
            }
            requestList = list;
            m_ProcessType = ProcessType.MANAGE;
            if (packResult < 0) {
                errMsg = POSLinkCommon.errorMessages.get(packResult);
                LogStaticWrapper.getLog().e("Pack ManageRequest error =" + errMsg);
            }
        } else if (BatchRequest != null) {
            ArrayList<String> list = new ArrayList<>();
            packResult = BatchPacker.packRequest(BatchRequest, list);
            requestList = list;
            m_ProcessType = ProcessType.BATCH;
            if (packResult < 0) {
                errMsg = POSLinkCommon.errorMessages.get(packResult);
                LogStaticWrapper.getLog().e("Pack BatchRequest error =" + errMsg);
            }
        } else if (ReportRequest != null) {
            ArrayList<String> list = new ArrayList<>();
            packResult = ReportPacker.packReport(ReportRequest, list);
            requestList = list;
            m_ProcessType = ProcessType.REPORT;
            if (packResult < 0) {
                errMsg = POSLinkCommon.errorMessages.get(packResult);
                LogStaticWrapper.getLog().e("Pack ReportRequest error =" + errMsg);
            }
        } else if (CustomFormRequest != null) {
            ArrayList<String> list = new ArrayList<>();
            packResult = CustomFormPacker.encode(CustomFormRequest, list);
            requestList = list;
            m_ProcessType = ProcessType.CUSTOMIZE_FORM;
            if (packResult < 0) {
                errMsg = POSLinkCommon.errorMessages.get(packResult);
                LogStaticWrapper.getLog().e("Pack customizeFormRequest error =" + errMsg);
            }
        } else if (MultipleCommandsRequest != null) {
            ArrayList<String> list = new ArrayList<>();
            packResult = MultipleCommandsPacker.packMultipleCommands(MultipleCommandsRequest, list);
            requestList = list;
            m_ProcessType = ProcessType.MULTIPLE;
            if (packResult < 0) {
                errMsg = POSLinkCommon.errorMessages.get(packResult);
                LogStaticWrapper.getLog().e("Pack customizeFormRequest error =" + errMsg);
            }
        } else {
            m_ProcessType = ProcessType.UNKNOWN;
            m_transResult.Msg = "REQUESTNOTSET ERROR";
            packResult = -1002;
            LogStaticWrapper.getLog().e(m_transResult.Msg);
        }

        return packResult;
    }

    /**
     * unpack response sent from POS return by POSLink
     */
    protected void unpackTrans() {
        String[] data;
        String commandCode;
        int resultCommand = 0;
        int result;

        if (m_sResponse.length() < 3) {
            m_transResult.Msg = "UNPACK DATA LEN <3";
            LogStaticWrapper.getLog().e(m_transResult.Msg);
            return;
        }

        String recvMessageResultCode = m_sResponse.substring(0, 3);
        if (!filterResponse(recvMessageResultCode)) return;

        if (m_sResponse.contains("\u0003")) {
            int endIdx = m_sResponse.lastIndexOf("\u0003");
            data = m_sResponse.substring(0, endIdx).split("\u001c");
        } else {
            data = m_sResponse.split("\u001c");
        }

        commandCode = data[0];
        if (commandCode.length() < 3) {
            if (m_ProcessType != ProcessType.MULTIPLE) {
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return;
            } else {
                resultCommand = 0;
            }
        } else {
            String code = commandCode.substring(1, 3);
            try {
                resultCommand = Integer.parseInt(code);

            } catch (NumberFormatException nfe) {
                Log.exceptionLog(nfe);
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return;
            }
        }

        if (m_ProcessType == ProcessType.PAYMENT) {
            PaymentUnpacker resObjTrans = new PaymentUnpacker();
            if (PaymentRequest == null) {
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "INVALID REQUEST";
                LogStaticWrapper.getLog().e(m_transResult.Msg);
                return;
            }

            PaymentResponse = new PaymentResponse();
            result = resObjTrans.unpack(resultCommand, data, PaymentResponse, PaymentRequest.TenderType);
            if (result < 0) {
                PaymentResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e("unpack PaymentResponse Error =" + result);
                return;
            }
            //Add Log for each request(Payment)
            try {
                String cardType = null;
                String transType = null;
                if (PaymentRequest.TransType >= 0 && PaymentRequest.TransType < POSLinkCommon.paymentTransTypes.length) {
                    transType = POSLinkCommon.paymentTransTypes[PaymentRequest.TransType];
                } else {
                    transType = "TransType(NULL)";
                }
                if (PaymentRequest.TenderType >= 0 && PaymentRequest.TenderType < POSLinkCommon.tenderTypeNames.length) {
                    cardType = POSLinkCommon.tenderTypeNames[PaymentRequest.TenderType];
                } else {
                    cardType = "TenderType(NULL)";
                }
                if (PaymentResponse.ResultCode.compareTo("000000") == 0) {
                    LogStaticWrapper.getLog().v("Payment_" + cardType + "_" + transType + " Success!");
                } else {
                    LogStaticWrapper.getLog().e("Payment_" + cardType + "_" + transType + " Fail!,ResultTxt =" + PaymentResponse.ResultTxt);
                }
            } catch (Exception ex) {
                Log.exceptionLog(ex);
            }
        } else if (m_ProcessType == ProcessType.MANAGE) {
            ManageUnpacker resObjSetting = new ManageUnpacker();
            ManageResponse = new ManageResponse();
            result = resObjSetting.parse(resultCommand, data, ManageResponse, appDataFolder, ManageRequest.SigSavePath);
            if (result < 0) {
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                ManageResponse = null;
                LogStaticWrapper.getLog().e("unpack ManageResponse Error =" + result);
                return;
            }
            //Add Log for each request(Manage)
            try {
                String action = null;
                String edcType = null;
                if (ManageRequest.TransType >= 1 && ManageRequest.TransType <= POSLinkCommon.manageTransTypes.length) {
                    action = POSLinkCommon.manageTransTypes[ManageRequest.TransType - 1];
                } else {
                    action = "TransType(NULL)";
                }
                if (ManageRequest.EDCType >= 0 && ManageRequest.EDCType < POSLinkCommon.edcTypes.length) {
                    edcType = POSLinkCommon.edcTypes[ManageRequest.EDCType];
                } else {
                    edcType = "EDCType(NULL)";
                }
                if (ManageResponse.ResultCode.compareTo("000000") == 0) {
                    LogStaticWrapper.getLog().v("Manage_" + action + "_" + edcType + " Success!");
                } else {
                    LogStaticWrapper.getLog().e("Manage_" + action + "_" + edcType + " Fail!,ResultTxt =" + ManageResponse.ResultTxt);
                }
            } catch (Exception ex) {
                Log.exceptionLog(ex);
            }

        } else if (m_ProcessType == ProcessType.BATCH) {
            BatchUnpacker resObjMangr = new BatchUnpacker();
            BatchResponse = new BatchResponse();
            result = resObjMangr.parse(resultCommand, data, BatchResponse);
            if (result < 0) {
                BatchResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e("unpack BatchResponse Error =" + result);
                return;
            }
            //Add Log for each request(Batch)
            try {
                String action = null;
                String cardType = null;
                if (BatchRequest.TransType >= 1 && BatchRequest.TransType <= POSLinkCommon.batchTransTypes.length) {
                    action = POSLinkCommon.batchTransTypes[BatchRequest.TransType - 1];
                } else {
                    action = "TransType(NULL)";
                }
                if (BatchRequest.EDCType >= 0 && BatchRequest.EDCType < POSLinkCommon.tenderTypeNames.length) {
                    cardType = POSLinkCommon.tenderTypeNames[BatchRequest.EDCType];
                } else {
                    cardType = "EDCType(NULL)";
                }
                if (BatchResponse.ResultCode.compareTo("000000") == 0) {
                    LogStaticWrapper.getLog().v("Batch_" + action + "_" + cardType + " Success!");
                } else {
                    LogStaticWrapper.getLog().e("Batch_" + action + "_" + cardType + " Fail!,ResultTxt =" + BatchResponse.ResultTxt);
                }
            } catch (Exception ex) {
                Log.exceptionLog(ex);
            }

        } else if (m_ProcessType == ProcessType.REPORT) {
            ReportUnpacker resObjRep = new ReportUnpacker();
            if (ReportRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                ReportResponse = null;
                LogStaticWrapper.getLog().e("Invalid ptr of REPORT REQUEST");
                return;
            }

            ReportResponse = new ReportResponse();
            result = resObjRep.unpackReport(resultCommand, data, ReportResponse, ReportRequest.EDCType);
            if (result < 0) {
                ReportResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().e("unpack ReportResponse Error =" + result);
                return;
            }
            //Add Log for each request(Report)
            try {
                String reportType = null;
                String cardType = null;
                String cardName = null;
                String paymentType = null;
                if (ReportRequest.TransType >= 1 && ReportRequest.TransType <= POSLinkCommon.reportTransTypes.length) {
                    reportType = POSLinkCommon.reportTransTypes[ReportRequest.TransType - 1];
                } else {
                    reportType = "TransType(NULL)";
                }
                if (ReportRequest.EDCType >= 0 && ReportRequest.EDCType < POSLinkCommon.edcTypes.length) {
                    cardType = POSLinkCommon.edcTypes[ReportRequest.EDCType];
                } else {
                    cardType = "EDCType(NULL)";
                }
                if (ReportRequest.CardType >= 1 && ReportRequest.CardType <= POSLinkCommon.cardTypeNames.length) {
                    cardName = POSLinkCommon.cardTypeNames[ReportRequest.CardType - 1];
                } else {
                    cardName = "CardType(NULL)";
                }
                if (ReportRequest.PaymentType >= 0 && ReportRequest.PaymentType < POSLinkCommon.paymentTransTypes.length) {
                    paymentType = POSLinkCommon.paymentTransTypes[ReportRequest.PaymentType];
                } else {
                    paymentType = "PaymentType(NULL)";
                }
                if (ReportResponse.ResultCode.compareTo("000000") == 0) {
                    LogStaticWrapper.getLog().v("Report_" + reportType + "_" + cardType + "_" + cardName + "_" + paymentType + " Success!");
                } else {
                    LogStaticWrapper.getLog().e("Report_" + reportType + "_" + cardType + "_" + cardName + "_" + paymentType + " Fail!,ResultTxt =" + ReportResponse.ResultTxt);
                }
            } catch (Exception ex) {
                Log.exceptionLog(ex);
            }

        } else if (m_ProcessType == ProcessType.CUSTOMIZE_FORM) {
            CustomFormUnpacker resObjCF = new CustomFormUnpacker();
            if (CustomFormRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                ReportResponse = null;
                LogStaticWrapper.getLog().v("Invalid CustomFormRequest");
                return;
            }

            CustomFormResponse = new CustomFormResponse();
            result = resObjCF.parse(commandCode, data, CustomFormResponse);
            if (result < 0) {
                CustomFormResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().v("unpack CustomFormManage Error =" + result);
                return;
            }

            if ("000000".equals(CustomFormResponse.ResultCode)) {
                LogStaticWrapper.getLog().v("CustomFormManage Success");
            } else {
                LogStaticWrapper.getLog().v("CustomFormManage Fail, ResultTxt=" + CustomFormResponse.ResultTxt);
            }

        } else if (m_ProcessType == ProcessType.MULTIPLE) {
            MultipleCommandsUnpacker resObjMC = new MultipleCommandsUnpacker();
            if (MultipleCommandsRequest == null) {
                m_transResult.Msg = "INVALID REQUEST";
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                ReportResponse = null;
                LogStaticWrapper.getLog().v("Invalid MultipleCommandsRequest");
                return;
            }

            MultipleCommandsResponse = new MultipleCommandsResponse();
            result = resObjMC.parseResponses(data, MultipleCommandsResponse, MultipleCommandsRequest, appDataFolder);
            if (result < 0) {
                MultipleCommandsResponse = null;
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_transResult.Msg = "POSLINK UNPACK ERROR";
                LogStaticWrapper.getLog().v("unpack MultipleCommands Error =" + result);
                return;
            }

            if ("000000".equals(MultipleCommandsResponse.ResultCode)) {
                LogStaticWrapper.getLog().v("MultipleCommands Success");
            } else {
                LogStaticWrapper.getLog().v("MultipleCommands Fail, ResultCode=" + MultipleCommandsResponse.ResultCode);
            }

        } else {
            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = "INVALID PROCESS TYPE";
            LogStaticWrapper.getLog().e(m_transResult.Msg);

            return;
        }

        m_transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        m_transResult.Msg = "SUCC";
    }

    private void unpackJsonResponse() {
        if (m_sResponse.length() == 0) {
            m_transResult.Msg = "POSLINK UNPACK ERROR";
            LogStaticWrapper.getLog().e(m_transResult.Msg);
            return;
        }
        String jsonStr = m_sResponse;
        try {
            Gson gson = GsonHolder.getGson();
            Annotations.JsonResponse jsonResponse = gson.fromJson(jsonStr, Annotations.JsonResponse.class);
            for (Annotations.JsonResponse.ResourceItem resourceItem : jsonResponse.getItems()) {
                Annotations.JsonResponse.ResultInfo resultInfo = resourceItem.getResult();
                String action = resourceItem.getCommand();
                if (!"UploadResourceFile".equals(action)) {
                    m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    m_transResult.Msg = "POSLINK UNPACK ERROR";
                    LogStaticWrapper.getLog().e(m_transResult.Msg);
                    return;
                }
                String rsCode = resultInfo.getResultCode();
                String rsTxt = resultInfo.getResultTxt();
                ManageResponse = new ManageResponse();
                ManageResponse.ResultCode = rsCode;
                ManageResponse.ResultTxt = rsTxt;
                if (ManageResponse.ResultCode.compareTo("000000") == 0) {
                    LogStaticWrapper.getLog().v("Manage_" + action + "_" + "EDCType(NULL)" + " Success!");
                } else {
                    LogStaticWrapper.getLog().e("Manage_" + action + "_" + "EDCType(NULL)" + " Fail!,ResultTxt =" + ManageResponse.ResultTxt);
                }
                m_transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
                m_transResult.Msg = rsTxt;
            }
        } catch (Exception ex) {
            Log.exceptionLog(ex);
            m_transResult.Msg = "POSLINK UNPACK ERROR";
            LogStaticWrapper.getLog().e(m_transResult.Msg);

        }
    }

    protected boolean filterResponse(String recvMessageResultCode) {
        if (recvMessageResultCode.equals("P00")) {
            proxy = proxyFactory.create(commsetting);
            if (proxy != null) {
                m_sResponse = proxy.proxyProcess(m_sResponse);
                if (m_sResponse.equals("HOST_CONNECT_ERROR") || m_sResponse.equals("POS_CONNECT_ERROR")) {
                    m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    m_transResult.Msg = "POSLINK PROXY ERROR: PROXY " + m_sResponse;
                    return false;
                }

                m_sResponse = m_sResponse.substring(2, m_sResponse.length() - 2);
            }
        }
        return true;
    }

    public String getServerIP(String urlName) {        //字符型的地址
        try {
            serverAddress = InetAddress.getByName(urlName);        //获得主机的IP地址
        } catch (UnknownHostException e) {
            Log.exceptionLog(e);
            return null;
        }
        return serverAddress.getHostAddress();  //输出主机的ip地址
    }

    /**
     * abstract process before processor.process
     */
    protected abstract void beforeProcessTrans();

    /**
     * abstract process after processor.process
     */
    protected abstract void afterProcessTrans();

    enum ProcessType {
        UNKNOWN,
        PAYMENT,
        MANAGE,
        REPORT,
        BATCH,
        CUSTOMIZE_FORM,
        MULTIPLE
    }

    public static String getVersion() {
        return "V1.06.00";
    }

    private void placeholder(){}
}
