package com.pax.poslink.aidl;

import com.google.gson.Gson;
import com.pax.poslink.BASE64Encoder;
import com.pax.poslink.Log;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.ProcessBase;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.StringUtil;
import com.pax.poslink.internal.json.GsonHolder;
import com.pax.poslink.internal.upload.UploadRequest;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ProcessAIDL extends ProcessBase {

    private volatile boolean aborted = false;
    private final IAIDLConnection connection;

    private volatile boolean running = false;
    // No core thread: the one worker ends once idle, so a cancelled, closed processor leaves no thread behind.
    private ExecutorService abortExecutor = new ThreadPoolExecutor(0, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread result = new Thread(r);
            result.setName("abortThread");
            result.setDaemon(true);
            return result;
        }
    });

    public ProcessAIDL(IAIDLConnection conn) {
        connection = conn;
    }

    @Override
    public ProcessTransResult process() throws Exception {
        String rawResponse;

        initTran();
        running = true;
        aborted = false;

        String connect_status = connection.connect(15000);
        
        clearResponses();
        InputStream is = null;
        File updateResouceFile = null;
        try {

            for (int i = 0; i < requestsList.size(); i++) {

                if (!connect_status.equals("SUCC")) {
                    transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    transResult.Msg = connect_status;
                    return transResult;
                }

                String request0 = requestsList.get(i);

                String[] args = request0.split(",");

                if ("A18".equals(args[0])) {
                    if (args.length < 3) {
                        transResult.Msg = "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    }

                    if (updateResouceFile == null) {
                        updateResouceFile = new File(args[1]);
                    }

                    if (is == null) {
                        is = new FileInputStream(updateResouceFile);
                    }

                    // "0" marks the last slice
                    String isInputEnd = i == (requestsList.size() - 1) ? "0" : "1";
                    request0 = buildPackedRequest(i, is, args, isInputEnd);

                    if (request0 == null) {
                        transResult.Msg = "PACK ERROR ";
                        LogStaticWrapper.getLog().v(transResult.Msg);
                        return transResult;
                    }
                }

                LogStaticWrapper.getLog().v(Log.convert2Hex(request0, 0));

                rawResponse = connection.doCommunication(request0);

                LogStaticWrapper.getLog().v(Log.convert2Hex(rawResponse, 1));

                if (IAIDLConnection.ERROR_MSGS.contains(rawResponse)) {
                    transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    transResult.Msg = rawResponse;
                    return transResult;
                }

                //msg field
                if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    response = rawResponse;
                } else {
                    // drop the leading 3 chars and the trailing char
                    response = rawResponse.substring(3, rawResponse.length() - 1);
                }

                addResponse(rawResponse);
                cancelFlag = 0;
            }

        } catch (Exception ex) {
            Log.exceptionLog(ex);

            transResult.Msg = "PACK ERROR ";
            LogStaticWrapper.getLog().v(transResult.Msg);
            return transResult;
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
        }

        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }

    private String buildPackedRequest(int i, InputStream is, String[] args, String isInputEnd) throws IOException {
        String request0;
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            String pos = String.valueOf(i * PJ_DATA_SIZE);
            String base64Body = readBase64Chunk(is, PJ_DATA_SIZE);

            request0 = packUpdateResourceJson(args[2],  pos, isInputEnd, base64Body);
        } else {
            String base64Body = readBase64Chunk(is, StringUtil.toInt(args[3]));
            request0 = packA18Message(i, base64Body, isInputEnd, args);
        }
        return request0;
    }

    private String readBase64Chunk(InputStream is, int dataSize) throws IOException {
        byte[] buff = new byte[dataSize];
        Arrays.fill(buff, 0, buff.length, (byte) 0);
        int read = is.read(buff, 0, dataSize);
        String base64Body = BASE64Encoder.encode(buff, 0 , read);
        return base64Body;
    }


    private String packA18Message(int i, String base64Body, String isInputEnd, String[] args) {
        int sl = StringUtil.toInt(args[3]);
        // command -> A18
        String ret = "" + "A18";
        // FS separator, 0x1C
        ret += "\u001c";
        // Version
        ret += "1.53";
        ret += "\u001c";
        // Offset
        ret += i * sl;
        ret += "\u001c";
        // Content
        ret += base64Body;
        ret += "\u001c";
        // InputEnd
        ret += isInputEnd;
        ret += "\u001c";
        // Resource ID
        ret += args[2];

        // ETX, 0x03
        ret += "\u0003";
        // LRC
        char lrc = POSLinkCommon.lrc(ret);
        // STX + message + ETX + LRC
        ret = "\u0002" + ret + lrc;
        return ret;
    }


    public static String packUpdateResourceJson(String resourceID, String sliceSize, String isInputEnd, String content) {
        String result = "";
        try {
            final Gson GSON = GsonHolder.getGson();
            UploadRequest media = new UploadRequest();
            media.setVersion("1.53");

            UploadRequest.Message msg = new UploadRequest.Message();
            msg.setCommand("UploadResourceFile");

            UploadRequest.Resource resource = new UploadRequest.Resource();
            resource.setContent(content);
            resource.setSliceSize(sliceSize);
            resource.setInputEnd(isInputEnd);
            resource.setResourceId(resourceID);

            msg.setResource(resource);
            List<UploadRequest.Message> msgList = new ArrayList<>();
            msgList.add(msg);

            media.setMessages(msgList);
            result = GSON.toJson(media);

        } catch (Exception e ) {
            Log.exceptionLog(e);
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        running = false;
        connection.disconnect();
    }

    @Override
    public void CancelTrans() {

        if (!running) {
            return;
        }

        abortExecutor.execute(new Runnable() {
            public void run() {

                boolean isSucc = ((PaxAIDLConnection)connection).cancelTrans();
                if (isSucc) {
                    StringBuffer cancelCommand = new StringBuffer();
                    packCancelCommand(cancelCommand);
                    LogStaticWrapper.getLog().v(Log.convert2Hex(cancelCommand.toString(), 0));
                }

            }
        });
    }
}
