/*
 * Writes EMV TLV data to the terminal and reads tag values back through the SETEMVTLVDATA and
 * GETEMVTLVDATA manage transactions. Both entry points block on the caller's thread and follow the
 * same order. Each creates a new PosLink with the settings, packs the request, calls init and runs
 * ProcessTrans, then copies the result and response fields into the matching response object.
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

public class EMVTLVData extends FullIntegrationBase {

    /**
     * Returns a SetTLVResponse whose tag list is the one the terminal reports back.
     */
    public static SetTLVResponse setEMVTLVData(Context context, final SetTLVRequest request,
            final CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);
        posLink.ManageRequest = request.pack();

        init(commSetting);
        ProcessTransResult processTransResult = posLink.ProcessTrans();
        SetTLVResponse setTLVResponse = new SetTLVResponse();
        setTLVResponse.setProcessTransResult(processTransResult);
        setTLVResponse.unpack(posLink.ManageResponse);
        return setTLVResponse;
    }

    public static GetTLVResponse getEMVTLVData(Context context, final GetTLVRequest request, final CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);
        posLink.ManageRequest = request.pack();

        init(commSetting);
        ProcessTransResult processTransResult = posLink.ProcessTrans();
        GetTLVResponse getTLVResponse = new GetTLVResponse();
        getTLVResponse.setProcessTransResult(processTransResult);
        getTLVResponse.unpack(posLink.ManageResponse);
        return getTLVResponse;
    }

    public static class SetTLVRequest extends BaseRequest<ManageRequest> {
        /**
         * Defaults to "00", so a type is still sent when none is set. In GetTLVRequest the default
         * is empty instead.
         */
        private String tlvType = "00";
        private String emvData = "";

        /**
         * Spelled setTLVType here but setTlvType in GetTLVRequest, so callers must use each
         * class's exact name.
         */
        public void setTLVType(String tlvType) {
            this.tlvType = tlvType;
        }

        public void setEMVData(String emvData) {
            this.emvData = emvData;
        }

        @Override
        protected ManageRequest pack() {
            ManageRequest manageRequest = new ManageRequest();
            manageRequest.TransType = manageRequest.ParseTransType("SETEMVTLVDATA");
            manageRequest.TLVType = this.tlvType;
            manageRequest.EMVData = this.emvData;
            return manageRequest;
        }
    }

    public static class SetTLVResponse extends BaseResponse<ManageResponse> {
        private String tagList = "";

        public String getTagList() {
            return tagList;
        }

        @Override
        protected void unpack(ManageResponse posLinkResponse) {
            if (posLinkResponse == null) {
                return;
            }
            this.resultCode = posLinkResponse.ResultCode;
            this.resultTxt = posLinkResponse.ResultTxt;

            this.tagList = posLinkResponse.TagList;
        }
    }

    /**
     * tagList names the tags to read, and their values come back as EMV data in GetTLVResponse.
     */
    public static class GetTLVRequest extends BaseRequest<ManageRequest> {
        private String tlvType = "";
        private String tagList = "";

        public void setTlvType(String tlvType) {
            this.tlvType = tlvType;
        }

        public void setTagList(String tagList) {
            this.tagList = tagList;
        }

        @Override
        protected ManageRequest pack() {
            ManageRequest manageRequest = new ManageRequest();
            manageRequest.TransType = manageRequest.ParseTransType("GETEMVTLVDATA");
            manageRequest.TLVType = this.tlvType;
            manageRequest.TagList = this.tagList;
            return manageRequest;
        }
    }

    public static class GetTLVResponse extends BaseResponse<ManageResponse> {
        private String emvData = "";

        public String getEmvData() {
            return emvData;
        }

        @Override
        protected void unpack(ManageResponse posLinkResponse) {
            if (posLinkResponse == null) {
                return;
            }
            this.resultCode = posLinkResponse.ResultCode;
            this.resultTxt = posLinkResponse.ResultTxt;

            this.emvData = posLinkResponse.EMVData;
        }
    }
}
