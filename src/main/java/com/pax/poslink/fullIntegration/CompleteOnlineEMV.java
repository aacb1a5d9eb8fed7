/*
 * Sends the host's online authorization outcome back to the terminal to finish an EMV transaction,
 * using a COMPLETEONLINEEMV manage transaction. completeOnlineEMV blocks on the caller's thread.
 * It creates a PosLink for the given settings, calls init, runs ProcessTrans and wraps the outcome
 * in a CompleteOnlineEMVResponse. The request carries the online authorization result, the
 * response and authorization codes, issuer authentication data and up to two issuer scripts. The
 * response returns the final authorization result, the EMV data and the issuer script results.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;

public class CompleteOnlineEMV extends FullIntegrationBase {
    /**
     * A new PosLink is created on every call, so no connection object is kept between calls here.
     */
    public static CompleteOnlineEMVResponse completeOnlineEMV(Context context, final CompleteOnlineEMVRequest request, final CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);
        posLink.ManageRequest = request.pack();

        init(commSetting);
        ProcessTransResult processTransResult = posLink.ProcessTrans();
        CompleteOnlineEMVResponse completeOnlineEMVResponse = new CompleteOnlineEMVResponse();
        completeOnlineEMVResponse.setProcessTransResult(processTransResult);
        completeOnlineEMVResponse.unpack(posLink.ManageResponse);
        return completeOnlineEMVResponse;
    }

    /**
     * All fields start empty and are copied verbatim by pack. The setters do no validation, so
     * values must already be in the form the terminal expects.
     */
    public static class CompleteOnlineEMVRequest extends BaseRequest<ManageRequest> {
        private String onlineAuthorizationResult = "";
        private String responseCode = "";
        private String authorizationCode = "";
        private String issuerAuthenticationData = "";
        private String issuerScript1 = "";
        private String issuerScript2 = "";
        private String tagList = "";
        private String continuousScreen = "";

        @Override
        protected ManageRequest pack() {
            ManageRequest manageRequest = new ManageRequest();
            manageRequest.TransType = manageRequest.ParseTransType("COMPLETEONLINEEMV");
            manageRequest.OnlineAuthorizationResult = this.onlineAuthorizationResult;
            manageRequest.ResponseCode = this.responseCode;
            manageRequest.AuthorizationCode = this.authorizationCode;
            manageRequest.IssuerAuthenticationData = this.issuerAuthenticationData;
            manageRequest.IssuerScript1 = this.issuerScript1;
            manageRequest.IssuerScript2 = this.issuerScript2;
            manageRequest.TagList = this.tagList;
            manageRequest.ContinuousScreen = this.continuousScreen;
            return manageRequest;
        }

        public void setIssuerAuthenticationData(String issuerAuthenticationData) {
            this.issuerAuthenticationData = issuerAuthenticationData;
        }

        public void setIssuerScript1(String issuerScript1) {
            this.issuerScript1 = issuerScript1;
        }

        public void setIssuerScript2(String issuerScript2) {
            this.issuerScript2 = issuerScript2;
        }

        public void setAuthorizationCode(String authorizationCode) {
            this.authorizationCode = authorizationCode;
        }

        public void setResponseCode(String responseCode) {
            this.responseCode = responseCode;
        }

        public void setOnlineAuthorizationResult(String onlineAuthorizationResult) {
            this.onlineAuthorizationResult = onlineAuthorizationResult;
        }

        public void setTagList(String tagList) {
            this.tagList = tagList;
        }

        public void setContinuousScreen(String continuousScreen) {
            this.continuousScreen = continuousScreen;
        }
    }

    public static class CompleteOnlineEMVResponse extends BaseResponse<ManageResponse> {
        private String authorizationResult = "";
        private String emvData = "";
        private String issuerScriptResults = "";

        public String getAuthorizationResult() {
            return authorizationResult;
        }

        public String getEmvData() {
            return emvData;
        }

        public String getIssuerScriptResults() {
            return issuerScriptResults;
        }

        @Override
        protected void unpack(ManageResponse posLinkResponse) {
            if (posLinkResponse == null) {
                return;
            }
            this.resultCode = posLinkResponse.ResultCode;
            this.resultTxt = posLinkResponse.ResultTxt;

            this.authorizationResult = posLinkResponse.AuthorizationResult;
            this.emvData = posLinkResponse.EMVData;
            this.issuerScriptResults = POSLinkCommon.readFromExt(posLinkResponse.ExtData, "IssuerScriptResults");
        }
    }
}
