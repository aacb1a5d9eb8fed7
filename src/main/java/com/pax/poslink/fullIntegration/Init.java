/*
 * Runs a synchronous INIT manage transaction on the caller's thread and returns terminal details.
 * init builds a PosLink with the given comm setting, turns on AIDL mode when the comm type is
 * "AIDL", and then processes the transaction. InitResponse copies the identity and screen fields
 * and pulls the app name and version out of the extended data.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.base.BaseResponse;

public class Init extends FullIntegrationBase {

    public static InitResponse init(Context context, CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);
        ManageRequest request = new ManageRequest();
        request.TransType = request.ParseTransType("INIT");
        posLink.ManageRequest = request;
        // Resolves to the base class's static init(CommSetting), not to this method. It must come
        // before ProcessTrans so the mode is set for this transaction, and nothing here turns the
        // mode off again.
        init(commSetting);
        ProcessTransResult ptr = posLink.ProcessTrans();

        InitResponse response = new InitResponse();
        response.setProcessTransResult(ptr);
        response.unpack(posLink.ManageResponse);
        return response;
    }

    public static class InitResponse extends BaseResponse<ManageResponse> {
        private String sn = "";
        private String modelName = "";
        private String osVersion = "";
        private String macAddress = "";
        private String linesPerScreen = "";
        private String charsPerLine = "";
        private String appName = "";
        private String appVersion = "";
        private String wifiMac = "";

        public String getSn() {
            return sn;
        }

        public String getModelName() {
            return modelName;
        }

        public String getOsVersion() {
            return osVersion;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public String getLinesPerScreen() {
            return linesPerScreen;
        }

        public String getCharsPerLine() {
            return charsPerLine;
        }

        public String getAppName() {
            return appName;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public String getWifiMac() {
            return wifiMac;
        }

        @Override
        protected void unpack(ManageResponse baseResponse) {
            // Null leaves every field at its empty-string default and the result code untouched.
            if (baseResponse == null) {
                return;
            }
            this.resultCode = baseResponse.ResultCode;
            this.resultTxt = baseResponse.ResultTxt;
            this.sn = baseResponse.SN;
            this.modelName = baseResponse.ModelName;
            this.osVersion = baseResponse.OSVersion;
            this.macAddress = baseResponse.MacAddress;
            this.linesPerScreen = baseResponse.LinesPerScreen;
            this.charsPerLine = baseResponse.CharsPerLine;

            // The app name and version come from keyed entries inside ExtData rather than from
            // dedicated response fields.
            final String extData = baseResponse.ExtData;
            this.appName = POSLinkCommon.readFromExt(extData, "AppName");
            this.appVersion = POSLinkCommon.readFromExt(extData, "AppVersion");
            this.wifiMac = baseResponse.WifiMac;
        }
    }
}
