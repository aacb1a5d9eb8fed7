// Stand-in for the Square reader SDK (an outside payment service that can't be had here): Square is always unavailable, nothing is approved.
package com.velmeren.Devices.Square;

import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.R;
import com.velmeren.UI.RootPage.ICApplication;
import com.velmeren.isskit.Helpers.LogManager;

/**
 * Each SquarePaymentDevice is built on an UnavailableController, and the private constructor keeps
 * getInstance as the only way to get one.
 */
public class SquarePaymentDevice extends PaymentDevice {

    /**
     * Controller whose every call fails at once: no operation is supported, connect reports
     * DISCONNECTED with the square_not_available message, and each sale, refund, void or operation
     * ends in a failed completion.
     */
    private static class UnavailableController extends PaymentDeviceController {
        @Override
        public boolean isOperationSupported(DeviceOperation operation) {
            return false;
        }

        @Override
        public void connect() {
            setDeviceStatus(DeviceStatus.DISCONNECTED, getLocalizedString(R.string.square_not_available));
        }

        @Override
        public void disconnect() {
            // Disconnecting keeps the same status but clears the message with null.
            setDeviceStatus(DeviceStatus.DISCONNECTED, null);
        }

        @Override
        public void beginSaleWithAmount(int cents) {
            decline();
        }

        @Override
        public void beginRefundWithAmount(int cents, String sourceTransactionId) {
            decline();
        }

        @Override
        public void beginVoidWithAmount(int cents, String sourceTransactionId) {
            decline();
        }

        @Override
        public void performOperation(DeviceOperation operationCode, Object params) {
            // Results go only to a registered listener; with none set, the call ends without any
            // notice.
            if (mDeviceListener != null) {
                mDeviceListener.onOperationCompleted(false, getLocalizedString(R.string.square_not_available), null);
            }
        }

        private void decline() {
            if (mDeviceListener != null) {
                // The transaction completes with null info and the not-available message, which is
                // how a decline reaches the listener here.
                mDeviceListener.onTransactionCompleted(null, getLocalizedString(R.string.square_not_available));
            }
        }
    }

    private static SquarePaymentDevice sInstance;

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance.
     */
    public static synchronized SquarePaymentDevice getInstance() {
        if (sInstance == null) {
            sInstance = new SquarePaymentDevice();
        }
        return sInstance;
    }

    private SquarePaymentDevice() {
        super(new UnavailableController());
    }

    /**
     * Only writes a log line; nothing is set up with the application.
     */
    public static void initSdk(ICApplication application) {
        LogManager.log("Square reader SDK is not available; Square payments are declined");
    }
}
