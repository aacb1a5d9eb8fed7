/*
 * Asks the tee sheet for one check-in by id and reports to an optional listener. On success the
 * listener gets the parsed check-in. When the request fails or the response yields no check-in, it
 * gets a failure with a message.
 */
package com.velmeren.Syncronization.Specific.TeeSheet;

import com.velmeren.Helpers.JsonParser;

import org.json.JSONObject;

public class GetCheckInDetailsTask extends CheckInRequestTask {

    private final GetCheckInDetailsCompletionListener mListener;

    public GetCheckInDetailsTask(CheckInDetailsRequest request, GetCheckInDetailsCompletionListener completionListener) {
        super("teesheet/checkin/details", request);
        mListener = completionListener;
    }

    @Override
    protected void onFailed(String errorMessage) {
        notifyCompletionListeners(false, errorMessage, null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        // When the parser returns null for the data node, the call is reported as failed with
        // "Check-in not found".
        TeeSheetCheckIn checkIn = JsonParser.fromJson(json.optJSONObject(NODE_DATA), TeeSheetCheckIn.class);
        notifyCompletionListeners(checkIn != null, checkIn == null ? "Check-in not found" : null, checkIn);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage, TeeSheetCheckIn checkIn) {
        if (mListener != null) {
            mListener.onGetCheckInDetailsCompleted(success, errorMessage, checkIn);
        }
    }

    public static class CheckInDetailsRequest {
        /**
         * Serialized as the whole request body.
         */
        public int checkinId;
    }

    public interface GetCheckInDetailsCompletionListener {
        void onGetCheckInDetailsCompleted(boolean success, String errorMessage, TeeSheetCheckIn checkIn);
    }
}
