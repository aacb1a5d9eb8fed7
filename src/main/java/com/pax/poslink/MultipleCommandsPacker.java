package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.log.LogUtil;
import com.pax.poslink.ssl.Base64;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

class MultipleCommandsPacker {
    private static int maxBlockLength = 3000;

    public static int packMultipleCommands(MultipleCommandsRequest request, ArrayList<String> responseList) {
        List<BaseRequest> requestList = request.requests;
        ArrayList<String> beforeBase64DataList = new ArrayList<>();
        ArrayList<String> afterBase64DataList = new ArrayList<>();
        for (BaseRequest requestImpl : requestList) {
            BaseRequest baseRequest = getPackedRequest(requestImpl);
            if (baseRequest instanceof PaymentRequest) {
                PaymentRequest paymentRequest = (PaymentRequest) baseRequest;
                ArrayList<String> paymentRequestList = new ArrayList<String>();
                int result = PaymentPacker.packRequest(paymentRequest, paymentRequestList);
                if (result < 0) {
                    LogStaticWrapper.getLog().e("Pack paymentrequest error =" + result);
                    return result;
                }
                for (String r : paymentRequestList) {
                    r = r.substring(0, r.length() - 1);
                    beforeBase64DataList.add(r);
                    r = Base64.encodeToString(r.getBytes(), 2);
                    afterBase64DataList.add(r);
                }
                continue;
            }
            if (baseRequest instanceof ManageRequest) {
                ManageRequest manageRequest = (ManageRequest) baseRequest;
                ArrayList<String> manageRequestList = new ArrayList<String>();
                int result = RequestPacker2.packRequest(manageRequest, manageRequestList);
                if (result < 0) {
                    LogStaticWrapper.getLog().e("Pack paymentrequest error =" + result);
                    return result;
                }
                for (String r : manageRequestList) {
                    r = r.substring(0, r.length() - 1);
                    beforeBase64DataList.add(r);
                    r = Base64.encodeToString(r.getBytes(), 2);
                    afterBase64DataList.add(r);
                }
                continue;
            }

            if (baseRequest instanceof BatchRequest) {
                BatchRequest batchRequest = (BatchRequest) baseRequest;
                ArrayList<String> batchRequestList = new ArrayList<String>();
                int result = BatchPacker.packRequest(batchRequest, batchRequestList);
                if (result < 0) {
                    LogStaticWrapper.getLog().e("Pack paymentrequest error =" + result);
                    return result;
                }
                for (String r : batchRequestList) {
                    r = r.substring(0, r.length() - 1);
                    beforeBase64DataList.add(r);
                    r = Base64.encodeToString(r.getBytes(), 2);
                    afterBase64DataList.add(r);
                }
                continue;
            }

            if (baseRequest instanceof ReportRequest) {
                ReportRequest reportRequest = (ReportRequest) baseRequest;
                ArrayList<String> reportRequestList = new ArrayList<String>();
                int result = ReportPacker.packReport(reportRequest, reportRequestList);
                if (result < 0) {
                    LogStaticWrapper.getLog().e("Pack paymentrequest error =" + result);
                    return result;
                }
                for (String r : reportRequestList) {
                    r = r.substring(0, r.length() - 1);
                    beforeBase64DataList.add(r);
                    r = Base64.encodeToString(r.getBytes(), 2);
                    afterBase64DataList.add(r);
                }
                continue;
            }

            if (baseRequest instanceof CustomFormRequest) {
                CustomFormRequest customFormRequest = (CustomFormRequest) baseRequest;
                ArrayList<String> customFormRequestLists = new ArrayList<String>();
                int result = CustomFormPacker.encode(customFormRequest, customFormRequestLists);
                if (result < 0) {
                    LogStaticWrapper.getLog().e("Pack paymentrequest error =" + result);
                    return result;
                }
                for (String r : customFormRequestLists) {
                    r = r.substring(0, r.length() - 1);
                    beforeBase64DataList.add(r);
                    r = Base64.encodeToString(r.getBytes(), 2);
                    afterBase64DataList.add(r);
                }
            }
        }

        ArrayList<String> packedRequestList = new ArrayList<String>();
        if (!afterBase64DataList.isEmpty()) {
            LogUtil.addRequestToCache(beforeBase64DataList);
        }
        int rt = packHeaders(packedRequestList, request, afterBase64DataList);
        if (rt < 0) {
            return rt;
        }
        for (int i = 0; i < packedRequestList.size(); i++) {
            String tempData = packedRequestList.get(i) + "\u0003";
            char lrc = POSLinkCommon.lrc(tempData);
            tempData = "\u0002" + tempData + lrc;
            responseList.add(tempData);
        }

        return 0;
    }

    /**
     * 打包消息头
     */
    private static int packHeaders(ArrayList<String> packedRequestList, MultipleCommandsRequest request, ArrayList<String> afterBase64DataList) {
        ArrayList<String> requestList = new ArrayList<>();
        if (PosLink.getCurrentCom().compareTo("HTTP") == 0) {
            maxBlockLength = 1000;
        } else if (PosLink.getCurrentCom().compareTo("BLUETOOTH") == 0) {
            maxBlockLength = 3000;
        } else if (PosLink.getCurrentCom().compareTo("SSL") == 0) {
            maxBlockLength = 3000;
        } else if (PosLink.getCurrentCom().compareTo("HTTPS") == 0) {
            maxBlockLength = 2000;
        } else if (PosLink.getCurrentCom().compareTo("TCP") == 0) {
            maxBlockLength = 3000;
        } else {
            maxBlockLength = 3000;
        }

        if (request == null) {
            LogStaticWrapper.getLog().e("packManage,request is null");
            return -998;
        }
        StringBuilder sb = new StringBuilder();

        sb.append("M00");
        sb.append("\u001c");
        sb.append("1.53");
        String msgHeader = sb.toString();

        ArrayList<String> dataBlockList;
        //分割数据块长度
        dataBlockList = splitByBlockLength(afterBase64DataList);
        if (dataBlockList.size() == 0) {
            LogStaticWrapper.getLog().e("read Data error");
            return -996;
        }

        String headerTag;
        if (dataBlockList.size() == 1) {
            headerTag = "0" + "\u001c" + msgHeader;
            packedRequestList.add(headerTag + dataBlockList.get(0));
        } else {
            for (int i = 0; i < dataBlockList.size(); i++) {
                StringBuilder resultTag = new StringBuilder();
                resultTag.append(i == dataBlockList.size() - 1 ? "0" : "1").append("\u001c");
                resultTag.append(i == 0 ? msgHeader : "");
                packedRequestList.add(resultTag.toString() + dataBlockList.get(i));
            }
        }
        return 0;
    }

    /**
     * 分割数据块
     */
    private static ArrayList<String> splitByBlockLength(ArrayList<String> afterBase64DataList) {
        ArrayList<String> dataBlockList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String dataBlock : afterBase64DataList) {
            if (sb.toString().length() + dataBlock.length() <= maxBlockLength) {//当前剩余包长度大于当前数据块长度
                sb.append("\u001c").append(dataBlock);
            } else if (sb.toString().length() + dataBlock.length() - maxBlockLength >= dataBlock.length()) {//当前剩余包长度小于当前剩余的数据块长度
                dataBlockList.add(sb.toString());
                sb.setLength(0);
                sb.append("\u001c").append(dataBlock);
            } else {//当前剩余包长度小于当前数据块长度-当前剩余可装载数据块长度<当前剩余数据块长度
                String beforeStr = dataBlock.substring(0, maxBlockLength - sb.toString().length() - 1);
                String afterStr = dataBlock.substring(maxBlockLength - sb.toString().length() - 1);
                sb.append("\u001c").append(beforeStr);

                dataBlockList.add(sb.toString());
                sb.setLength(0);
                sb.append(afterStr);
            }
        }
        dataBlockList.add(sb.toString());
        return dataBlockList;
    }

    /**
     * 获取BaseRequest内方法pack返回的BaseRequest对象
     */
    private static BaseRequest getPackedRequest(BaseRequest baseRequest) {
        try {
            Method packMethod = baseRequest.getClass().getDeclaredMethod("pack");
            packMethod.setAccessible(true);
            return (BaseRequest) packMethod.invoke(baseRequest);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }
}
