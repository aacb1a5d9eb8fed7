/*
 * Requests a PIN block from the terminal and returns the PIN block and KSN. getPinBlock packs a
 * GetPINBlockRequest into a GETPINBLOCK manage request and runs it on a TaskExecutor thread. It
 * uses the event-driven path only when an AIDL callback is given and the comm type is "AIDL". On
 * that path a fresh step map routes entry, key-press, clear and touch events to steps, and the
 * key-press steps forward to the pinCallback the caller registers on the shared singleton through
 * handleInputPinStart. abort either sends a reply to the pending state or cancels the plain-path
 * PosLink transaction.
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
import com.pax.poslink.aidl.step.AddedPinCharacterStep;
import com.pax.poslink.aidl.step.ClearPinStep;
import com.pax.poslink.aidl.step.GetPINBlockEnterPinStep;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.step.TouchPinStep;
import com.pax.poslink.aidl.util.RequestPacker;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.internal.TaskExecutor;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.HashMap;
import java.util.Map;

public class GetPINBlock extends FullIntegrationBase {
    /**
     * Lazily created singleton that every static entry point uses, so its pinCallback, step
     * callback and message sender are shared by all calls.
     */
    private static GetPINBlock instance;

    public static synchronized GetPINBlock getInstance() {
        if (instance == null) {
            instance = new GetPINBlock();
        }
        return instance;
    }

    private GetPINBlock() {
    }

    /**
     * Set by handleInputPinStart and cleared by unregisterAll at the start of each callback-mode
     * run; the step map's forwarders read it when an event arrives.
     */
    private EnterPinCallBack pinCallback;

    public static class GetPINBlockRequest extends BaseRequest<ManageRequest> {
        private String edcType = "";
        private String transType = "";
        private String accountNumber = "";

        /**
         * The defaults "1" for the encryption type and 300 for the timeout are sent unless
         * overridden; the other fields go out as empty strings.
         */
        private String encryptionType = "1";
        private String keySlot = "";
        private String pinMinLength = "";
        private String pinMaxLength = "";
        private String pinBypassFlag = "";
        private String pinAlgorithm = "";
        private int timeOut100ms = 300;
        private String title = "";
        private String pinpadType = "";


        public void setEdcType(String edcType) {
            this.edcType = edcType;
        }

        public void setTransType(String transType) {
            this.transType = transType;
        }

        public void setAccountNumber(String accountNumber) {
            this.accountNumber = accountNumber;
        }

        public void setEncryptionType(String encryptionType) {
            this.encryptionType = encryptionType;
        }

        public void setKeySlot(String keySlot) {
            this.keySlot = keySlot;
        }

        public void setPinMinLength(String pinMinLength) {
            this.pinMinLength = pinMinLength;
        }

        public void setPinMaxLength(String pinMaxLength) {
            this.pinMaxLength = pinMaxLength;
        }

        public void setPinBypassFlag(String pinBypassFlag) {
            this.pinBypassFlag = pinBypassFlag;
        }

        public void setPinAlgorithm(String pinAlgorithm) {
            this.pinAlgorithm = pinAlgorithm;
        }

        public void setTimeOut100ms(int timeOut100ms) {
            this.timeOut100ms = timeOut100ms;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return this.title;
        }

        public void setPinpadType(String pinpadType) {
            this.pinpadType = pinpadType;
        }

        @Override
        protected ManageRequest pack() {
            ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("GETPINBLOCK");
            request.AccountNumber = accountNumber;
            request.EncryptionType = encryptionType;
            request.KeySlot = keySlot;
            request.PinMinLength = pinMinLength;
            request.PinMaxLength = pinMaxLength;
            // The bypass flag travels in the NullPin field.
            request.NullPin = pinBypassFlag;
            request.PinAlgorithm = pinAlgorithm;
            // Sent as a decimal string, e.g. the default 300 becomes "300".
            request.TimeOut = String.valueOf(timeOut100ms);
            request.EDCType = request.ParseEDCType(edcType);
            request.Trans = request.ParseTrans(transType);
            request.Title = title;
            request.PinpadType = pinpadType;
            return request;
        }
    }

    public static class GetPINBlockResponse extends BaseResponse<ManageResponse> {

        private String pinBlock = "";
        private String ksn = "";

        public String getPinBlock() {
            return pinBlock;
        }

        public String getKSN() {
            return ksn;
        }

        @Override
        protected void unpack(ManageResponse baseResponse) {
            // A null response leaves the result code, text, PIN block and KSN at their defaults.
            if (baseResponse == null) {
                return;
            }
            this.resultCode = baseResponse.ResultCode;
            this.resultTxt = baseResponse.ResultTxt;
            this.pinBlock = baseResponse.PinBlock;
            this.ksn = baseResponse.KSN;
        }
    }

    public interface GetPINBlockCallback extends BaseAIDLCallback {
        void onEnterPinStart();
    }

    public interface EnterPinCallBack extends BaseEnterPinCallback {
    }

    public static void getPinBlock(final Context context, final GetPINBlockRequest request, final
	CommSetting commSetting, final BasePOSLinkCallback<GetPINBlockResponse> responseCallback, final GetPINBlockCallback aidlCallback) {
        final IOneStep.HandlerRunnerContainer container = new IOneStep.HandlerRunnerContainer();
        container.init();
		// Shared by both paths: runs ProcessTrans on whichever link the path built, records its
		// result and unpacks the manage response.
		final CommunicateFinishCallback finishCallback = new CommunicateFinishCallback() {
			@Override
			public BaseResponse onFinish(PosLink posLink) {
				ProcessTransResult ptr = posLink.ProcessTrans();
				GetPINBlockResponse finalResponse = new GetPINBlockResponse();
				finalResponse.setProcessTransResult(ptr);
				finalResponse.unpack(posLink.ManageResponse);
				return finalResponse;
			}
		};
        // Both conditions are needed: an AIDL callback over another comm type, or AIDL without a
        // callback, falls back to the plain path and no step events are delivered.
        if (aidlCallback != null && "AIDL".equals(commSetting.getType())) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
					// pack() runs inside the task, so the request is read when the task starts,
					// not when getPinBlock is called.
					getInstance().communicateWithCallback(context, request.pack(), commSetting,
							responseCallback, aidlCallback, container, getInstance().createStepMap(), finishCallback);
                }
            });
        } else {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
					getInstance().communicateWithoutCallback(context, request.pack(),
							commSetting, responseCallback, container, finishCallback);
                }
            });
        }
    }

    /**
     * Built fresh for each call; the keys are the state names that IOneStep.Const.onEvent yields,
     * and each anonymous forwarder reads the singleton's pinCallback.
     */
    private Map<String, IOneStep> createStepMap() {
        return new HashMap<String, IOneStep>() {
			{
                put("ENTER_PIN", new GetPINBlockEnterPinStep());
                // The add and clear steps each get a forwarder for both events; the null checks
                // turn events that arrive before handleInputPinStart, or after unregisterAll, into
                // no-ops.
                put("ADD_PIN_CHAR", new AddedPinCharacterStep(new EnterPinCallBack() {
                    @Override
                    public void onAddedPinCharacter() {
                        if (pinCallback != null) {
                            pinCallback.onAddedPinCharacter();
                        }
                    }

                    @Override
                    public void onClearPin() {
                        if (pinCallback != null) {
                            pinCallback.onClearPin();
                        }
                    }
                }));
                put("CLEAR_PIN", new ClearPinStep(new EnterPinCallBack() {
                    @Override
                    public void onAddedPinCharacter() {
                        if (pinCallback != null) {
                            pinCallback.onAddedPinCharacter();
                        }
                    }

                    @Override
                    public void onClearPin() {
                        if (pinCallback != null) {
                            pinCallback.onClearPin();
                        }
                    }
                }));
                put("RNIB_TOUCH", new TouchPinStep(new TouchPinStep.TouchPinCallback() {
                    @Override
                    public void onTouched() {
                        // Only callers that subclass EnterPinCallBackExpand receive touch events;
                        // a plain EnterPinCallBack ignores them.
                        if (pinCallback != null && pinCallback instanceof EnterPinCallBackExpand) {
                            ((EnterPinCallBackExpand)pinCallback).onTouchPINPad();
                        }
                    }
                }));
            }
        };
    }

    /**
     * Abstract class that gives onTouchPINPad an empty default, so callers override it only if
     * they handle touches.
     */
    public static abstract class EnterPinCallBackExpand implements EnterPinCallBack {
		public void onTouchPINPad() {}
	}

    /**
     * Returns true when a reply was sent or a cancel issued. With a state on the stack, a sender
     * present and canSendBack true, the top state is answered with code -3 and true is returned.
     * If that state cannot take a reply, false is returned and the plain-path cancel is not tried.
     */
    public boolean abort() {
        if (!currentStateStack.isEmpty()) {
            final IOneStep.CurrentStateInfo info = currentStateStack.peek();
            if (this.messageSender != null && info.canSendBack()) {
                this.messageSender.send(info.getState(), RequestPacker.packCodeValueJson(
                        new RequestPacker.TransResult<String>(-3, null)));
                return true;
            } else {
                return false;
            }
        } else if (posLink != null) {
            // Reached only with an empty stack, when no event-driven state is pending; posLink
            // holds the link of the last plain-path run.
            posLink.CancelTrans();
            return true;
        }
        return false;
    }

    public void handleInputPinStart(EnterPinCallBack enterPinBlockCallBack, CurrentStepCallback callback) {
        this.pinCallback = enterPinBlockCallBack;
        LogStaticWrapper.getLog().v("handleInputPinStart");
        // Registers under "ENTER_PIN" and becomes the current step callback, so later forwards and
        // failures from the terminal go to it.
        setCurrentStepCallback("ENTER_PIN", callback);
    }

    @Override
    protected void unregisterAll() {
        super.unregisterAll();
        // Also drops the PIN listener so that key events from a new run do not reach the previous
        // caller.
        pinCallback = null;
    }


}
