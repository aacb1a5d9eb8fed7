package com.velmeren.Syncronization.Specific.TeeSheet;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;

import org.json.JSONObject;

public class UpdateCheckInTask extends AuthenticatedJsonTask {

    private static final String mResourceUrl = "teesheet/checkin/update";

    private UpdateCheckInRequest mRequest;
    private UpdateCheckInCompletionListener mListener;

    public UpdateCheckInTask(UpdateCheckInRequest request, UpdateCheckInCompletionListener completionListener) {
        super(1, mResourceUrl, null);

        mRequest = request;
        mListener = completionListener;
    }

    @Override
    protected String getRequestBody() {
        return JsonParser.toJson(mRequest);
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        this.notifyCompletionListeners(false, error.getMessage());
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        this.notifyCompletionListeners(true, null);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage) {
        if (mListener != null) {
            mListener.onUpdateCheckInCompleted(success, errorMessage);
        }
    }

    public static class UpdateCheckInEntry {
        public int teeTimeId;
        public double cartFee;
        public double greenFee;
    }

    public static class UpdateCheckInRequest {
        public ArrayList<UpdateCheckInEntry> customers;
    }

    public interface UpdateCheckInCompletionListener {
        void onUpdateCheckInCompleted(boolean success, String errorMessage);
    }
}
