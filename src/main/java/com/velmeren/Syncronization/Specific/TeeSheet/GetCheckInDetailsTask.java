package com.velmeren.Syncronization.Specific.TeeSheet;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

public class GetCheckInDetailsTask extends AuthenticatedJsonTask {

    private static final String mResourceUrl = "teesheet/checkin/details";

    private final CheckInDetailsRequest mRequest;
    private final GetCheckInDetailsCompletionListener mListener;

    public GetCheckInDetailsTask(CheckInDetailsRequest request, GetCheckInDetailsCompletionListener completionListener) {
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
        notifyCompletionListeners(false, error.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        TeeSheetCheckIn checkIn = JsonParser.fromJson(json.optJSONObject(NODE_DATA), TeeSheetCheckIn.class);
        notifyCompletionListeners(checkIn != null, checkIn == null ? "Check-in not found" : null, checkIn);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage, TeeSheetCheckIn checkIn) {
        if (mListener != null) {
            mListener.onGetCheckInDetailsCompleted(success, errorMessage, checkIn);
        }
    }

    public static class CheckInDetailsRequest {
        public int checkinId;
    }

    public interface GetCheckInDetailsCompletionListener {
        void onGetCheckInDetailsCompleted(boolean success, String errorMessage, TeeSheetCheckIn checkIn);
    }
}
