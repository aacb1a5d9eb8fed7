/*
 * Runs the PAX input-account-with-EMV flow through one shared singleton. inputAccountWithEMV
 * queues the work on TaskExecutor. If an InputAccountCallback is given and the comm type is
 * "AIDL", the work is a step-by-step exchange; otherwise it is a plain one. In the step-by-step
 * path, clearMessageSender supplies IOneStep handlers keyed by state name. The public handle*
 * methods register a step callback under that same name and then send the caller's answer through
 * messageSender, but only while that state is on top of currentStateStack. The listener fields are
 * reached only through forwarding wrappers, so they can be replaced mid-transaction and are
 * cleared by unregisterAll.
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
import com.pax.poslink.aidl.step.AddedSecurityCharStep;
import com.pax.poslink.aidl.step.DeletedSecurityCharStep;
import com.pax.poslink.aidl.step.EnterCVVStep;
import com.pax.poslink.aidl.step.EnterExpiryStep;
import com.pax.poslink.aidl.step.EnterZipStep;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.step.InputAccountRemoveCardStep;
import com.pax.poslink.aidl.step.InputAccountStep;
import com.pax.poslink.aidl.step.ProcessingStep;
import com.pax.poslink.aidl.step.SelectEMVAIDStep;
import com.pax.poslink.aidl.step.SelectLanguageStep;
import com.pax.poslink.aidl.util.RequestPacker;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.internal.StringUtil;
import com.pax.poslink.internal.TaskExecutor;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class InputAccount extends FullIntegrationBase {

    /**
     * Created on first use by getInstance. Both entry paths and the callback-compat class use this
     * one object, so its listener fields, state stack and sender are shared by every transaction.
     */
    private static InputAccount instance;

    /**
     * Set by handleInputAccount and read at event time by the wrapper that clearMessageSender
     * registers for INPUT_ACCOUNT; while it is null, card events are dropped.
     */
    private CardEventListener cardEventListener;
    /**
     * Set only by the three-argument sendInputArea; the add and delete security-char step wrappers
     * forward their notifications here.
     */
    private EnterSecurityCallBack securityCallBack;
    /**
     * Set by handleProcessing and read by the STATE_PROCESSING step's wrapper each time a
     * processing update arrives.
     */
    private ProcessingMessageUpdateCallback processingCallback;

    /**
     * Synchronized so that two threads reaching the first call together cannot each create a
     * separate instance.
     */
    public synchronized static InputAccount getInstance() {
        if (instance == null) {
            instance = new InputAccount();
        }
        return instance;
    }

    /**
     * Returns at once; the exchange runs on a TaskExecutor thread and its outcome reaches
     * callback. The step path needs inputAccountCallback to be non-null and the comm type to equal
     * "AIDL" exactly (case-sensitive). Any other type, or a null inputAccountCallback, takes the
     * plain path, which installs no step handlers.
     */
    public static void inputAccountWithEMV(final Context context, final InputAccountRequest request, final CommSetting commSetting, final BasePOSLinkCallback<InputAccountResponse> callback, final InputAccountCallback inputAccountCallback) {
        // The container is initialised here, before either runnable is queued, and the same object
        // is handed to whichever path is taken.
        final IOneStep.HandlerRunnerContainer handlerRunnerContainer = new IOneStep.HandlerRunnerContainer();
        handlerRunnerContainer.init();
        // Invoked when communication with the PosLink is done: it runs ProcessTrans and stores
        // that ProcessTransResult on a new InputAccountResponse, which is returned as this run's
        // response.
        final CommunicateFinishCallback communicateFinishCallback = new CommunicateFinishCallback() {
            @Override
            public BaseResponse onFinish(PosLink posLink) {
                ProcessTransResult pr = posLink.ProcessTrans();
                InputAccountResponse response = new InputAccountResponse();
                response.setProcessTransResult(pr);
                response.unpack(posLink.ManageResponse);
                return response;
            }
        };
        // The && short-circuits, so getType is only consulted when an InputAccountCallback was
        // actually supplied.
        if (inputAccountCallback != null && "AIDL".equals(commSetting.getType())) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // request.pack() runs inside the task, so the request is read when the task
                    // runs, not when inputAccountWithEMV is called. clearMessageSender builds new
                    // IOneStep objects for each call, while the listeners they forward to stay on
                    // the singleton.
                    getInstance().communicateWithCallback(context, request.pack(), commSetting, callback, inputAccountCallback, handlerRunnerContainer, getInstance().clearMessageSender(), communicateFinishCallback);
                }
            });
        } else {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // The plain path passes no step map and no InputAccountCallback, so the
                    // handle* methods have no steps to answer here.
                    getInstance().communicateWithoutCallback(context, request.pack(), commSetting, callback, handlerRunnerContainer, communicateFinishCallback);
                }
            });
        }
    }

    /**
     * If a step is active, it replies to that step with code -3 and a null value, but only when a
     * sender exists and the step accepts a reply. Otherwise it returns false, even if posLink is
     * set. CancelTrans is used only when no step is on the stack.
     */
    public boolean abort() {
        if (!currentStateStack.isEmpty()) {
            IOneStep.CurrentStateInfo stateInfo = currentStateStack.peek();
            if (messageSender != null && stateInfo.canSendBack()) {
                messageSender.send(stateInfo.getState(), RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(-3, null)));
                return true;
            }
            return false;
        } else if (posLink != null) {
            posLink.CancelTrans();
            return true;
        }
        return false;
    }

    /**
     * Returns false when no step is active, no sender exists, or the current step refuses an area;
     * otherwise it returns the sender's result.
     */
    public boolean sendInputArea(int offsetX, int offsetY, int width, int height) {
        if (currentStateStack.isEmpty()) {
            return false;
        }
        IOneStep.CurrentStateInfo stateInfo = currentStateStack.peek();
        if (messageSender != null && stateInfo.canSendArea()) {
            return messageSender.sendInputArea(stateInfo.getState(), RequestPacker.packInputAreaJson(offsetX, offsetY, width, height, stateInfo.getState()));
        }
        return false;
    }

    /**
     * Same checks as the int overload, but the whole params object, hint included, is packed for
     * the current state.
     */
    public boolean sendInputArea(InputAreaParams params) {
        if (currentStateStack.isEmpty()) {
            return false;
        }
        IOneStep.CurrentStateInfo stateInfo = currentStateStack.peek();
        if (messageSender != null && stateInfo.canSendArea()) {
            return messageSender.sendInputArea(stateInfo.getState(), RequestPacker.packInputAreaJson(params, stateInfo.getState()));
        }
        return false;
    }

    /**
     * The callback is stored before sending and stays set even when this returns false, so later
     * security-char events still reach it.
     */
    public boolean sendInputArea(InputAreaParams params, EnterSecurityCallBack callBack) {
        this.securityCallBack = callBack;
        return sendInputArea(params);
    }

    /**
     * Besides an active step that accepts areas, this needs a sender whose versionCode is above 0.
     * It sends code 0 with "HIDE_FLOATVIEW" to the state currently on top, so sendMessage's state
     * check always passes.
     */
    public boolean hideInputArea() {
        if (currentStateStack.isEmpty()) {
            return false;
        }
        IOneStep.CurrentStateInfo stateInfo = currentStateStack.peek();
        if (messageSender != null && stateInfo.canSendArea() && messageSender.getVersionCode() > 0) {
            sendMessage(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, "HIDE_FLOATVIEW")), stateInfo.getState());
            return true;
        }
        return false;
    }

    /**
     * The counterpart of hideInputArea, with the same version and state checks, sending
     * "RESUME_FLOATVIEW".
     */
    public boolean resumeInputArea() {
        if (currentStateStack.isEmpty()) {
            return false;
        }
        IOneStep.CurrentStateInfo stateInfo = currentStateStack.peek();
        if (messageSender != null && stateInfo.canSendArea() && messageSender.getVersionCode() > 0) {
            sendMessage(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, "RESUME_FLOATVIEW")), stateInfo.getState());
            return true;
        }
        return false;
    }

    /**
     * The callback is registered before sending so a quick reply from the step finds it. If
     * INPUT_ACCOUNT is not the current state, the callback stays registered but the card number is
     * silently not sent.
     */
    public void handleInputCardNum(String card, CurrentStepCallback callback) {
        LogStaticWrapper.getLog().v("handleInputCardNum");
        setCurrentStepCallback("INPUT_ACCOUNT", callback);
        sendMessage(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, card)), "INPUT_ACCOUNT");
    }

    /**
     * Adapts the JSON result to a plain card number: onSuccess passes data.optString("value2"),
     * which yields "" when that key is absent. The no-argument onSuccess is ignored.
     */
    public void handleInputCardNum(String card, final InputCardNumCallback callback) {
        LogStaticWrapper.getLog().v("handleInputCardNum");
        setCurrentStepCallback("INPUT_ACCOUNT", new FatCurrentStepCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                callback.onSuccess(data.optString("value2"));
            }

            @Override
            public void onFail(String errCode, String errMsg) {
                callback.onFail(errCode, errMsg);
            }

            @Override
            public void onSuccess() {
            }
        });
        sendMessage(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, card)), "INPUT_ACCOUNT");
    }

    /**
     * Sends nothing; it only registers the step callback and the listener that receives card
     * events forwarded from the INPUT_ACCOUNT step.
     */
    public void handleInputAccount(CurrentStepCallback callback, final CardEventListener eventListener) {
        cardEventListener = eventListener;
        LogStaticWrapper.getLog().v("handleInputAccount");
        setCurrentStepCallback("INPUT_ACCOUNT", callback);
    }

    /**
     * The zip is sent with code 0 under ZIP_CODE, and only while ZIP_CODE is the current state.
     */
    public void handleInputZip(String zip, CurrentStepCallback callback) {
        LogStaticWrapper.getLog().v("handleInputZip");
        setCurrentStepCallback("ZIP_CODE", callback);
        sendMessage(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, zip)), "ZIP_CODE");
    }

    /**
     * Only registers the callback; the remove-card warning needs no value from the caller.
     */
    public void handleWarnRemoveCard(CurrentStepCallback callback) {
        setCurrentStepCallback("WARN_REMOVE_CARD", callback);
    }

    /**
     * Same pattern as handleInputZip: the callback is registered first, then the CVV is sent only
     * if VCODE is current.
     */
    public void handleInputCVV(String cvv, CurrentStepCallback callback) {
        LogStaticWrapper.getLog().v("handleInputCVV");
        setCurrentStepCallback("VCODE", callback);
        sendMessage(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, cvv)), "VCODE");
    }

    /**
     * The callback is registered even when false is returned. On a sender with versionCode above
     * 0, "BY_PASS" is sent in place of a CVV.
     */
    public boolean skipInputCVV(CurrentStepCallback callback){
        LogStaticWrapper.getLog().v("skipInputCVV");
        setCurrentStepCallback("VCODE", callback);
        if(messageSender != null && messageSender.getVersionCode() > 0){
            sendMessage(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, "BY_PASS")), "VCODE");
            return true;
        }
        return false;
    }

    /**
     * Uses the same sender and version test as skipInputCVV, so callers can check for support
     * before offering a skip.
     */
    public boolean isSupportSkipInputCVV(){
        return messageSender != null && messageSender.getVersionCode() > 0;
    }

    /**
     * The expiry text is passed through unchanged under EXP_DATE; no format check happens here.
     */
    public void handleInputExpiry(String expDate, CurrentStepCallback callback) {
        LogStaticWrapper.getLog().v("handleInputExpiry");
        setCurrentStepCallback("EXP_DATE", callback);
        sendMessage(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, expDate)), "EXP_DATE");
    }

    /**
     * The chosen AID string is sent as the value for CHOOSE_EMV_APP, presumably one of the entries
     * listed by onSelectEMVApp.
     */
    public void handleSelectEMVApp(String aid, CurrentStepCallback callback) {
        LogStaticWrapper.getLog().v("handleSelectEMVAID");
        setCurrentStepCallback("CHOOSE_EMV_APP", callback);
        sendMessage(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, aid)), "CHOOSE_EMV_APP");
    }

    /**
     * Two callbacks are needed here: callback gets the running state/message updates through the
     * STATE_PROCESSING wrapper, and messageCallback gets the step's result.
     */
    public void handleProcessing(ProcessingMessageUpdateCallback callback, CurrentStepCallback messageCallback) {
        processingCallback = callback;
        LogStaticWrapper.getLog().v("handleProcessing");
        setCurrentStepCallback("STATE_PROCESSING", messageCallback);
    }

    /**
     * Takes no selection; it answers CHOOSE_LANGUAGE with code 0 and an empty value.
     */
    public void handleSelectLanguage(CurrentStepCallback callback) {
        LogStaticWrapper.getLog().v("handleSelectLanguage");
        setCurrentStepCallback("CHOOSE_LANGUAGE", callback);
        sendMessage(RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0, "")), "CHOOSE_LANGUAGE");
    }

    @Override
    protected void unregisterAll() {
        super.unregisterAll();
        cardEventListener = null;
        securityCallBack = null;
        processingCallback = null;
    }

    // Sends only when the given state is the current one
    private void sendMessage(String msg, String state) {
        if (currentStateStack.isEmpty()) {
            return;
        }
        // The comparison is by state name. For example, calling handleInputZip while VCODE is on
        // top drops the zip without any error or callback.
        if (!state.equals(currentStateStack.peek().getState())) {
            return;
        }
        messageSender.send(state, msg);
    }

    /**
     * Keys match the state names used by the handle* methods. Each step that raises events gets an
     * anonymous listener that reads the singleton's field when the event fires. The double-brace
     * initialiser creates an anonymous HashMap subclass that holds a reference to this instance.
     */
    private Map<String, IOneStep> clearMessageSender() {
        return new HashMap<String, IOneStep>() {{
            // Card events from the step reach cardEventListener only if one has been set by
            // handleInputAccount.
            put("INPUT_ACCOUNT", new InputAccountStep(new CardEventListener() {
                @Override
                public void onEvent(String data) {
                    if (cardEventListener != null) {
                        cardEventListener.onEvent(data);
                    }
                }
            }));
            put("EXP_DATE", new EnterExpiryStep());
            put("ZIP_CODE", new EnterZipStep());
            put("VCODE", new EnterCVVStep());
            put("CHOOSE_EMV_APP", new SelectEMVAIDStep());
            put("WARN_REMOVE_CARD", new InputAccountRemoveCardStep());
            // Updates go to processingCallback as it is at that moment, so a handleProcessing call
            // made during the transaction takes effect right away.
            put("STATE_PROCESSING", new ProcessingStep(new ProcessingMessageUpdateCallback() {
                @Override
                public void onUpdate(String state, String message) {
                    if (processingCallback != null) {
                        processingCallback.onUpdate(state, message);
                    }
                }
            }));
            put("CHOOSE_LANGUAGE", new SelectLanguageStep());
            // Each security-char wrapper forwards only its own event; the other method is left
            // empty because that step never needs it.
            put("STATE_ADD_SECURITY_CHAR", new AddedSecurityCharStep(new EnterSecurityCallBack() {
                @Override
                public void onAddedSecurityCharacter() {
                    if (securityCallBack != null) {
                        securityCallBack.onAddedSecurityCharacter();
                    }
                }

                @Override
                public void onDeletedSecurityCharacter() {
                }
            }));
            // Mirror of the add wrapper: only onDeletedSecurityCharacter forwards to
            // securityCallBack.
            put("STATE_DELETE_SECURITY_CHAR", new DeletedSecurityCharStep(new EnterSecurityCallBack() {
                @Override
                public void onDeletedSecurityCharacter() {
                    if (securityCallBack != null) {
                        securityCallBack.onDeletedSecurityCharacter();
                    }
                }

                @Override
                public void onAddedSecurityCharacter() {
                }
            }));
        }};
    }

    /**
     * @ClassName: InputAccountRequest
     * @Description: InputAccount Request
     */
    public static class InputAccountRequest extends BaseRequest<ManageRequest> {
        //****general****
        private String edcType = "";                // EDC TYPE
        private String transType = "";                // TRANS TYPE
        private String amount = "";                // Amount
        private String cashBackAmt = "";                // CashBackAmt
        //****MSR flags****
        private String magneticSwipeEntryFlag = "";                // MagneticSwipeEntryFlag
        private String manualEntryFlag = "";                // ManualEntryFlag
        //****SCR flag****
        private String fallbackSwipeEntryFlag = "";                //Contact fallback swipe Flag
        private String contactlessEntryFlag = "";   //Contactless Entry Flag
        private String contactEMVEntryFlag = "";   //Contact EMVEntryFlag
        private String laserScannerFlag = "0";   //Laser scanner flag
        private String frontCameraFlag = "0";   //Front camera flag
        private String rearCameraFlag = "0";   //Rear camera flag
        //****Other options****
        private String fallbackInsertEntryFlag = "";                // Fallback insert entry flag
        private String expiryDatePrompt = "";                // Expiry Date prompt
        private String cvvPrompt = "";                // CVV prompt
        private String zipPrompt = "";                // ZIP prompt
        //****Encryption options****
        private String encryptionFlag = "";                // Encryption Flag
        private String keySlot = "";                // KeySlot
        /**
         * Minimum account length in int form, default 10. pack and getMinAccountLength use it only
         * after setMinAccountLength(int) has set minAccountLengthSetAsInt.
         */
        private int minAccountLength = 10;
        /**
         * String form of the minimum length; it is sent as-is when minAccountLengthSetAsInt is false.
         */
        private String minAccountLengthString = "";
        /**
         * Maximum account length in int form, default 19; it is used only when maxAccountLengthSetAsInt is true.
         */
        private int maxAccountLength = 19;
        private String maxAccountLengthString = "";
        /**
         * Created here and never replaced by any shown setter; callers fill it through
         * getTerminalConfiguration before packing.
         */
        private TerminalConfiguration terminalConfiguration = new TerminalConfiguration();
        private String tagList = "";
        //****Timeout options****
        private int timeOut;
        private String timeOutString = "";

        //****user interface
        //display amount
        private String amountLine = "";
        /**
         * No setter is shown for cardTypeBitmap or amountLine; pack sends them as the CardTypeBitmap and AmountLine
         * ext-data fields.
         */
        private String cardTypeBitmap = "";
        private String paddingChar = "";
        /**
         * Track data sentinel, the only field in this block that starts non-empty, at "1".
         */
        private String trackDataSentinel = "1";

        // Whether timeout, min and max account length were set as int
        private Boolean timeOutSetAsInt = false;
        /**
         * minAccountLengthSetAsInt flags the minimum length and maxAccountLengthSetAsInt the maximum length as set through their int setters, in
         * the same way timeOutSetAsInt does for timeout.
         */
        private Boolean minAccountLengthSetAsInt = false;
        private Boolean maxAccountLengthSetAsInt = false;

        private String continuousScreen = "";
        private String contactlessCVMLimit = "";

        public InputAccountRequest() {
        }

        public void setManualEntryFlag(String manualEntryFlag) {
            this.manualEntryFlag = manualEntryFlag;
        }

        public void setMagneticSwipeEntryFlag(String magneticSwipeEntryFlag) {
            this.magneticSwipeEntryFlag = magneticSwipeEntryFlag;
        }

        public void setContactEMVEntryFlag(String contactEMVEntryFlag) {
            this.contactEMVEntryFlag = contactEMVEntryFlag;
        }

        public void setContactlessEntryFlag(String contactlessEntryFlag) {
            this.contactlessEntryFlag = contactlessEntryFlag;
        }

        public void setFallbackSwipeEntryFlag(String fallbackSwipeEntryFlag) {
            this.fallbackSwipeEntryFlag = fallbackSwipeEntryFlag;
        }

        public void setEncryptionFlag(String encryptionFlag) {
            this.encryptionFlag = encryptionFlag;
        }

        public String getLaserScannerFlag() {
            return laserScannerFlag;
        }

        public void setLaserScannerFlag(String laserScannerFlag) {
            this.laserScannerFlag = laserScannerFlag;
        }

        public String getFrontCameraFlag() {
            return frontCameraFlag;
        }

        public void setFrontCameraFlag(String frontCameraFlag) {
            this.frontCameraFlag = frontCameraFlag;
        }

        public String getRearCameraFlag() {
            return rearCameraFlag;
        }

        public void setRearCameraFlag(String rearCameraFlag) {
            this.rearCameraFlag = rearCameraFlag;
        }

        public void setExpiryDatePrompt(String expiryDatePrompt) {
            this.expiryDatePrompt = expiryDatePrompt;
        }

        public void setEdcType(String edcType) {
            this.edcType = edcType;
        }

        public void setTransType(String transType) {
            this.transType = transType;
        }

        /**
         * Once timeOutSetAsInt is true, the int value always wins: later setTimeOut(String) calls still store timeOutString,
         * but pack and getTimeOut ignore it.
         */
        public void setTimeOut(int timeout) {
            timeOut = timeout;
            timeOutSetAsInt = true;
        }

        public void setTimeOut(String timeout) {
            timeOutString = timeout;
        }

        public void setContinuousScreen(String continuousScreen) {
            this.continuousScreen = continuousScreen;
        }

        public void setFallbackInsertEntryFlag(String autoPassManual) {
            fallbackInsertEntryFlag = autoPassManual;
        }

        public void setContactlessCVMLimit(String cvmLimit) {
            contactlessCVMLimit = cvmLimit;
        }

        public String getManualEntryFlag() {
            return manualEntryFlag;
        }

        public String getMagneticSwipeEntryFlag() {
            return magneticSwipeEntryFlag;
        }

        public String getContactEMVEntryFlag() {
            return contactEMVEntryFlag;
        }

        public String getContactlessEntryFlag() {
            return contactlessEntryFlag;
        }

        public String getExpiryDatePrompt() {
            return expiryDatePrompt;
        }

        public String getEncryptionFlag() {
            return encryptionFlag;
        }

        public String getEdcType() {
            return edcType;
        }

        public String getTransType() {
            return transType;
        }

        public String getAmountLine() {
            return amountLine;
        }

        public String getKeySLot() {
            return keySlot;
        }

        public String getContinuousScreen() {
            return continuousScreen;
        }

        public String getFallbackInsertEntryFlag() {
            return fallbackInsertEntryFlag;
        }

        public String getContactlessCVMLimit() {
            return contactlessCVMLimit;
        }

        /**
         * Without the int setter, the string is parsed with StringUtil.parseIntOrZero and cached
         * into timeOut. timeOutSetAsInt stays false, so each call re-parses timeOutString. For example, setTimeOut("60") makes
         * this return 60, and pack sends "60" as-is.
         */
        public int getTimeOut() {
            if (Boolean.TRUE.equals(timeOutSetAsInt)) {
                return timeOut;
            } else {
                timeOut = StringUtil.parseIntOrZero(timeOutString);
                return timeOut;
            }
        }

        public void setKeySLot(String slot) {
            keySlot = slot;
        }

        public void setMinAccountLength(int length) {
            minAccountLength = length;
            minAccountLengthSetAsInt = true;
        }

        public void setMinAccountLength(String length) {
            minAccountLengthString = length;
        }

        /**
         * The default 10 is returned only while minAccountLengthSetAsInt is true, which the default does not set. So
         * without setMinAccountLength(int), the result always comes from parsing minAccountLengthString and replaces minAccountLength.
         */
        public int getMinAccountLength() {
            if (Boolean.TRUE.equals(minAccountLengthSetAsInt)) {
                return minAccountLength;
            } else {
                minAccountLength = StringUtil.parseIntOrZero(minAccountLengthString);
                return minAccountLength;
            }
        }

        /**
         * Works like getMinAccountLength, using maxAccountLengthSetAsInt, maxAccountLength and maxAccountLengthString; the default 19 is likewise
         * overwritten by the parsed string unless the int setter was used.
         */
        public int getMaxAccountLength() {
            if (Boolean.TRUE.equals(maxAccountLengthSetAsInt)) {
                return maxAccountLength;
            } else {
                maxAccountLength = StringUtil.parseIntOrZero(maxAccountLengthString);
                return maxAccountLength;
            }
        }

        public void setMaxAccountLength(int length) {
            maxAccountLength = length;
            maxAccountLengthSetAsInt = true;
        }

        public void setMaxAccountLength(String length) {
            maxAccountLengthString = length;
        }

        public TerminalConfiguration getTerminalConfiguration() {
            return terminalConfiguration;
        }

        public void setAmount(String amt) {
            this.amount = amt;
        }

        public String getAmount() {
            return amount;
        }

        public void setCashBackAmt(String amt) {
            this.cashBackAmt = amt;
        }

        public String getCashBackAmt() {
            return cashBackAmt;
        }

        public void setCVVPrompt(String prompt) {
            cvvPrompt = prompt;
        }

        public void setZipPrompt(String prompt) {
            zipPrompt = prompt;
        }

        public void setTagList(String list) {
            tagList = list;
        }

        public void setPaddingChar(String padding) {
            paddingChar = padding;
        }

        public void setTrackDataSentinel(String sentinel) {
            trackDataSentinel = sentinel;
        }

        @Override
        protected ManageRequest pack() {
            // TransType is always INPUTACCOUNTWITHEMV whatever transType holds; transType goes to Trans instead.
            ManageRequest request = new ManageRequest();
            request.EDCType = request.ParseEDCType(edcType);
            request.Trans = request.ParseTrans(transType);
            request.TransType = request.ParseTransType("INPUTACCOUNTWITHEMV");
            request.Amount = amount;
            request.CashBackAmt = cashBackAmt;
            request.MagneticSwipeEntryFlag = magneticSwipeEntryFlag;
            request.ManualEntryFlag = manualEntryFlag;
            request.ContactEMVEntryFlag = contactEMVEntryFlag;
            request.ContactlessEntryFlag = contactlessEntryFlag;
            request.FallbackSwipeEntryFlag = fallbackSwipeEntryFlag;
            request.ScannerEntryFlag = laserScannerFlag;
            request.FrontCameraFlag = frontCameraFlag;
            request.RearCameraFlag = rearCameraFlag;
            request.ExpiryDatePrompt = expiryDatePrompt;
            request.CVVPrompt = cvvPrompt;
            request.ZipCodePrompt = zipPrompt;
            request.EncryptionFlag = encryptionFlag;
            request.KeySlot = keySlot;
            request.PaddingChar = paddingChar;
            request.TrackDataSentinel = trackDataSentinel;
            request.ContinuousScreen = continuousScreen;
            request.FallbackInsertEntryFlag = fallbackInsertEntryFlag;
            request.ContactlessCVMLimit = contactlessCVMLimit;
            // With the int setter, setMinAccountLength(12) sends "12" through String.valueOf. With
            // only the string setter, minAccountLengthString is sent unparsed, so any text reaches the request.
            request.MINAccountLength = Boolean.TRUE.equals(minAccountLengthSetAsInt) ? String.valueOf(minAccountLength) : minAccountLengthString;
            request.MAXAccountLength = Boolean.TRUE.equals(maxAccountLengthSetAsInt) ? String.valueOf(maxAccountLength) : maxAccountLengthString;
            // terminalConfiguration starts non-null and has no shown setter, so the terminal-configuration fields are
            // normally copied.
            if (terminalConfiguration != null) {
                request.EmvKernelConfigurationSelection = terminalConfiguration.getEmvKernelConfigurationSelection();
                request.TransactionDate = terminalConfiguration.getTransactionDate();
                request.TransactionTime = terminalConfiguration.getTransactionTime();
                request.CurrencyCode = terminalConfiguration.getCurrencyCode();
                request.CurrencyExponent = terminalConfiguration.getCurrencyExponent();
                request.MerchantCategoryCode = terminalConfiguration.getMerchantCategoryCode();
                request.TransactionSequenceNumber = terminalConfiguration.getTransactionSequenceNumber();
            }
            request.TagList = tagList;
            // Follows the same int-over-string rule as the account lengths, keyed on timeOutSetAsInt.
            request.TimeOut = Boolean.TRUE.equals(timeOutSetAsInt) ? String.valueOf(timeOut) : timeOutString;
            // Both ext-data fields are built by addExtDataField and concatenated into one ExtData
            // string, AmountLine first.
            request.ExtData = addExtDataField("AmountLine", amountLine) +
                    addExtDataField("CardTypeBitmap", cardTypeBitmap);
            return request;
        }
    }

    /**
     * @ClassName: InputAccountResponse
     * @Description: InputAccount Response
     */
    public static class InputAccountResponse extends BaseResponse<ManageResponse> {
        private String entryMode;
        private String track1Data;
        private String track2Data;
        private String track3Data;
        private String pan;
        private String maskedPAN;
        private String barcodeType;
        private String barcodeData;
        private String ksn;
        private String encryptionTransmissionBlock;
        /**
         * Fields emvData to onlinePINFlag and cvm start as "", so their getters return "" before unpack. Fields entryMode to encryptionTransmissionBlock
         * and vasCode to ndefData start as null.
         */
        private String emvData = "";
        private String encryptedEMVTLVData = "";
        private String encryptedSensitiveTLVData = "";
        private String expiry = "";
        private String cvvCode = "";
        private String zipCode = "";
        private String cardholder = "";
        private String serviceCode = "";
        private String contactlessTransactionPath = "";
        private String authorizationResult = "";
        private String signatureFlag = "";
        private String onlinePINFlag = "";
        private String vasCode;
        private String[] vasData;
        private String ndefData;

        /**
         * Holds the CVM value, which unpack reads from ExtData rather than from a dedicated
         * ManageResponse field.
         */
        private String cvm = "";

        public String getEntryMode() {
            return entryMode;
        }

        public String getTrack1Data() {
            return track1Data;
        }

        public String getTrack2Data() {
            return track2Data;
        }

        public String getTrack3Data() {
            return track3Data;
        }

        public String getPan() {
            return pan;
        }

        public String getExpiry() {
            return expiry;
        }

        public String getKsn() {
            return ksn;
        }

        public String getCardholder() {
            return cardholder;
        }

        public String getServiceCode() {
            return serviceCode;
        }

        public String getContactlessTransactionPath() {
            return contactlessTransactionPath;
        }

        public String getAuthorizationResult() {
            return authorizationResult;
        }

        public String getSignatureFlag() {
            return signatureFlag;
        }

        public String getOnlinePINFlag() {
            return onlinePINFlag;
        }

        public String getMaskedPAN() {
            return maskedPAN;
        }

        public String getBarcodeType() {
            return barcodeType;
        }

        public String getBarcodeData() {
            return barcodeData;
        }

        public String getEncryptionTransmissionBlock() {
            return encryptionTransmissionBlock;
        }

        public String getEmvData() {
            return emvData;
        }

        public String getCVVCode() {
            return cvvCode;
        }

        public String getZipCode() {
            return zipCode;
        }

        public String getEncryptedEMVTLVData() {
            return encryptedEMVTLVData;
        }

        public String getEncryptedSensitiveTLVData() {
            return encryptedSensitiveTLVData;
        }

        public String getVASCode() {
            return vasCode;
        }

        public String[] getVASData() {
            return vasData;
        }

        public String getNDEFData() {
            return ndefData;
        }

        public String getCvm() {
            return cvm;
        }

        @Override
        public void unpack(ManageResponse manageResponse) {
            if (manageResponse == null) return;
            resultCode = manageResponse.ResultCode;
            resultTxt = manageResponse.ResultTxt;
            entryMode = manageResponse.EntryMode;
            track1Data = manageResponse.Track1Data;
            track2Data = manageResponse.Track2Data;
            track3Data = manageResponse.Track3Data;
            pan = manageResponse.PAN;
            maskedPAN = manageResponse.MaskedPAN;
            barcodeType = manageResponse.BarcodeType;
            barcodeData = manageResponse.BarcodeData;
            ksn = manageResponse.KSN;
            encryptionTransmissionBlock = manageResponse.EncryptionTransmissionBlock;
            contactlessTransactionPath = manageResponse.ContactlessTransactionPath;
            authorizationResult = manageResponse.AuthorizationResult;
            signatureFlag = manageResponse.SignatureFlag;
            onlinePINFlag = manageResponse.OnlinePINFlag;

            emvData = manageResponse.EMVData;
            encryptedEMVTLVData = manageResponse.EncryptedEMVTLVData;
            encryptedSensitiveTLVData = manageResponse.EncryptedSensitiveTLVData;
            expiry = manageResponse.ExpiryDate;
            cardholder = manageResponse.CardHolderName;
            serviceCode = manageResponse.ServiceCode;

            cvvCode = manageResponse.CVVCode;
            zipCode = manageResponse.ZipCode;

            // The VAS code, data array and NDEF data are all read from the response's
            // VASResponseInfo object.
            vasCode = manageResponse.VASResponseInfo.VASCode;
            vasData = manageResponse.VASResponseInfo.VASData;
            ndefData = manageResponse.VASResponseInfo.NDEFData;

            // The CVM value comes from ExtData through POSLinkCommon.readFromExt under the "CVM"
            // key.
            cvm = POSLinkCommon.readFromExt(manageResponse.ExtData, "CVM");
        }
    }

    /**
     * Plain holder read by packInputAreaJson: the position and size of the input area on screen,
     * plus an optional hint.
     */
    public static class InputAreaParams {
        public int offsetX;
        public int offsetY;
        public int width;
        public int height;
        public String hint;
    }

    /**
     * Receives the card events that the INPUT_ACCOUNT step raises, through the wrapper in
     * clearMessageSender.
     */
    public interface CardEventListener {
        void onEvent(String event);
    }

    /**
     * Receives each processing update from the STATE_PROCESSING step as a state name and a
     * message.
     */
    public interface ProcessingMessageUpdateCallback {
        void onUpdate(String state, String message);
    }

    /**
     * Gives a default onSelectLanguage that answers CHOOSE_LANGUAGE at once through
     * handleSelectLanguage and ignores the outcome. Subclasses implement the remaining
     * InputAccountCallback methods.
     */
    public static abstract class InputAccountCallbackCompat implements InputAccountCallback{
        public void onSelectLanguage(String languages) {
            InputAccount.getInstance().handleSelectLanguage(new CurrentStepCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFail(String errCode, String errMsg) {

                }
            });
        }
    }

    /**
     * Callers answer each notification by calling the matching handle* method on getInstance();
     * for example, onEnterZip is answered with handleInputZip.
     */
    public interface InputAccountCallback extends BaseAIDLCallback {
        void onInputAccountStart();

        void onEnterZip();

        void onWarnRemoveCard();

        void onEnterCVV();

        void onEnterExpiryDate();

        void onSelectEMVApp(List<String> emvApps);

        void onProcessing(String prompt, String transResult);
    }

    /**
     * Used by the handleInputCardNum overload; cardNum is the "value2" entry of the step's success
     * JSON.
     */
    public interface InputCardNumCallback {
        void onSuccess(String cardNum);

        void onFail(String errCode, String errMsg);
    }

    /**
     * Adds no methods of its own; the security-char step wrappers call its add and delete
     * notifications.
     */
    public interface EnterSecurityCallBack extends BaseEnterSecurityCallback{}
}
