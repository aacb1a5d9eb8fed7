/*
 * Defines the contract for a step handler that takes an event JSON and a typed callback, and
 * bundles the helpers used around it. Const.onEvent parses a step event into a CurrentStateInfo.
 * That object holds the state name, the can-send-back flag and an optional support-area flag, and
 * parsing falls back to an empty state on error. onEventFail and onEventForward pass failure or
 * success to a CurrentStepCallback through a HandlerRunnerContainer. That container must have
 * init() called first, so it knows whether to post to a looper or run inline. Const also collects
 * the state name strings.
 */
package com.pax.poslink.aidl.step;

import android.os.Handler;
import android.os.Looper;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.aidl.util.MessageConstant;
import com.pax.poslink.aidl.util.ResponseUnpacker;
import com.pax.poslink.fullIntegration.FullIntegrationBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface IOneStep<T extends BaseAIDLCallback> {
    /**
     * Implementations handle one event JSON for their step and report through the callback type
     * bound to T.
     */
    void handle(String eventJson, T callback);

    /**
     * Records at init() time whether the initializing thread has a Looper, so later run() calls
     * from any thread are delivered to that thread's message queue; without a looper run()
     * executes on the caller's thread.
     */
    class HandlerRunnerContainer {
        private boolean hasLooper;
        private Handler handler;

        /**
         * Must be called on the thread that should receive callbacks; the no-argument Handler
         * binds to that thread's looper.
         */
        public void init() {
            // Post to the calling thread's looper when it has one, otherwise run inline
            hasLooper = Looper.myLooper() != null;
            handler = hasLooper ? new Handler() : null;
        }

        /**
         * Before init() hasLooper is false, so run() executes the runnable inline.
         */
        public void run(Runnable r) {
            postOrRun(hasLooper, handler, r);
        }

        private static void postOrRun(boolean hasLooper, Handler handler, Runnable r) {
            if (hasLooper) {
                // Asynchronous: r runs later on the looper thread, so the caller returns before
                // the callback fires.
                handler.post(r);
            } else {
                r.run();
            }
        }
    }

    /**
     * Snapshot of one step event: the state name, whether the step allows going back, and whether
     * it reports a support area.
     */
    class CurrentStateInfo {
        private String state;
        private boolean sendBackFlag;
        private boolean sendAreaFlag;

        /**
         * The two-argument form leaves sendAreaFlag false; it is used when the event carries no
         * support_area key.
         */
        public CurrentStateInfo(String state, boolean sendBackFlag) {
            this.state = state;
            this.sendBackFlag = sendBackFlag;
        }

        public CurrentStateInfo(String state, boolean sendBackFlag, boolean sendAreaFlag) {
            this.state = state;
            this.sendBackFlag = sendBackFlag;
            this.sendAreaFlag = sendAreaFlag;
        }

        public String getState() {
            return state;
        }

        public boolean canSendBack() {
            return sendBackFlag;
        }

        public boolean canSendArea() {
            return sendAreaFlag;
        }

        @Override
        public String toString() {
            return "state=" + state + ", canSendBack=" + sendBackFlag;
        }
    }

    class Const {
        public static final String STATE_CHOOSE_LANGUAGE = "CHOOSE_LANGUAGE";
        public static final String STATE_CHOOSE_EMV_APP = "CHOOSE_EMV_APP";
        public static final String STATE_PROCESSING = "STATE_PROCESSING";
        public static final String STATE_SEARCH_CARD = "CARD_INFO";
        public static final String STATE_WARN_REMOVE_CARD = "WARN_REMOVE_CARD";
        public static final String STATE_ENTER_PIN = "ENTER_PIN";
        public static final String STATE_INPUT_ACCOUNT = "INPUT_ACCOUNT";
        public static final String STATE_EXP_DATE = "EXP_DATE";
        public static final String STATE_VCODE = "VCODE";
        public static final String STATE_ZIP_CODE = "ZIP_CODE";
        public static final String STATE_TOUCH_PIN = "RNIB_TOUCH";
        public static final String STATE_CLEAR_PIN = "CLEAR_PIN";
        public static final String STATE_ADD_PIN_CHAR = "ADD_PIN_CHAR";
        public static final String STATE_PIN_LENGTH_CHANGE = "STATE_PIN_LENGTH_CHANGE";
        public static final String STATE_ADD_SECURITY_CHAR = "STATE_ADD_SECURITY_CHAR";
        public static final String STATE_DELETE_SECURITY_CHAR = "STATE_DELETE_SECURITY_CHAR";
        public static final String STATE_FETCH_SUPPORT_STATES = "STATE_FETCH_SUPPORT_STATES";


        /**
         * Example: {"state":"NFC_REMOVE_CARD","can_send_back":true} with no support_area gives
         * state NFC_REMOVE_CARD, canSendBack true, canSendArea false.
         */
        public static CurrentStateInfo onEvent(String responseJson, HandlerRunnerContainer c,
                                               Map<String, IOneStep> stepMap, BaseAIDLCallback callback) {
            //{"state":"NFC_REMOVE_CARD","can_send_back":true}
            try {
                JSONObject object = new JSONObject(responseJson);
                // getString and getBoolean throw JSONException when state or can_send_back is
                // missing, which sends control to the catch.
                final String state = object.getString(MessageConstant.JSON_KEY_STATE);
                final boolean sendBackFlag = object.getBoolean(MessageConstant.JSON_KEY_CAN_SEND_BACK);
                // opt returns null for a missing key, so support_area is optional; when present it
                // must be a boolean or a "true"/"false" string, or getBoolean throws.
                Object supportAreaTag = object.opt(MessageConstant.JSON_KEY_SUPPORT_AREA);
                if (supportAreaTag == null) {
                    return new CurrentStateInfo(state, sendBackFlag);
                } else {
                    final boolean sendAreaFlag = object.getBoolean(MessageConstant.JSON_KEY_SUPPORT_AREA);
                    return new CurrentStateInfo(state, sendBackFlag, sendAreaFlag);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogStaticWrapper.getLog().exceptionLog(e);
            }
            // Any parse error yields an empty state with back disallowed rather than null, so
            // callers never get null.
            return new CurrentStateInfo("", false);
        }

        /**
         * The first two entries from ResponseUnpacker.unpackValueJson are taken as code and
         * message; with a null callback nothing is delivered.
         */
        public static void onEventFail(String responseJson, HandlerRunnerContainer c,
                                       FullIntegrationBase.CurrentStepCallback currentStepCallback) {
            //{"code":"SGFH1","message":"Succ OK"}
            final String[] codeMessage = ResponseUnpacker.unpackValueJson(responseJson);
            final String code = codeMessage[0];
            final String message = codeMessage[1];

            if (currentStepCallback != null) {
                c.run(new Runnable( ) {
                    @Override
                    public void run() {
                        currentStepCallback.onFail(code, message);
                    }
                });
            }
        }

        /**
         * Reports success for the current step; a FatCurrentStepCallback also receives the event
         * payload with the protocol keys removed.
         */
        public static void onEventForward(final String responseJson, HandlerRunnerContainer c,
                                          final FullIntegrationBase.CurrentStepCallback currentStepCallback) {
            LogStaticWrapper.getLog().v("currentStepCallback, onSuccess");
            if (currentStepCallback != null) {
                c.run(new Runnable() {
                    @Override
                    public void run() {
                        if (currentStepCallback instanceof FullIntegrationBase.FatCurrentStepCallback) {
                            try {
                                JSONObject object = new JSONObject(responseJson);
                                // Strips state, can_send_back, receiver_id, support_area, version
                                // and value so the fat callback sees only step-specific fields;
                                // removing an absent key does nothing.
                                object.remove(MessageConstant.JSON_KEY_STATE);
                                object.remove(MessageConstant.JSON_KEY_CAN_SEND_BACK);
                                object.remove(MessageConstant.JSON_KEY_RECEIVER_ID);
                                object.remove(MessageConstant.JSON_KEY_SUPPORT_AREA);
                                object.remove(MessageConstant.JSON_KEY_VERSION);
                                object.remove(MessageConstant.JSON_KEY_VALUE);
                                // Plain onSuccess fires first, then the typed overload with the
                                // trimmed object; if the JSON fails to parse, neither fires.
                                currentStepCallback.onSuccess();
                                ((FullIntegrationBase.FatCurrentStepCallback) currentStepCallback).onSuccess(object);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            currentStepCallback.onSuccess();
                        }
                    }
                });
            }
        }
    }
}
