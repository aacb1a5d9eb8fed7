/*
 * Asks the tee sheet to void one check-in and tells an optional listener whether it worked. Any
 * valid response counts as success, and its body is not read.
 */
package com.velmeren.Syncronization.Specific.TeeSheet;

import org.json.JSONObject;

public class VoidCheckInTask extends CheckInRequestTask {

    private final VoidCheckInCompletionListener mListener;

    public VoidCheckInTask(VoidCheckInRequest request, VoidCheckInCompletionListener completionListener) {
        super("teesheet/checkin/void", request);
        mListener = completionListener;
    }

    @Override
    protected void onFailed(String errorMessage) {
        notifyCompletionListeners(false, errorMessage);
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
        /**
         * The id of the check-in to void, sent as the JSON request body.
         */
        public int checkinId;
    }

    public interface VoidCheckInCompletionListener {
        void onVoidCheckInCompleted(boolean success, String errorMessage);
    }
}
