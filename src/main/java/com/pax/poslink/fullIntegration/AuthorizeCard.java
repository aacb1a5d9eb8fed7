/*
 * Runs the AUTHORIZECARD manage transaction and relays PIN-entry events from the terminal back to
 * the app. authorize packs an AuthorizeRequest, then on a TaskExecutor thread hands it to the
 * shared AuthorizeCard singleton. That singleton drives step handlers for ENTER_PIN, ADD_PIN_CHAR,
 * CLEAR_PIN and RNIB_TOUCH when an AIDL setting and an AuthorizeCallback are both given, and
 * otherwise runs the transaction without step callbacks. Because the singleton holds the last PIN
 * step value and the registered EnterPinCallBack, both are shared by every authorization.
 * handleInputPinStart is called when PIN entry begins so those events reach the app, and abort
 * cancels whichever path is active.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.aidl.step.AddedPinCharacterStep;
import com.pax.poslink.aidl.step.ClearPinStep;
import com.pax.poslink.aidl.step.EnterPinStep;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.step.TouchPinStep;
import com.pax.poslink.aidl.util.RequestPacker;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.internal.StringUtil;
import com.pax.poslink.internal.TaskExecutor;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizeCard extends FullIntegrationBase {

    /**
     * Created lazily by getInstance and shared by every authorize call, so pin and
     * enterPinCallBack persist from one transaction to the next until they are cleared.
     */
    private static AuthorizeCard instance;

    /**
     * Synchronized so that concurrent first callers all receive the same instance.
     */
    public static synchronized AuthorizeCard getInstance() {
        if (instance == null) {
            instance = new AuthorizeCard();
        }
        return instance;
    }

    /**
     * Returns at once. The work runs on a TaskExecutor thread, and results arrive through
     * callback.
     */
    public static void authorize(final Context context, final AuthorizeRequest request, final CommSetting setting, final BasePOSLinkCallback<AuthorizeResponse> callback, final AuthorizeCallback authorizeCallback) {
        // Created and initialised here, once per authorize call, before either path receives it.
        final IOneStep.HandlerRunnerContainer container = new IOneStep.HandlerRunnerContainer();
        container.init();
        // The communication code calls this with the connected PosLink. It runs ProcessTrans
        // synchronously and stores the ProcessTransResult on a fresh AuthorizeResponse, which
        // becomes the result.
        final CommunicateFinishCallback finishCallback = new CommunicateFinishCallback() {
            @Override
            public BaseResponse onFinish(PosLink posLink) {
                ProcessTransResult processTransResult = posLink.ProcessTrans();
                AuthorizeResponse response = new AuthorizeResponse();
                response.setProcessTransResult(processTransResult);
                response.unpack(posLink.ManageResponse);
                return response;
            }
        };
        // The step-driven path needs both a non-null authorizeCallback and an AIDL setting.
        // Because the check short-circuits, setting.getType() is read only when authorizeCallback
        // is non-null. Every other combination, including AIDL without a callback, takes the plain
        // path below.
        if (authorizeCallback != null && "AIDL".equals(setting.getType())) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // A new step map is built for each run. Its handlers write into this
                    // singleton's pin and read enterPinCallBack at the moment each event arrives.
                    AuthorizeCard.getInstance().communicateWithCallback(context, request.pack(), setting, callback, authorizeCallback, container, AuthorizeCard.getInstance().clearMessageSender(), finishCallback);
                }
            });
        } else {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // No step map is passed on this path, so the PIN step handlers built in
                    // clearMessageSender are not used here.
                    AuthorizeCard.getInstance().communicateWithoutCallback(context, request.pack(), setting, callback, container, finishCallback);
                }
            });
        }
    }

    /**
     * Holds the last value reported by the ENTER_PIN step; handleInputPinStart reads it to detect
     * the final PIN try.
     */
    private String pin = "";
    /**
     * Set by handleInputPinStart and cleared by unregisterAll. The step handlers null-check it
     * because events can arrive before it is set or after it is cleared.
     */
    private EnterPinCallBack enterPinCallBack;

    /**
     * Call this when PIN entry starts. It registers an ENTER_PIN step callback that forwards
     * success and failure to currentStepCallback. It also signals onLastPinTry when the failure
     * message contains LAST and currentStepCallback is an AuthorizeCurrentStepCallback.
     */
    public void handleInputPinStart(EnterPinCallBack enterPinCallBack, final CurrentStepCallback currentStepCallback) {
        this.enterPinCallBack = enterPinCallBack;
        LogStaticWrapper.getLog().v("handleInputPinStart");
        setCurrentStepCallback("ENTER_PIN", new CurrentStepCallback() {
            @Override
            public void onSuccess() {
                currentStepCallback.onSuccess();
            }

            @Override
            public void onFail(String errorCode, String message) {
                // The failure is forwarded before the LAST check, so the app sees it first.
                // message must be non-null, or contains throws.
                currentStepCallback.onFail(errorCode, message);
                if (message.contains("LAST")) {
                    if (currentStepCallback instanceof AuthorizeCurrentStepCallback) {
                        ((AuthorizeCurrentStepCallback) currentStepCallback).onLastPinTry();
                    }
                }
            }
        });
        // If the stored pin value parses to 1, for example an ENTER_PIN payload whose value is
        // "1", the last try is signalled straight away. pin is reset only inside the
        // AuthorizeCurrentStepCallback branch, so with a plain CurrentStepCallback it stays "1".
        if (StringUtil.parseIntOrZero(pin) == 1) {
            if (currentStepCallback instanceof AuthorizeCurrentStepCallback) {
                ((AuthorizeCurrentStepCallback) currentStepCallback).onLastPinTry();
                pin = "";
            }
        }
    }

    @Override
    protected void unregisterAll() {
        // Clearing enterPinCallBack after the base cleanup silences the step handlers built in
        // clearMessageSender, since each one checks it for null.
        super.unregisterAll();
        enterPinCallBack = null;
    }

    /**
     * Returns true when a cancel was sent. While a step state is on currentStateStack, only the
     * top state is answered. Code -3 is sent back through messageSender if that state allows it;
     * otherwise the method returns false and posLink is not cancelled. With no step pending,
     * posLink.CancelTrans is used instead, and with neither available the result is false.
     */
    public boolean abort() {
        if (!currentStateStack.isEmpty()) {
            IOneStep.CurrentStateInfo currentStateInfo = currentStateStack.peek();
            if (messageSender != null && currentStateInfo.canSendBack()) {
                messageSender.send(currentStateInfo.getState(), RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(-3, null)));
                return true;
            }
            return false;
        }
        if (posLink != null) {
            posLink.CancelTrans();
            return true;
        }
        return false;
    }

    public interface EnterPinCallBack extends BaseEnterPinCallback {
    }

    /**
     * Adds an optional RNIB touch hook with an empty default, so apps override onTouchPINPad only
     * when they need it. Only subclasses of this class receive RNIB_TOUCH events.
     */
    public static abstract class EnterPinCallBackExpand implements EnterPinCallBack {
        public void onTouchPINPad() {

        }
    }

    public interface AuthorizeCallback extends BaseAIDLCallback {
        void onEnterPinStart();
    }

    /**
     * Pass this as the currentStepCallback to handleInputPinStart to be told when the final PIN
     * try is reached.
     */
    public interface AuthorizeCurrentStepCallback extends CurrentStepCallback {
        void onLastPinTry();
    }

    public static class AuthorizeRequest extends BaseRequest<ManageRequest> {
        private String amount = "";
        private String cashBackAmt = "";
        private String merchantDecision = "";
        /**
         * Defaults to "1", so a request built without setPinEncryptionType still carries an
         * encryption type.
         */
        private String encryptionType = "1";
        private String keySlot = "";
        private String pinMinLength = "";
        private String pinMaxLength = "";
        private String pinBypassFlag = "";
        private String pinAlgorithm = "";
        /**
         * Never replaced in the code shown. Callers fill it through getTerminalConfiguration,
         * which returns this same object.
         */
        private TerminalConfiguration terminalConfiguration = new TerminalConfiguration();
        private String tagList = "";
        /**
         * Defaults to 0, which pack sends as the string "0".
         */
        private int timeOut;
        private String continuousScreen = "";
        private String pinpadType = "";

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public void setCashBackAmt(String cashBackAmt) {
            this.cashBackAmt = cashBackAmt;
        }

        public void setMerchantDecision(String merchantDecision) {
            this.merchantDecision = merchantDecision;
        }

        public void setPinEncryptionType(String encryptionType) {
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

        public TerminalConfiguration getTerminalConfiguration() {
            return terminalConfiguration;
        }

        public void setTagList(String tagList) {
            this.tagList = tagList;
        }

        public void setTimeOut(int timeOut) {
            this.timeOut = timeOut;
        }

        public void setContinuousScreen(String continuousScreen) {
            this.continuousScreen = continuousScreen;
        }

        public void setPinpadType(String pinpadType) {
            this.pinpadType = pinpadType;
        }

        @Override
        protected ManageRequest pack() {
            ManageRequest manageRequest = new ManageRequest();
            manageRequest.TransType = manageRequest.ParseTransType("AUTHORIZECARD");
            manageRequest.Amount = amount;
            manageRequest.CashBackAmt = cashBackAmt;
            manageRequest.MerchantDecision = merchantDecision;
            manageRequest.EncryptionType = encryptionType;
            manageRequest.KeySlot = keySlot;
            manageRequest.PinMinLength = pinMinLength;
            manageRequest.PinMaxLength = pinMaxLength;
            manageRequest.PINBypass = pinBypassFlag;
            manageRequest.PinAlgorithm = pinAlgorithm;
            manageRequest.ContinuousScreen = continuousScreen;
            manageRequest.PinpadType = pinpadType;
            if (terminalConfiguration != null) {
                manageRequest.EmvKernelConfigurationSelection = terminalConfiguration
                        .getEmvKernelConfigurationSelection();
                manageRequest.TransactionDate = terminalConfiguration.getTransactionDate();
                manageRequest.TransactionTime = terminalConfiguration.getTransactionTime();
                manageRequest.CurrencyCode = terminalConfiguration.getCurrencyCode();
                manageRequest.CurrencyExponent = terminalConfiguration.getCurrencyExponent();
                manageRequest.MerchantCategoryCode = terminalConfiguration.getMerchantCategoryCode();
                manageRequest.TransactionSequenceNumber = terminalConfiguration.getTransactionSequenceNumber();
            }
            manageRequest.TagList = tagList;
            manageRequest.TimeOut = String.valueOf(timeOut);
            return manageRequest;
        }
    }

    public static class AuthorizeResponse extends BaseResponse<ManageResponse> {
        private String authorizationResult = "";
        private String signatureFlag = "";
        private String pinBypassStatus = "";
        private String pinBlock = "";
        private String ksn = "";
        private String emvData = "";
        private String cvm = "";

        public String getAuthorizationResult() {
            return authorizationResult;
        }

        public String getSignatureFlag() {
            return signatureFlag;
        }

        public String getPinBypassStatus() {
            return pinBypassStatus;
        }

        public String getPinBlock() {
            return pinBlock;
        }

        public String getKSN() {
            return ksn;
        }

        public String getEmvData() {
            return emvData;
        }

        public String getCvm() {
            return cvm;
        }

        @Override
        protected void unpack(ManageResponse posLinkResponse) {
            if (posLinkResponse == null) {
                return;
            }
            resultCode = posLinkResponse.ResultCode;
            resultTxt = posLinkResponse.ResultTxt;

            authorizationResult = posLinkResponse.AuthorizationResult;
            signatureFlag = posLinkResponse.SignatureFlag;
            pinBypassStatus = posLinkResponse.PinBypassStatus;
            pinBlock = posLinkResponse.PinBlock;
            ksn = posLinkResponse.KSN;
            emvData = posLinkResponse.EMVData;
            cvm = POSLinkCommon.readFromExt(posLinkResponse.ExtData, "CVM");
        }
    }

    /**
     * Builds the step handler map for the AIDL path, keyed by the terminal's step names. The
     * double-brace anonymous HashMap holds a reference to this AuthorizeCard.
     */
    private Map<String, IOneStep> clearMessageSender() {

        return new HashMap<String, IOneStep>() {
            {
                // The payload is JSON, and its value string becomes pin. Malformed JSON or a
                // missing value key is swallowed, and pin stays unchanged.
                put("ENTER_PIN", new EnterPinStep(new EnterPinStep.EnterPinStepCallback() {
                    @Override
                    public void callback(String pin) {
                        try {
                            JSONObject jsonObject = new JSONObject(pin);
                            AuthorizeCard.this.pin = jsonObject.getString("value");
                        } catch (JSONException e) {
                        }
                    }
                }));
                // ADD_PIN_CHAR and CLEAR_PIN each forward both events. Each reads enterPinCallBack
                // when the event arrives, so a callback set later by handleInputPinStart is still
                // reached.
                put("ADD_PIN_CHAR", new AddedPinCharacterStep(new EnterPinCallBack() {
                    @Override
                    public void onAddedPinCharacter() {
                        if (enterPinCallBack != null) {
                            enterPinCallBack.onAddedPinCharacter();
                        }
                    }

                    @Override
                    public void onClearPin() {
                        if (enterPinCallBack != null) {
                            enterPinCallBack.onClearPin();
                        }
                    }
                }));
                put("CLEAR_PIN", new ClearPinStep(new EnterPinCallBack() {
                    @Override
                    public void onAddedPinCharacter() {
                        if (enterPinCallBack != null) {
                            enterPinCallBack.onAddedPinCharacter();
                        }
                    }

                    @Override
                    public void onClearPin() {
                        if (enterPinCallBack != null) {
                            enterPinCallBack.onClearPin();
                        }
                    }
                }));
                // Forwarded only when the registered callback is an EnterPinCallBackExpand; plain
                // EnterPinCallBack implementations never see this event.
                put("RNIB_TOUCH", new TouchPinStep(new TouchPinStep.TouchPinCallback() {
                    @Override
                    public void onTouched() {
                        if (enterPinCallBack != null) {
                            if (enterPinCallBack instanceof EnterPinCallBackExpand) {
                                ((EnterPinCallBackExpand) enterPinCallBack).onTouchPINPad();
                            }
                        }
                    }
                }));
            }
        };
    }

}
