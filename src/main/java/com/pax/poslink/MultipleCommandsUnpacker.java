package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.log.LogUtil;
import com.pax.poslink.ssl.Base64;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MultipleCommandsUnpacker {
    /**
     * Parse response
     */
    public int parseResponses(String[] splits, MultipleCommandsResponse response, MultipleCommandsRequest request, String deviceId) {
        List<BaseResponse> responses = new ArrayList<>();
        response.responses = responses;
        response.ResultCode = splits[2];
        response.ResultTxt = splits[3];

        int responseCount = 1;
        //Response Body
        int requestCount = 0;
        for (int i = 4; i < splits.length; i++) {
            String netPacketData = splits[i];
            String strData = Base64.decodeToString(netPacketData, 0);
            String[] recvHeadParts;
            if (strData.contains("\u0003")) {
                recvHeadParts = strData.substring(0, strData.lastIndexOf("\u0003")).split("\u001c");
            } else {
                recvHeadParts = strData.split("\u001c");
            }
            String elementCount = recvHeadParts[0];
            //组装消息
            while ("1".equals(elementCount)) {
                i++;
                String nextData = Base64.decodeToString(splits[i], 0);
                String[] nextParts;
                if (nextData.contains("\u0003")) {
                    nextParts = nextData.substring(0, nextData.lastIndexOf("\u0003")).split("\u001c");
                } else {
                    nextParts = nextData.split("\u001c");
                }
                elementCount = nextParts[0];
                strData = (strData.contains("\u0003") ? strData.substring(0, strData.lastIndexOf("\u0003")) : strData) + nextData.substring(nextData.indexOf("\u001c"));
                //重新计算当前的recvHeadParts
                if (strData.contains("\u0003")) {
                    recvHeadParts = strData.substring(0, strData.lastIndexOf("\u0003")).split("\u001c");
                } else {
                    recvHeadParts = strData.split("\u001c");
                }
            }

            LogStaticWrapper.getLog().v(String.format("Receive Message After Decode(%s) =", responseCount) + LogUtil.receiveMsgFilter(Log.convert2Hex(strData)));
            responseCount++;
            String command = recvHeadParts[1];
            String subCommand = command.substring(1, 3);
            String type = command.substring(0, 1);
            int depositNo = -1;
            try {
                depositNo = Integer.parseInt(subCommand);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }
            List<String> stringArr = new ArrayList<>(Arrays.asList(recvHeadParts));
            stringArr.remove(0);
            recvHeadParts = stringArr.toArray(new String[1]);
            switch (type) {
                case "T":
                    PaymentUnpacker paymentUnpacker = new PaymentUnpacker();
                    PaymentResponse paymentResponse = new PaymentResponse();
                    int rt1 = paymentUnpacker.unpack(depositNo, recvHeadParts, paymentResponse, ((PaymentRequest) request.requests.get(requestCount)).TenderType);
                    if (rt1 < 0) {
                        LogStaticWrapper.getLog().e("unpack PaymentResponse Error =" + rt1);
                        paymentResponse = null;
                    }
                    responses.add(paymentResponse);
                    break;
                case "A":
                    ManageUnpacker manageUnpacker = new ManageUnpacker();
                    ManageResponse manageResponse = new ManageResponse();
                    String sigSavePath = "";
                    if (request.requests.get(requestCount) instanceof ManageRequest) {
                        sigSavePath = ((ManageRequest) request.requests.get(requestCount)).SigSavePath;
                    }
                    rt1 = manageUnpacker.parse(depositNo, recvHeadParts, manageResponse, deviceId, sigSavePath);
                    if (rt1 < 0) {
                        LogStaticWrapper.getLog().e("unpack ManageResponse Error =" + rt1);
                        manageResponse = null;
                    }
                    responses.add(manageResponse);
                    break;
                case "B":
                    BatchUnpacker batchUnpacker = new BatchUnpacker();
                    BatchResponse batchResponse = new BatchResponse();
                    rt1 = batchUnpacker.parse(depositNo, recvHeadParts, batchResponse);
                    if (rt1 < 0) {
                        LogStaticWrapper.getLog().e("unpack BatchResponse Error =" + rt1);
                        batchResponse = null;
                    }
                    responses.add(batchResponse);
                    break;
                case "R":
                    ReportUnpacker reportUnpacker = new ReportUnpacker();
                    ReportResponse reportResponse = new ReportResponse();
                    rt1 = reportUnpacker.unpackReport(depositNo, recvHeadParts, reportResponse, ((ReportRequest) request.requests.get(requestCount)).EDCType);
                    if (rt1 < 0) {
                        LogStaticWrapper.getLog().e("unpack ReportResponse Error =" + rt1);
                        reportResponse = null;
                    }
                    responses.add(reportResponse);
                    break;
                case "D":
                    CustomFormUnpacker customFormUnpacker = new CustomFormUnpacker();
                    CustomFormResponse customFormResponse = new CustomFormResponse();
                    rt1 = customFormUnpacker.parse(command, recvHeadParts, customFormResponse);
                    if (rt1 < 0) {
                        LogStaticWrapper.getLog().e("unpack PaymentResponse Error =" + rt1);
                        customFormResponse = null;
                    }
                    responses.add(customFormResponse);
                    break;
                default:
                    LogStaticWrapper.getLog().e("Not support response: " + type);
            }
            requestCount++;
        }
        return 0;
    }
}
