/*
 * Base for payment terminal drivers: it holds one DeviceListener and the current DeviceStatus,
 * leaves the terminal-specific requests abstract, and gives subclasses helpers to report status,
 * build error text from a result code, fetch localized strings and log. Subclasses change state
 * through setDeviceStatus, which also notifies the listener; cancelTransaction here only resets
 * PROGRESS to INITIALIZED.
 */
package com.velmeren.Devices;

import android.text.TextUtils;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PaymentDeviceController {

    public enum DeviceOperation {
        DEVICE_CHECK,
        BATCH_CLOSE,
        DISPLAY_MESSAGE,
        TIP_REQUEST
    }

    public enum DeviceStatus {
        DISCONNECTED,
        CONNECTED,
        INITIALIZED,
        PROGRESS
    }

    public interface DeviceListener {
        void onDeviceStatusChanged(DeviceStatus status, String message);

        void onTransactionCompleted(TransactionInfo transactionInfo, String errorMessage);

        void onOperationCompleted(boolean success, String errorMessage, Object resultObject);
    }

    /**
     * Protected so subclasses can deliver transaction and operation results directly; it may be
     * null, so callers check it first.
     */
    protected DeviceListener mDeviceListener;

    /**
     * Starts as DISCONNECTED and changes only through setDeviceStatus.
     */
    private DeviceStatus mDeviceStatus = DeviceStatus.DISCONNECTED;

    public void setDeviceListener(DeviceListener listener) {
        mDeviceListener = listener;
    }

    public DeviceStatus getDeviceStatus() {
        return mDeviceStatus;
    }

    protected void setDeviceStatus(DeviceStatus status, String message) {
        mDeviceStatus = status;
        log(getClass().getSimpleName(), String.format("Status: %s %s", status, message == null ? "" : message));
        if (mDeviceListener != null) {
            mDeviceListener.onDeviceStatusChanged(status, message);
        }
    }

    public abstract boolean isOperationSupported(DeviceOperation operation);

    public abstract void connect();

    public abstract void disconnect();

    public abstract void beginSaleWithAmount(int cents);

    public abstract void beginRefundWithAmount(int cents, String sourceTransactionId);

    public abstract void beginVoidWithAmount(int cents, String sourceTransactionId);

    public abstract void performOperation(DeviceOperation operationCode, Object params);

    public void cancelTransaction() {
        if (mDeviceStatus == DeviceStatus.PROGRESS) {
            setDeviceStatus(DeviceStatus.INITIALIZED, null);
        }
    }

    // name of the asset (without ".json") holding [{code, message}] for the device's result codes
    protected String getResponseCodesJsonFileName() {
        return null;
    }

    /**
     * A description from the response-code asset replaces the terminal's text, and empty text
     * falls back to the unknown-error string; the code is appended in parentheses when present, so
     * ("Declined", "12") with no asset entry gives "Declined (12)".
     */
    protected String formattedErrorMessage(String message, String code) {
        String description = getResponseCodeDescription(code);
        if (!TextUtils.isEmpty(description)) {
            message = description;
        }
        if (TextUtils.isEmpty(message)) {
            message = getLocalizedString(R.string.error_unknown);
        }
        return TextUtils.isEmpty(code) ? message : String.format("%s (%s)", message, code);
    }

    /**
     * Returns null when no asset is named (the base returns null), when the code is empty or when
     * the file doesn't load; otherwise the first entry with an equal code supplies its message, or
     * null if that entry has none.
     */
    private String getResponseCodeDescription(String code) {
        String fileName = getResponseCodesJsonFileName();
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(code)) {
            return null;
        }
        JSONArray codes = AssetManager.loadJSONArray(fileName + ".json");
        if (codes == null) {
            return null;
        }
        for (int i = 0; i < codes.length(); i++) {
            JSONObject entry = codes.optJSONObject(i);
            if (entry != null && code.equals(entry.optString("code"))) {
                return entry.optString("message", null);
            }
        }
        return null;
    }

    protected static String getLocalizedString(int resId) {
        return LocalizationManager.getString(resId);
    }

    protected static void log(String tag, String message) {
        LogManager.logWithPrefix(tag, "%s", message);
    }
}
