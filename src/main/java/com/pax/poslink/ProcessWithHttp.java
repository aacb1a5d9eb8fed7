package com.pax.poslink;

import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.StringUtil;
import com.pax.poslink.network.IConnection;
import com.pax.poslink.network.IOkHttpConnection;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import okhttp3.Response;

/**
 * 1. 建立连接
 * 2. 发送请求可能是分包发送，每包数据，最大为:PJ_DATA_SIZE
 * 3. 开始接收数据
 */
class ProcessWithHttp extends ProcessBase {
    protected ProcessWithHttp() {
    }

    private IConnection connection;
    private IOkHttpConnection okHttpConnection;

    public ProcessWithHttp(IConnection conn) {
        this.connection = conn;
    }

    public ProcessWithHttp(IOkHttpConnection conn) {
        this.okHttpConnection = conn;
    }

    /**
     * pack data,send it to terminal and waitting for response.
     */
    @Override
    public ProcessTransResult process() throws Exception {
        this.initTran();

        // 1.init connection for pj protocol, open link
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ && okHttpConnection != null) {
            int initResp = okHttpConnection.initClient(this.timeOut);
            if (initResp < 0) {
                transResult.Msg = "CONNECT ERROR";
                LogStaticWrapper.getLog().e(transResult.Msg);
                return transResult;
            }
        }
        // 2.send request to terminal that packed by each transaction.
        InputStream in = null;
        try {
            File uploadFile = null;
            for (int i = 0; i < this.requestsList.size(); i++) {
                hasReportedStatus = false;
                response = "";
                setTimerTick(0);
                String requestData = this.requestsList.get(i);
                String[] instructions = requestData.split(",");
                // check upload resource
                if ("A18".equals(instructions[0])) {
                    if (instructions.length < 3) {
                        transResult.Msg = "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    }
                    if (uploadFile == null) {
                        uploadFile = new File(instructions[1]);
                    }
                    if (in == null) {
                        in = new FileInputStream(uploadFile);
                    }
                    String uploadContinueTag = (i == this.requestsList.size() - 1 ? "0" : "1") + "";
                    requestData = this.packFileChunk(i, in, instructions, uploadContinueTag);
                    if (requestData == null) {
                        transResult.Msg = "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    }
                }
                // 3.processing terminal connect and send data.
                if ((protocolType == ProtocolType.PROTOCOL_TYPE_PJ && okHttpConnection != null)) {
                    Response response;
                    if (i == this.requestsList.size() - 1) {
                        // 发送最后一包数据。
                        response = okHttpConnection.postSync(requestData, lastPackageTimeOut);
                    } else {
                        response = okHttpConnection.postSync(requestData);
                    }

                    if (response == null) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }

                    if (response.code() != 200) {// http state 200,succ
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR:" + response.code();
                        response.close();
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }

                    final String body = response.body().string();
                    LogStaticWrapper.getLog().v(Log.convert2Hex(body, 1));
                    this.response = body;
                } else {
                    int connect = this.connection.connect();
                    if (connect < 0) {
                        if (connect == -1) {
                            transResult.Msg = "CONNECT ERROR";
                        } else if (connect == -3) {
                            transResult.Msg = "POSLINK COMMSETTING ERROR: DEST IP INVALID";
                        } else {
                            transResult.Msg = "CONNECT ERROR";
                        }
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }

                    if (this.isTimeout()) {
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }

                    // 4.send data
                    int sendRes = this.sendRequest(requestData, this.timeOut);
                    if (sendRes < 0) {
                        LogStaticWrapper.getLog().e(transResult.Msg + sendRes);
                        return transResult;
                    }

                    if (this.isTimeout()) {
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }

                    // 5.waitting for response and parse per packet to response list
                    boolean isLastPackage = i == this.requestsList.size() - 1;
                    int recvRes = this.receiveResponse(this.timeOut, isLastPackage);
                    if (recvRes < 0) {
                        if (recvRes == -2) {
                            transResult.Msg = "SESSION END";
                        } else if (recvRes == -3) {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        } else if (recvRes == -4) {
                            transResult.Msg = "SOCKET RECV EOT ERROR";
                        } else if (recvRes == -1) {
                            transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
                        } else {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        }
                        LogStaticWrapper.getLog().e(transResult.Msg + recvRes);
                        return transResult;
                    }

                    if (response.length() < 15) {
                        if (!("TIME OUT".equals(transResult.Code.toString()))) {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        }
                        LogStaticWrapper.getLog().e(transResult.Msg);
                        return transResult;
                    }

                    this.connection.close();

                    Thread.sleep(50);
                }

                cancelFlag = 0;

            }
        } catch (Exception e) {
            Log.exceptionLog(e);
            transResult.Msg = "PACK ERROR ";
            LogStaticWrapper.getLog().v(transResult.Msg);
            return transResult;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
        }
        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }

    private String packFileChunk(int i, InputStream in, String[] instructions, String keepGoingStatus) throws IOException {
        String requestData;
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {// http & PJ
            String offset = String.valueOf(i * PJ_DATA_SIZE);
            String content = RequestPacker2.readBase64Chunk(in, PJ_DATA_SIZE);
            requestData = RequestPacker2.buildUploadResourceJson(instructions[2], offset, keepGoingStatus, content);
        } else {// http & other
            int len = StringUtil.parseIntOrZero(instructions[3]);
            String content = RequestPacker2.readBase64Chunk(in, len);
            requestData = RequestPacker2.buildFileChunkFrame(i, content, keepGoingStatus, instructions[2]);
        }
        return requestData;
    }

    @Override
    public void close() throws IOException {
        if (connection != null) {
            connection.close();
        }
    }

    private int sendRequest(String requestData, int timeOut) throws IOException {
        if (this.isTimeout()) {
            LogStaticWrapper.getLog().e(transResult.Msg);
            return -1;
        }
        connection.send(requestData);
        return 0;
    }

    private int receiveResponse(int timeOut, boolean isLastPackage) throws IOException {
        int byteNum = 0;

        byte[] b = new byte[1024];

        StringBuilder httpHeadData = new StringBuilder();
        for (int count = 0; count < 6; count++) {
            this.getTimerTick();
            //wait data more than timeout or until ready
            while (true) {
                if (this.checkTimeout(isLastPackage)) {
                    LogStaticWrapper.getLog().e(transResult.Msg);
                    return -1;
                }

                if (1 == cancelFlag) {// check data and send cancel trans request if needed
                    StringBuffer cancelTran = new StringBuffer();
                    this.packCancelCommand(cancelTran);
                    connection.send(cancelTran.toString());
                    cancelFlag = 2;
                }

                try {
                    if (connection.ready()) {
                        break;
                    } else {
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }

            }

            try {
                do {
                    if (this.checkTimeout(isLastPackage)) {
                        throw new SocketTimeoutException();
                    }
                    byteNum = connection.receive(b, 0, b.length);

                    if (byteNum > 0) {
                        httpHeadData.append(new String(b, 0, byteNum, "iso-8859-1"));
                    }

                    Thread.sleep(40);// wait for next data
                } while (connection.ready() || !isCompleteResponse(httpHeadData));

            } catch (Exception e) {
                Log.exceptionLog(e);
            }
            LogStaticWrapper.getLog().v(Log.convert2Hex(httpHeadData.toString(), 1));
            if (httpHeadData.length() <= 0) {
                transResult.Msg = "BAD REQEUST";
                LogStaticWrapper.getLog().e(transResult.Msg);
                return -3;
            }
            int i1 = httpHeadData.indexOf(" ");
            if (i1 <= 0) {
                transResult.Msg = "BAD REQEUST";
                LogStaticWrapper.getLog().e(transResult.Msg);
                return -3;
            }
            String status = httpHeadData.substring(i1 + 1, i1 + 4);

            if (!status.equals("200")) {
                transResult.Msg = "POSLINK TRANSACTION ERROR: EXCEPTIONAL HTTP STATUS CODE";
                LogStaticWrapper.getLog().e(transResult.Msg);
                return -3;
            }

            //remove header
            int i = httpHeadData.lastIndexOf("\r\n\r\n");
            httpHeadData = new StringBuilder(httpHeadData.substring(i + 4));
            String processedData = httpHeadData.substring(3, httpHeadData.length() - 2);

            String[] split = processedData.split("\u001c");
            if ("A35".equals(split[0])) {
                // status report: keep waiting for the actual response
                reportedStatus = Integer.parseInt(split[4]);
                hasReportedStatus = true;
                this.response = "";
                httpHeadData.setLength(0);
            } else {
                this.response = processedData;
                addResponse(httpHeadData.toString());
                return 0;
            }
        }
        return -3;
    }

    private boolean checkTimeout(boolean isLastPackage) {
        if (isLastPackage) {
            return isTimeoutForLastPackage();
        }
        return isTimeout();
    }

    /**
     * http协议，判断数据是否接收完整
     */
    private static boolean isCompleteResponse(StringBuilder httpHeadData) {
        try {
            String s = httpHeadData.substring(httpHeadData.indexOf("\r\n\r\n"));
            s = s.substring(0, s.length() - 1);
            return s.contains("\u0002") && s.lastIndexOf("\u0003") == s.length()-1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
