/*
 * Drives a PAX payment terminal through the POSLink SDK for the generic PaymentDeviceController.
 * Sale, refund and void calls and management operations (device check, batch close, message
 * display, tip entry) build a POSLink request and hand it to process. process builds the
 * CommSetting from Settings, then, on one background thread, creates a PosLink, attaches the
 * request and runs ProcessTrans. The outcome returns through a LinkCall's onProcessed or onError
 * and becomes listener callbacks, status changes and a TransactionInfo. The connection type and
 * the line-item display flag are cached in statics, and the controller is one shared instance.
 */
package com.velmeren.Devices.PAX;

import android.text.TextUtils;

import com.pax.poslink.BatchRequest;
import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PaymentResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.ActivityManagerBase;

import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PaxDeviceController extends PaymentDeviceController {

    public static final String TAG = "PAX_PINPAD";

    /**
     * Settings keys read by getCommSetting, getConnectionType, isLineItemsDisplayEnabled,
     * isOperationSupported and beginSaleWithAmount.
     */
    public static final String IP_ADDRESS_KEY = "PAX_PINPAD_IP_ADDRESS_KEY";
    public static final String PORT_KEY = "PAX_PINPAD_PORT_KEY";
    public static final String TIMEOUT_KEY = "PAX_PINPAD_TIMEOUT_KEY";
    public static final String MAC_ADDRESS_KEY = "BT_DEVICE_MAC_ADDRESS_KEY";
    public static final String CONNECTION_TYPE_KEY = "PAX_CONNECTION_TYPE_KEY";
    public static final String LINE_ITEMS_DISPLAY_KEY = "POLE_DISPLAY_KEY";
    public static final String TIPS_ON_DEVICE_KEY = "TIPS_ON_DEVICE_KEY";
    public static final String REQUEST_TOKEN_KEY = "PAX_PINPAD_REQUEST_TOKEN";
    /**
     * Fallbacks used when Settings holds no port or timeout; the timeout is in seconds.
     */
    public static final int DEFAULT_PORT = 10009;
    public static final int DEFAULT_TIMEOUT_SECONDS = 60;

    /**
     * The ResultCode the terminal returns for success; any other value, including null, is treated
     * as a failure by the callbacks below.
     */
    public static final String SUCCESS_RESULT_CODE = "000000";

    /**
     * Saved in Settings by name(), so renaming a constant makes saved choices fall back to the
     * default in getConnectionType.
     */
    public enum ConnectionType {
        LAN,
        Bluetooth,
        USB,
        Integrated;

        // a terminal beside the register, reached over a cable or the network (not the device the app runs on)
        public boolean isStandaloneType() {
            return this != Integrated;
        }
    }

    private static final PaxDeviceController sInstance = new PaxDeviceController();

    /**
     * null means not yet loaded from Settings; resetConnectionTypeCache sets the type back to null
     * so the next read goes to Settings again.
     */
    private static ConnectionType sConnectionType;
    private static Boolean sLineItemsDisplayEnabled;

    /**
     * A single worker thread, so terminal requests run one after another in submission order, and
     * LinkCall callbacks run on this thread, not the caller's.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * The link whose ProcessTrans is in flight, read by cancelTransaction from another thread;
     * volatile so that thread sees the latest value.
     */
    private volatile PosLink mCurrentLink;
    /**
     * ECRRefNum counter kept only in memory; it starts at 0 with the instance.
     */
    private int mEcrReference;

    public static PaxDeviceController getInstance() {
        return sInstance;
    }

    public static ConnectionType getConnectionType() {
        if (sConnectionType == null) {
            String saved = Settings.getString(CONNECTION_TYPE_KEY);
            ConnectionType type = null;
            // Matches the saved string against each constant's name; a missing or unknown value
            // leaves type null.
            for (ConnectionType value : ConnectionType.values()) {
                if (value.name().equals(saved)) {
                    type = value;
                }
            }
            // Falls back to Integrated on a PAX smart POS and to LAN otherwise; the fallback is
            // cached but not written to Settings.
            if (type == null) {
                type = ICDevice.isPaxSmartPosTerminal() ? ConnectionType.Integrated : ConnectionType.LAN;
            }
            sConnectionType = type;
        }
        return sConnectionType;
    }

    public static void setConnectionType(ConnectionType connectionType) {
        // Writes Settings and the cache together so later reads agree.
        Settings.putString(CONNECTION_TYPE_KEY, connectionType.name());
        sConnectionType = connectionType;
    }

    public static void resetConnectionTypeCache() {
        sConnectionType = null;
    }

    public static void setLineItemsDisplayEnabled(boolean enabled) {
        // Only the cache changes; Settings is not written here.
        sLineItemsDisplayEnabled = enabled;
    }

    private static boolean isLineItemsDisplayEnabled() {
        if (sLineItemsDisplayEnabled == null) {
            sLineItemsDisplayEnabled = Settings.getBool(LINE_ITEMS_DISPLAY_KEY, false);
        }
        // Display counts as enabled only on a standalone link: setting on with LAN gives true,
        // with Integrated gives false.
        return sLineItemsDisplayEnabled && getConnectionType().isStandaloneType();
    }

    /** Whether a PAX terminal is set up (Settings › PIN pad): its link has what it needs. */
    public static boolean isSetUp() {
        // Builds the setting only to see whether it throws: LAN without an IP or Bluetooth without
        // a MAC address gives false; USB and Integrated need no address here.
        try {
            getCommSetting();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static CommSetting getCommSetting() throws Exception {
        CommSetting setting = new CommSetting();
        // Seconds become a millisecond string: the default 60 is sent as "60000".
        setting.setTimeOut(String.valueOf(Settings.getInt(TIMEOUT_KEY, DEFAULT_TIMEOUT_SECONDS) * 1000));
        switch (getConnectionType()) {
            case LAN:
                String ip = Settings.getString(IP_ADDRESS_KEY);
                if (TextUtils.isEmpty(ip)) {
                    // The exception message names the missing value; process passes it to onError.
                    throw new Exception("No PAX terminal IP address in iCR Settings");
                }
                setting.setType(CommSetting.TCP);
                setting.setDestIP(ip);
                // The port falls back to DEFAULT_PORT when unset.
                setting.setDestPort(String.valueOf(Settings.getInt(PORT_KEY, DEFAULT_PORT)));
                break;
            case Bluetooth:
                String macAddress = Settings.getString(MAC_ADDRESS_KEY);
                if (TextUtils.isEmpty(macAddress)) {
                    throw new Exception("No PAX terminal Bluetooth address in iCR Settings");
                }
                setting.setType(CommSetting.BT);
                setting.setMacAddr(macAddress);
                break;
            case USB:
                setting.setType(CommSetting.USB);
                break;
            default:
                // Integrated reaches the terminal the app runs on through Android AIDL.
                setting.setType(CommSetting.AIDL);
                break;
        }
        return setting;
    }

    /**
     * One process run: prepare attaches the request before ProcessTrans, then onProcessed is
     * called on success or onError otherwise.
     */
    private interface LinkCall {
        void prepare(PosLink link);

        void onProcessed(PosLink link, ProcessTransResult result);

        void onError(String errorMessage);
    }

    private void process(final LinkCall call) {
        final CommSetting setting;
        // The setting is built on the caller's thread, so a missing address fails at once: onError
        // runs synchronously and nothing is queued.
        try {
            setting = getCommSetting();
        } catch (Exception e) {
            log(TAG, e.getMessage());
            call.onError(e.getMessage());
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    PosLink link = new PosLink(ActivityManagerBase.getApplicationContext());
                    link.SetCommSetting(setting);
                    call.prepare(link);
                    // Set just before the blocking ProcessTrans so cancelTransaction can reach
                    // this link, and cleared once it returns.
                    mCurrentLink = link;
                    ProcessTransResult result = link.ProcessTrans();
                    mCurrentLink = null;
                    log(TAG, String.format("ProcessTrans: %s %s", result.Code, result.Msg));
                    // A link-level failure reports result.Msg, or the code's name when Msg is
                    // empty; the terminal's own ResultCode is checked later in onProcessed.
                    if (result.Code != ProcessTransResult.ProcessTransResultCode.OK) {
                        call.onError(TextUtils.isEmpty(result.Msg) ? result.Code.name() : result.Msg);
                        return;
                    }
                    call.onProcessed(link, result);
                } catch (Exception e) {
                    mCurrentLink = null;
                    log(TAG, "PosLink failed: " + e);
                    call.onError(e.getMessage());
                }
            }
        });
    }

    @Override
    public boolean isOperationSupported(DeviceOperation operation) {
        // DEVICE_CHECK and BATCH_CLOSE are always supported, DISPLAY_MESSAGE only with line-item
        // display on a standalone link, and TIP_REQUEST only when TIPS_ON_DEVICE_KEY is set.
        switch (operation) {
            case DEVICE_CHECK:
            case BATCH_CLOSE:
                return true;
            case DISPLAY_MESSAGE:
                return isLineItemsDisplayEnabled();
            case TIP_REQUEST:
                return Settings.getBool(TIPS_ON_DEVICE_KEY, false);
            default:
                return false;
        }
    }

    @Override
    public void connect() {
        // No link is opened here: the status moves straight to CONNECTED then INITIALIZED, and
        // each request opens its own PosLink in process.
        log(TAG, String.format("Connect (%s)...", getConnectionType()));
        setDeviceStatus(DeviceStatus.CONNECTED, getLocalizedString(R.string.pinpad_connected));
        setDeviceStatus(DeviceStatus.INITIALIZED, getLocalizedString(R.string.pinpad_initialized));
    }

    @Override
    public void disconnect() {
        log(TAG, "Disconnect");
        // Cancelling first may move PROGRESS back to INITIALIZED before DISCONNECTED is set.
        cancelTransaction();
        setDeviceStatus(DeviceStatus.DISCONNECTED, null);
    }

    @Override
    public void beginSaleWithAmount(int cents) {
        log(TAG, String.format(Locale.US, "New sale with cents: %d", cents));
        setDeviceStatus(DeviceStatus.PROGRESS, getLocalizedString(R.string.pinpad_processing_payment));
        // The amount is sent as a whole-cents string: 1250 becomes "1250".
        PaymentRequest request = newPaymentRequest("SALE", cents);
        // With REQUEST_TOKEN_KEY set, the sale carries a TokenRequest tag in ExtData;
        // getTransactionInfo reads any Token tag back from the response's ExtData.
        if (Settings.getBool(REQUEST_TOKEN_KEY, false)) {
            request.ExtData = "<TokenRequest>1</TokenRequest>";
        }
        sendTransactionRequest(request);
    }

    @Override
    public void beginRefundWithAmount(int cents, String sourceTransactionId) {
        log(TAG, String.format(Locale.US, "New refund with cents: %d", cents));
        setDeviceStatus(DeviceStatus.PROGRESS, getLocalizedString(R.string.pinpad_processing_refund));
        PaymentRequest request = newPaymentRequest("RETURN", cents);
        // Without a source id the refund goes out unlinked, as a plain RETURN.
        if (!TextUtils.isEmpty(sourceTransactionId)) {
            request.OrigRefNum = sourceTransactionId;
        }
        sendTransactionRequest(request);
    }

    @Override
    public void beginVoidWithAmount(int cents, String sourceTransactionId) {
        log(TAG, String.format(Locale.US, "New void of %s with cents: %d", sourceTransactionId, cents));
        // A void needs the original RefNum; without it the listener gets an error and no request
        // is sent.
        if (TextUtils.isEmpty(sourceTransactionId)) {
            notifyListenerOnTransactionError(getLocalizedString(R.string.pinpad_void_not_supported));
            return;
        }
        setDeviceStatus(DeviceStatus.PROGRESS, getLocalizedString(R.string.pinpad_processing_void));
        PaymentRequest request = newPaymentRequest("VOID", cents);
        request.OrigRefNum = sourceTransactionId;
        sendTransactionRequest(request);
    }

    @Override
    public void cancelTransaction() {
        // Reads the volatile field once, so a concurrent clear can't null it between the check and
        // the call; the base class then resets PROGRESS.
        PosLink link = mCurrentLink;
        if (link != null) {
            link.CancelTrans();
        }
        super.cancelTransaction();
    }

    @Override
    public void performOperation(DeviceOperation operationCode, Object params) {
        // With no listener nothing could receive the answer, so nothing is sent.
        if (mDeviceListener == null) {
            return;
        }
        if (!isOperationSupported(operationCode)) {
            mDeviceListener.onOperationCompleted(false, getLocalizedString(R.string.pinpad_operation_not_supported), null);
            return;
        }
        final ManageRequest manageRequest = new ManageRequest();
        // Batch close uses a BatchRequest; every other operation fills manageRequest, and prepare
        // attaches whichever one is set.
        BatchRequest batchRequest = null;
        switch (operationCode) {
            case BATCH_CLOSE:
                batchRequest = new BatchRequest();
                batchRequest.TransType = batchRequest.ParseTransType("BATCHCLOSE");
                batchRequest.EDCType = batchRequest.ParseEDCType("ALL");
                break;
            case DISPLAY_MESSAGE:
                // params is either a Map with "Message" and "ItemsCount" or the message itself;
                // e.g. {Message: "Burger", ItemsCount: 3} shows title "Items: 3" and text
                // "Burger".
                Map<?, ?> lines = params instanceof Map ? (Map<?, ?>) params : null;
                Object message = lines != null ? lines.get("Message") : params;
                Object itemsCount = lines != null ? lines.get("ItemsCount") : null;
                manageRequest.TransType = manageRequest.ParseTransType("SHOWMESSAGE");
                manageRequest.Title = itemsCount != null ? String.format("Items: %s", itemsCount) : "";
                manageRequest.DisplayMessage = message != null ? message.toString() : "";
                break;
            case TIP_REQUEST:
                manageRequest.TransType = manageRequest.ParseTransType("INPUTTEXT");
                manageRequest.Title = "Tip amount";
                // Input is capped at 7 characters and read as cents by centsToAmount, so "1500"
                // gives 15.0.
                manageRequest.MAXLength = "7";
                break;
            default:
                // Only DEVICE_CHECK reaches here, since unsupported operations returned earlier;
                // the INIT response supplies the serial number SN.
                manageRequest.TransType = manageRequest.ParseTransType("INIT");
                break;
        }
        final BatchRequest finalBatchRequest = batchRequest;
        final DeviceOperation operation = operationCode;
        process(new LinkCall() {
            @Override
            public void prepare(PosLink link) {
                if (finalBatchRequest != null) {
                    link.BatchRequest = finalBatchRequest;
                } else {
                    link.ManageRequest = manageRequest;
                }
            }

            @Override
            public void onProcessed(PosLink link, ProcessTransResult result) {
                // Reads the response that matches the request prepare attached.
                String resultCode = finalBatchRequest != null ? link.BatchResponse.ResultCode : link.ManageResponse.ResultCode;
                String resultText = finalBatchRequest != null ? link.BatchResponse.ResultTxt : link.ManageResponse.ResultTxt;
                if (!SUCCESS_RESULT_CODE.equals(resultCode)) {
                    notifyListenerOnOperationCompleted(false, formattedErrorMessage(resultText, resultCode), null);
                    return;
                }
                Object resultObject = null;
                // Only tip and device check carry a result object; batch close and message display
                // report success with null.
                if (operation == DeviceOperation.TIP_REQUEST) {
                    resultObject = centsToAmount(link.ManageResponse.Text);
                } else if (operation == DeviceOperation.DEVICE_CHECK) {
                    resultObject = link.ManageResponse.SN;
                }
                notifyListenerOnOperationCompleted(true, null, resultObject);
            }

            @Override
            public void onError(String errorMessage) {
                notifyListenerOnOperationCompleted(false, errorMessage, null);
            }
        });
    }

    private PaymentRequest newPaymentRequest(String transType, int cents) {
        PaymentRequest request = new PaymentRequest();
        // Every payment goes out with CREDIT tender.
        request.TenderType = request.ParseTenderType("CREDIT");
        request.TransType = request.ParseTransType(transType);
        request.Amount = String.valueOf(cents);
        // Pre-increment: the first request gets "1", the next "2"; this runs on the caller's
        // thread, not the executor.
        request.ECRRefNum = String.valueOf(++mEcrReference);
        return request;
    }

    private void sendTransactionRequest(final PaymentRequest request) {
        process(new LinkCall() {
            @Override
            public void prepare(PosLink link) {
                link.PaymentRequest = request;
            }

            @Override
            public void onProcessed(PosLink link, ProcessTransResult result) {
                PaymentResponse response = link.PaymentResponse;
                // Reports an error when ProcessTrans returned OK but the link holds no
                // PaymentResponse.
                if (response == null) {
                    notifyListenerOnTransactionError("Could not parse response");
                    return;
                }
                if (!SUCCESS_RESULT_CODE.equals(response.ResultCode)) {
                    notifyListenerOnTransactionError(formattedErrorMessage(response.ResultTxt, response.ResultCode));
                    return;
                }
                // Success returns the status to INITIALIZED before the listener hears the result.
                setDeviceStatus(DeviceStatus.INITIALIZED, null);
                if (mDeviceListener != null) {
                    mDeviceListener.onTransactionCompleted(getTransactionInfo(response), null);
                }
            }

            @Override
            public void onError(String errorMessage) {
                notifyListenerOnTransactionError(errorMessage);
            }
        });
    }

    private void notifyListenerOnTransactionError(String errorMessage) {
        // Leaves the status alone unless it is PROGRESS; a null message becomes the localized
        // unknown-error text.
        if (getDeviceStatus() == DeviceStatus.PROGRESS) {
            setDeviceStatus(DeviceStatus.INITIALIZED, null);
        }
        if (mDeviceListener != null) {
            if (errorMessage == null) {
                errorMessage = getLocalizedString(R.string.error_unknown);
            }
            mDeviceListener.onTransactionCompleted(null, errorMessage);
        }
    }

    private void notifyListenerOnOperationCompleted(boolean success, String errorMessage, Object resultObject) {
        if (mDeviceListener != null) {
            mDeviceListener.onOperationCompleted(success, errorMessage, resultObject);
        }
    }

    private static double centsToAmount(String cents) {
        try {
            // Whole cents divided by 100: "1250" gives 12.5; null, blank or non-numeric text such
            // as "12.50" gives 0.0 through the catch.
            return Long.parseLong(cents.trim()) / 100.0;
        } catch (Exception e) {
            return 0.0;
        }
    }

    private TransactionInfo getTransactionInfo(PaymentResponse response) {
        TransactionInfo transactionInfo = new TransactionInfo();
        // Always true on the shown path, since onProcessed checks ResultCode before calling this.
        transactionInfo.mIsSuccessful = SUCCESS_RESULT_CODE.equals(response.ResultCode);
        transactionInfo.mResultMessage = response.ResultTxt;

        transactionInfo.mApprovedAmount = centsToAmount(response.ApprovedAmount);
        // The tip is read from the TipAmount tag in ExtData, also in cents; a missing or
        // non-numeric value gives 0.0.
        transactionInfo.mTipAmount = centsToAmount(POSLinkCommon.readFromExt(response.ExtData, "TipAmount"));

        transactionInfo.mTransactionId = response.RefNum;
        transactionInfo.mAuthorizationCode = response.AuthCode;
        // The terminal's BogusAccountNum serves as the masked PAN here and under MaskedPan below.
        transactionInfo.mMaskedPan = TransactionReceiptData.formattedMaskedPan(response.BogusAccountNum);
        transactionInfo.mCardType = response.CardType;

        // kept with the payment: DBCreditCardToken reads Token, ExpDate, CardType and MaskedPan from it
        try {
            JSONObject raw = new JSONObject();
            raw.put("ResultCode", response.ResultCode);
            raw.put("ResultTxt", response.ResultTxt);
            raw.put("RefNum", response.RefNum);
            raw.put("AuthCode", response.AuthCode);
            raw.put("HostCode", response.HostCode);
            raw.put("ApprovedAmount", response.ApprovedAmount);
            raw.put("CardType", response.CardType);
            raw.put("MaskedPan", response.BogusAccountNum);
            raw.put("Timestamp", response.Timestamp);
            raw.put("Token", POSLinkCommon.readFromExt(response.ExtData, "Token"));
            raw.put("ExpDate", POSLinkCommon.readFromExt(response.ExtData, "ExpDate"));
            raw.put("ExtData", response.ExtData);
            transactionInfo.mRawResponse = raw.toString();
        } catch (Exception e) {
            // If any put throws, the SDK's own RawResponse text is stored instead, without the
            // keys listed above.
            transactionInfo.mRawResponse = response.RawResponse;
        }
        return transactionInfo;
    }
}
