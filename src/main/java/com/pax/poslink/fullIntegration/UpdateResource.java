/*
 * Sends a resource file reference to the terminal as an "UPDATERESOURCE" management request and
 * returns the result on the calling thread. updateResource creates a PosLink with the comm
 * setting, packs the request, calls init(commSetting), then runs ProcessTrans. It wraps the
 * ProcessTransResult, plus the code and text read by unpack, in an UpdateResourceResponse.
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

import java.io.File;

public class UpdateResource extends FullIntegrationBase {

    /**
     * Blocks the calling thread until ProcessTrans returns, with no executor or callback involved.
     */
    public static UpdateResourceResponse updateResource(Context context, UpdateResourceRequest UpdateResourceRequest, CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);

        posLink.ManageRequest = UpdateResourceRequest.pack();
        // 初始化模式
        init(commSetting);
        final ProcessTransResult ptr = posLink.ProcessTrans();
        final UpdateResourceResponse response = new UpdateResourceResponse();
        response.setProcessTransResult(ptr);
        response.unpack(posLink.ManageResponse);
        return response;
    }

    public static class UpdateResourceRequest extends BaseRequest<ManageRequest> {

        private File file;
        private String fileType = "";
        private String timeout = "";

        public void setFile(File file) {
            this.file = file;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public void setTimeout(String timeout) {
            this.timeout = timeout;
        }

        @Override
        protected ManageRequest pack() {
            ManageRequest r = new ManageRequest();
            r.TransType = r.ParseTransType("UPDATERESOURCE");
            // setFile must be called before pack; only the absolute path is sent, and a null file
            // throws NullPointerException here.
            r.ImagePath = file.getAbsolutePath();
            r.FileType = fileType;
            r.TimeOut = timeout;
            return r;
        }
    }
    public static class UpdateResourceResponse extends BaseResponse<ManageResponse> {
        @Override
        protected void unpack(ManageResponse type) {
            // With no ManageResponse, resultCode and resultTxt keep their prior values.
            if (type == null) {
                return;
            }
            resultCode = type.ResultCode;
            resultTxt = type.ResultTxt;
        }
    }
}
