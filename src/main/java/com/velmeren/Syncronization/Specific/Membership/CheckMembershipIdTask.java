/*
 * Sends a membership id and reports to the optional listener. Any valid reply gives success true,
 * and any error gives false with the error's message. stop clears the listener first, so a stopped
 * check reports nothing afterwards.
 */
package com.velmeren.Syncronization.Specific.Membership;

import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks whether a membership id is free to be sold.
 */
public class CheckMembershipIdTask extends AuthenticatedJsonTask {
    private TaskCompletionListener mListener;

    public CheckMembershipIdTask(String membershipId, TaskCompletionListener listener) {
        super(0, "pos/memberships/check", prepareParams(membershipId));
        mListener = listener;
    }

    private static Map<String, Object> prepareParams(String membershipId) {
        Map<String, Object> params = new HashMap<>();
        params.put("membershipId", membershipId);
        return params;
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        super.onReceivedValidJson(json);
        notifyCompletionListener(true, null);
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        notifyCompletionListener(false, e.getMessage());
    }

    @Override
    public void stop() {
        mListener = null;
        super.stop();
    }

    /**
     * The task itself is passed to onCompleted, letting a shared listener tell which check
     * finished.
     */
    private void notifyCompletionListener(boolean success, String reason) {
        if (mListener != null) {
            mListener.onCompleted(this, success, reason);
        }
    }
}
