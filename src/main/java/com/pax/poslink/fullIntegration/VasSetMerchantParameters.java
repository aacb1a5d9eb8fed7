/*
 * Configures merchant parameters for a VAS program on the terminal through a
 * "VASSETMERCHANTPARAMETERS" management request, synchronously. The request carries a program
 * code, a mode and two optional parameter sets. pack attaches at most one set, chosen by the
 * program code, converting the ApplePayVAS or GoogleSmartTap model into the matching nested
 * ManageRequest type. vasSetMerchantParameters follows the same sequence as the other management
 * calls: a new PosLink with the comm setting, the packed request, init(commSetting), ProcessTrans,
 * and a response with the ProcessTransResult, result code and text.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;

public class VasSetMerchantParameters extends FullIntegrationBase {

    /**
     * Blocks the calling thread until ProcessTrans returns.
     */
    public static VasSetMerchantParametersResponse vasSetMerchantParameters(Context context, VasSetMerchantParametersRequest vasSetMerchantParametersRequest, CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);

        posLink.ManageRequest = vasSetMerchantParametersRequest.pack();
        // 初始化模式
        init(commSetting);
        final ProcessTransResult ptr = posLink.ProcessTrans();
        final VasSetMerchantParametersResponse response = new VasSetMerchantParametersResponse();
        response.setProcessTransResult(ptr);
        response.unpack(posLink.ManageResponse);
        return response;
    }

    public static class VasSetMerchantParametersRequest extends BaseRequest<ManageRequest> {

        private String vasProgram = ""; // "1" - Apple Pay VAS, "2" - Google Smart Tap
        private String vasMode = "";
        /**
         * Both sets may be stored at once, but pack sends only the one that matches vasProgram.
         */
        private ApplePayVAS applePayVas;
        private GoogleSmartTap googleSmartTap;

        public void setVasProgram(String vasProgram) {
            this.vasProgram = vasProgram;
        }

        public void setVasMode(String vasMode) {
            this.vasMode = vasMode;
        }

        public String getVasProgram() {
            return vasProgram;
        }

        public String getVasMode() {
            return vasMode;
        }

        public ApplePayVAS getApplePayVas() {
            return applePayVas;
        }

        public void setApplePayVas(ApplePayVAS applePayVas) {
            this.applePayVas = applePayVas;
        }

        public GoogleSmartTap getGoogleSmartTap() {
            return googleSmartTap;
        }

        public void setGoogleSmartTap(GoogleSmartTap googleSmartTap) {
            this.googleSmartTap = googleSmartTap;
        }


        @Override
        protected ManageRequest pack() {
            ManageRequest r = new ManageRequest();
            r.TransType = r.ParseTransType("VASSETMERCHANTPARAMETERS");
            r.VASProgram = vasProgram;
            r.VASMode = vasMode;
            // "1" with a non-null applePayVas attaches ApplePayVASData, and "2" with a non-null
            // googleSmartTap attaches GoogleSmartTapData. Any other code, or a matching code whose
            // object is null, attaches neither. For example, vasProgram "2" with only applePayVas
            // set sends just the program and mode. The constant-first equals also handles a null
            // vasProgram.
            if("1".equals(vasProgram) && applePayVas != null) {
                // 组织 Apple vas
                ManageRequest.ApplePayVAS vas = new ManageRequest.ApplePayVAS();
                // getMerchantId fills MerchantID; url and url mode are copied unchanged.
                vas.MerchantID = applePayVas.getMerchantId();
                vas.Url = applePayVas.getUrl();
                vas.UrlMode = applePayVas.getUrlMode();
                r.ApplePayVASData = vas;
            }else if("2".equals(vasProgram) && googleSmartTap != null) {
                // 组织 google smart Tap
                ManageRequest.GoogleSmartTap googleSmartTap2 = new ManageRequest.GoogleSmartTap();
                // Most fields copy across under matching names, but getCollectId fills CollectID,
                // getTerminalId fills TerminalID and getStoreLocalId fills StoreLocalID.
                googleSmartTap2.OseToPpse = googleSmartTap.getOseToPpse();
                googleSmartTap2.GoogleSmartTapCap = googleSmartTap.getGoogleSmartTapCap();
                googleSmartTap2.CollectID = googleSmartTap.getCollectId();
                googleSmartTap2.EndTap = googleSmartTap.getEndTap();
                googleSmartTap2.MerchantCategory = googleSmartTap.getMerchantCategory();
                googleSmartTap2.MerchantName = googleSmartTap.getMerchantName();
                googleSmartTap2.Security = googleSmartTap.getSecurity();
                googleSmartTap2.ServiceType = googleSmartTap.getServiceType();
                googleSmartTap2.TerminalID = googleSmartTap.getTerminalId();
                googleSmartTap2.StoreLocalID = googleSmartTap.getStoreLocalId();
                r.GoogleSmartTapData = googleSmartTap2;
            }
            return r;
        }
    }

    public static class VasSetMerchantParametersResponse extends BaseResponse<ManageResponse> {
        @Override
        protected void unpack(ManageResponse type) {
            // A null response leaves resultCode and resultTxt unchanged.
            if (type == null) {
                return;
            }
            resultCode = type.ResultCode;
            resultTxt = type.ResultTxt;
        }
    }

    /**
     * Caller-side ApplePayVAS settings; all three fields default to "", so unset fields are sent
     * empty rather than null.
     */
    public static class ApplePayVAS {
        private String merchantId="";
        private String urlMode="";
        private String url="";

        public String getMerchantId() {
            return merchantId;
        }

        public void setMerchantId(String merchantId) {
            this.merchantId = merchantId;
        }

        public String getUrlMode() {
            return urlMode;
        }

        public void setUrlMode(String urlMode) {
            this.urlMode = urlMode;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Caller-side GoogleSmartTap settings; all ten strings default to "" and are copied one to one
     * by pack only when the program code is "2".
     */
    public static class GoogleSmartTap {
        private String googleSmartTapCap = "";
        private String collectId = "";
        private String storeLocalId = "";
        private String terminalId = "";
        private String merchantName = "";
        private String merchantCategory = "";
        private String serviceType = "";
        private String security = "";
        private String endTap = "";
        private String oseToPpse = "";

        public String getGoogleSmartTapCap() {
            return googleSmartTapCap;
        }

        public void setGoogleSmartTapCap(String googleSmartTapCap) {
            this.googleSmartTapCap = googleSmartTapCap;
        }

        public String getCollectId() {
            return collectId;
        }

        public void setCollectId(String collectId) {
            this.collectId = collectId;
        }

        public String getStoreLocalId() {
            return storeLocalId;
        }

        public void setStoreLocalId(String storeLocalId) {
            this.storeLocalId = storeLocalId;
        }

        public String getTerminalId() {
            return terminalId;
        }

        public void setTerminalId(String terminalId) {
            this.terminalId = terminalId;
        }

        public String getMerchantName() {
            return merchantName;
        }

        public void setMerchantName(String merchantName) {
            this.merchantName = merchantName;
        }

        public String getMerchantCategory() {
            return merchantCategory;
        }

        public void setMerchantCategory(String merchantCategory) {
            this.merchantCategory = merchantCategory;
        }

        public String getServiceType() {
            return serviceType;
        }

        public void setServiceType(String serviceType) {
            this.serviceType = serviceType;
        }

        public String getSecurity() {
            return security;
        }

        public void setSecurity(String security) {
            this.security = security;
        }

        public String getEndTap() {
            return endTap;
        }

        public void setEndTap(String endTap) {
            this.endTap = endTap;
        }

        public String getOseToPpse() {
            return oseToPpse;
        }

        public void setOseToPpse(String oseToPpse) {
            this.oseToPpse = oseToPpse;
        }
    }
}
