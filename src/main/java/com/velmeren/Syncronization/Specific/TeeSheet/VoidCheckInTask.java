package com.velmeren.Syncronization.Specific.TeeSheet;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

public class VoidCheckInTask extends AuthenticatedJsonTask {

    private static final String mResourceUrl = "teesheet/checkin/void";

    private final VoidCheckInRequest mRequest;
    private final VoidCheckInCompletionListener mListener;

    public VoidCheckInTask(VoidCheckInRequest request, VoidCheckInCompletionListener completionListener) {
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
        notifyCompletionListeners(false, error.getMessage());
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        notifyCompletionListeners(true, null);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage) {
        if (mListener != null) {
            mListener.onVoidCheckInCompleted(success, errorMessage);
        }
    }

    public static class VoidCheckInRequest {
        public int checkinId;
    }

    public interface VoidCheckInCompletionListener {
        void onVoidCheckInCompleted(boolean success, String errorMessage);
    }
}
