/*
 * Sits between screens and a PaymentDeviceController. Screens set an operation listener and a
 * transaction listener and call the begin and operation methods. The controller answers through
 * the DeviceListener methods here, which forward to whichever listeners are currently set.
 * Transaction calls first run connect, which re-registers this object as the controller's
 * listener, so when several wrappers share one controller the one used last receives the
 * callbacks.
 */
package com.velmeren.Devices;

import android.os.Handler;
import android.os.Looper;

import com.velmeren.Devices.PaymentDeviceController.DeviceOperation;
import com.velmeren.Devices.PaymentDeviceController.DeviceStatus;

/**
 * The payment terminal as the register sees it: passes requests to its controller and hands the
 * controller's answers to the screen's listeners on the main thread.
 */
public class PaymentDevice implements PaymentDeviceController.DeviceListener {

    public interface PinPadOperationListener {
        void onPinPadOperationCompleted(boolean success, String errorMessage, Object resultObject);
    }

    public interface PinPadTransactionListener {
        void onPinPadStatusChanged(DeviceStatus status, String message);

        void onPinPadTransactionCompleted(TransactionInfo transactionInfo, String errorMessage);
    }

    private final PaymentDeviceController mController;
    /**
     * Bound to the main looper; used to post callbacks that arrive on other threads.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private PinPadOperationListener mOperationListener;
    /**
     * Either listener may be null; callbacks read the field when they run, so a listener cleared
     * before a posted callback runs receives nothing.
     */
    private PinPadTransactionListener mTransactionListener;

    public PaymentDevice(PaymentDeviceController controller) {
        mController = controller;
        mController.setDeviceListener(this);
    }

    public void setOperationListener(PinPadOperationListener listener) {
        mOperationListener = listener;
    }

    public void setTransactionListener(PinPadTransactionListener listener) {
        mTransactionListener = listener;
    }

    public boolean isOperationSupported(DeviceOperation operation) {
        return mController.isOperationSupported(operation);
    }

    public void performOperation(DeviceOperation operation, Object params) {
        // Re-registers before each call because the controller holds only one listener, and
        // another caller may have replaced it through setDeviceListener.
        mController.setDeviceListener(this);
        mController.performOperation(operation, params);
    }

    public void connect() {
        mController.setDeviceListener(this);
        mController.connect();
    }

    public void disconnect() {
        mController.disconnect();
    }

    public void beginSale(int cents) {
        // connect runs first so this object is the registered listener and the controller can
        // update its status before the request starts.
        connect();
        mController.beginSaleWithAmount(cents);
    }

    public void beginRefund(int cents, String sourceTransactionId) {
        connect();
        mController.beginRefundWithAmount(cents, sourceTransactionId);
    }

    public void beginVoid(int cents, String sourceTransactionId) {
        connect();
        mController.beginVoidWithAmount(cents, sourceTransactionId);
    }

    public void cancelTransaction() {
        mController.cancelTransaction();
    }

    @Override
    public void onDeviceStatusChanged(final DeviceStatus status, final String message) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mTransactionListener != null) {
                    // Status updates go only to the transaction listener; the operation listener
                    // hears operation results alone.
                    mTransactionListener.onPinPadStatusChanged(status, message);
                }
            }
        });
    }

    @Override
    public void onTransactionCompleted(final TransactionInfo transactionInfo, final String errorMessage) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mTransactionListener != null) {
                    mTransactionListener.onPinPadTransactionCompleted(transactionInfo, errorMessage);
                }
            }
        });
    }

    @Override
    public void onOperationCompleted(final boolean success, final String errorMessage, final Object resultObject) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mOperationListener != null) {
                    mOperationListener.onPinPadOperationCompleted(success, errorMessage, resultObject);
                }
            }
        });
    }

    private void runOnMainThread(Runnable runnable) {
        // Runs inline when already on the main thread, keeping order with the caller; otherwise it
        // posts, and the listener runs later on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }
}
