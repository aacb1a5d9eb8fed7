/*
 * Tells the server that a cassette in a kiosk's cash machine was replaced, then reports the result
 * to an optional listener. The request carries the machine type code and the kiosk device id. Any
 * valid JSON reply counts as success. Any error counts as failure and carries its message.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReplaceCashMachineCassetteTask extends AuthenticatedJsonTask {

    public interface ReplaceCashMachineCassetteCompletionListener {
        void onReplaceCashMachineCassetteCompleted(ReplaceCashMachineCassetteTask task, boolean success, String errorMessage);
    }

    /**
     * Codes 1 to 3 are sent as the type parameter.
     */
    public enum CashMachineType {
        BillAcceptor(1),
        BillDispenser(2),
        CoinDispenser(3);

        private int mValue;

        CashMachineType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    private static final String mResourceUrl = "pos/cashmachine/cassette/replace";

    private ReplaceCashMachineCassetteCompletionListener mListener;
    private CashMachineType mType;

    public ReplaceCashMachineCassetteTask(Integer kioskDeviceId, CashMachineType type, ReplaceCashMachineCassetteCompletionListener listener) {
        // prepareParams reads type.getValue(), so type must not be null.
        super(1, mResourceUrl, prepareParams(kioskDeviceId, type));
        mType = type;
        mListener = listener;
    }

    private static Map<String, Object> prepareParams(Integer kioskDeviceId, CashMachineType type) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type.getValue());
        params.put("kioskDeviceId", kioskDeviceId);
        return params;
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);

        notifyCompletionListeners(false, e.getMessage());
    }

    @Override
    protected void onReceivedValidJson(JSONObject response) {
        // The reply body is not read; receiving it is enough for success.
        notifyCompletionListeners(true, null);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage) {
        if (mListener != null) {
            mListener.onReplaceCashMachineCassetteCompleted(this, success, errorMessage);
        }
    }

    /**
     * The listener receives the task, so it can use this to tell which machine type a callback
     * concerns.
     */
    public CashMachineType getType() {
        return mType;
    }
}
