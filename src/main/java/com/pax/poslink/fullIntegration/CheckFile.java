/*
 * Asks the terminal for the checksum of a named file through a CHECKFILE manage transaction.
 * checkFile runs synchronously on the caller's thread. It builds a fresh PosLink with the given
 * settings, calls init, runs ProcessTrans and wraps the result in a CheckFileResponse.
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

public class CheckFile extends FullIntegrationBase {

    /**
     * Blocks until ProcessTrans returns, since nothing here is handed to an executor. A new
     * PosLink is created on every call.
     */
    public static CheckFileResponse checkFile(Context context, final CheckFileRequest request, final CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);
        posLink.ManageRequest = request.pack();

        init(commSetting);
        ProcessTransResult processTransResult = posLink.ProcessTrans();
        CheckFileResponse checkFileResponse = new CheckFileResponse();
        checkFileResponse.setProcessTransResult(processTransResult);
        checkFileResponse.unpack(posLink.ManageResponse);
        return checkFileResponse;
    }

    public static class CheckFileRequest extends BaseRequest<ManageRequest> {
        private String fileName = "";

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        @Override
        protected ManageRequest pack() {
            ManageRequest manageRequest = new ManageRequest();
            manageRequest.TransType = manageRequest.ParseTransType("CHECKFILE");
            manageRequest.FileName = fileName;
            return manageRequest;
        }
    }

    public static class CheckFileResponse extends BaseResponse<ManageResponse> {
        private String checksum = "";

        public String getChecksum() {
            return checksum;
        }

        @Override
        protected void unpack(ManageResponse posLinkResponse) {
            // With a null response the checksum stays empty, and the result code and text keep
            // their earlier values.
            if (posLinkResponse == null) {
                return;
            }
            this.resultCode = posLinkResponse.ResultCode;
            this.resultTxt = posLinkResponse.ResultTxt;

            this.checksum = posLinkResponse.Checksum;
        }
    }
}
