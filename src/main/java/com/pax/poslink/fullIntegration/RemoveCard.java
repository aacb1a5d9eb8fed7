/*
 * Sends a remove-card management command to the terminal and reports the outcome through callbacks
 * instead of a return value. removeCard builds a finish callback that runs ProcessTrans on the
 * PosLink it receives and turns the result into a RemoveCardResponse. It then queues one task on
 * TaskExecutor, which passes the packed request to either the callback-driven or the plain
 * communicate method of the shared instance. The step map pairs "WARN_REMOVE_CARD" with a
 * RemoveCardStep, and handleWarnRemoveCard registers its callback under the same string, so the
 * two keys must stay identical.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.step.RemoveCardStep;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.internal.TaskExecutor;

import java.util.HashMap;
import java.util.Map;

public class RemoveCard extends FullIntegrationBase {

    /**
     * Lazily created, and shared by every removeCard task and by handleWarnRemoveCard callers, so
     * a step callback set on it is set on the instance that later tasks use.
     */
    private static RemoveCard INSTANCE;

    /********************************************************************************
     ----------------------------------  Public API  -----------------------------------
     *******************************************************************************/

    public static synchronized RemoveCard getInstance() {
        // getInstance is synchronized on the class, so two threads calling it at once cannot each
        // create an instance.
        if (INSTANCE == null) {
            INSTANCE = new RemoveCard();
        }
        return INSTANCE;
    }

    /**
     * Returns at once. pack() is called inside the queued task, so changes made to
     * removeCardRequest before the task runs are still sent.
     */
    public static void removeCard(final Context context, final RemoveCardRequest removeCardRequest, final CommSetting commSetting,
                                  final BasePOSLinkCallback<RemoveCardResponse> callback,
                                  final RemoveCardCallback aidlCallback) {
        // Each call gets its own container, initialised before the task is queued and handed to
        // whichever communicate method runs.
        final IOneStep.HandlerRunnerContainer container = new IOneStep.HandlerRunnerContainer();
        container.init();
        // prepare finish callback
        final CommunicateFinishCallback finishCallback = new CommunicateFinishCallback() {
            @Override
            public BaseResponse onFinish(PosLink posLink) {
                // The ProcessTrans result is stored on the response alongside the result code and
                // text that unpack reads.
                final ProcessTransResult ptr = posLink.ProcessTrans();
                final RemoveCardResponse response = new RemoveCardResponse();
                response.setProcessTransResult(ptr);
                response.unpack(posLink.ManageResponse);
                return response;
            }
        };
        // The step path needs both a non-null aidlCallback and a type of exactly "AIDL", and the
        // constant-first equals tolerates a null type. For example, type "TCP" with an
        // aidlCallback still takes the else branch, and aidlCallback is never used.
        if (aidlCallback != null && "AIDL".equals(commSetting.getType())) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // clearMessageSender builds a fresh step map for every call, so entries are
                    // never shared between calls.
                    getInstance().communicateWithCallback(context, removeCardRequest.pack(), commSetting, callback, aidlCallback, container, getInstance().clearMessageSender(), finishCallback);
                }
            });
        } else {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Gets the same container and finish callback as the AIDL branch, but receives
                    // no step map and no AIDL callback.
                    getInstance().communicateWithoutCallback(context, removeCardRequest.pack(), commSetting, callback, container, finishCallback);
                }
            });

        }
    }

    /**
     * Handle the warning of removing card
     *
     * @param callback the callback invoked at this step
     */
    public void handleWarnRemoveCard(final CurrentStepCallback callback) {
        this.setCurrentStepCallback("WARN_REMOVE_CARD", callback);
    }

    // steps handled during the AIDL communication
    private Map<String, IOneStep> clearMessageSender() {
        // The double-brace initialiser creates an anonymous HashMap subclass holding one entry.
        HashMap<String, IOneStep> map = new HashMap<String, IOneStep>() {{
            put("WARN_REMOVE_CARD", new RemoveCardStep());// 通知拔卡
        }};
        return map;
    }

    /********************************************************************************
     ----------------------------------  Model & callback  -----------------------------------
     *******************************************************************************/

    public interface RemoveCardCallback extends BaseAIDLCallback {
        /**
         * 警告拔卡
         */
        void onWarnRemoveCard();// 通知拔卡
    }

    /**
     * pack copies the four fields into a ManageRequest with transaction type "REMOVECARD".
     */
    public static class RemoveCardRequest extends BaseRequest<ManageRequest> {

        /**
         * Unlike continuousScreen and pinpadType, the two messages default to null and are sent as
         * null if never set.
         */
        private String message1;
        private String message2;
        private String continuousScreen = "";
        private String pinpadType = "";


        public void setMessage1(String message1) {
            this.message1 = message1;
        }

        public void setMessage2(String message2) {
            this.message2 = message2;
        }

        public String getMessage1() {
            return message1;
        }

        public String getMessage2() {
            return message2;
        }

        public String getPinpadType() {
            return pinpadType;
        }

        public void setPinpadType(String pinpadType) {
            this.pinpadType = pinpadType;
        }

        public void setContinuousScreen(String continuousScreen) {
            this.continuousScreen = continuousScreen;
        }

        @Override
        protected ManageRequest pack() {
            ManageRequest r = new ManageRequest();
            r.TransType = r.ParseTransType("REMOVECARD");
            r.Message1 = message1;
            r.Message2 = message2;
            r.ContinuousScreen = continuousScreen;
            r.PinpadType = pinpadType;
            return r;
        }
    }

    public static class RemoveCardResponse extends BaseResponse<ManageResponse> {
        @Override
        protected void unpack(ManageResponse type) {
            // A null ManageResponse leaves resultCode and resultTxt as BaseResponse initialised
            // them.
            if (type == null) {
                return;
            }
            resultCode = type.ResultCode;
            resultTxt = type.ResultTxt;
        }
    }


}
