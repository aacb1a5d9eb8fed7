/*
 * Sends a check-in update through CheckInRequestTask, listing a cart fee and a green fee for each
 * tee time, and reports the outcome to an optional listener. A failure reports false with its
 * message. Valid JSON reports true with a null message. Both paths go through
 * notifyCompletionListeners, which does nothing when no listener was given.
 */
package com.velmeren.Syncronization.Specific.TeeSheet;

import java.util.ArrayList;

import org.json.JSONObject;

public class UpdateCheckInTask extends CheckInRequestTask {

    private static final String mResourceUrl = "teesheet/checkin/update";

    private UpdateCheckInCompletionListener mListener;

    public UpdateCheckInTask(UpdateCheckInRequest request, UpdateCheckInCompletionListener completionListener) {
        super(mResourceUrl, request);

        mListener = completionListener;
    }

    @Override
    protected void onFailed(String errorMessage) {
        this.notifyCompletionListeners(false, errorMessage);
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        // The response body is not inspected, so any valid JSON counts as success.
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
