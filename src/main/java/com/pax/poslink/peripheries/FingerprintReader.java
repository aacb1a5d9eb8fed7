/*
 * Gives the app one shared FingerprintDevice driver through a synchronized singleton and maps each
 * public call onto a single driver call. None of these methods returns a result: the capture calls
 * report back through the FingerprintListener passed in, with onSuccess carrying a
 * FingerprintResult and onError an integer code.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.entity.FingerprintResult;
import com.pax.poslink.internal.FingerprintDevice;
import com.pax.poslink.internal.FingerprintDeviceImpl;

public class FingerprintReader {
    private Context context;
    private FingerprintDevice driver;

    private static FingerprintReader instance;

    private FingerprintReader(Context context) {
        this.context = context;
        driver = new FingerprintDeviceImpl(context);
    }

    public static synchronized FingerprintReader getInstance(Context context) {
        if (instance == null) {
            // The context from the first call is stored as passed, not as the application context,
            // and goes to the driver; contexts passed on later calls are ignored.
            instance = new FingerprintReader(context);
        }
        return instance;
    }

    public void close() {
        driver.fingerClose();
    }

    public void open() {
        driver.fingerOpen();
    }

    public void stop() {
        driver.fingerStop();
    }

    /**
     * The outcome of the comparison is not returned here and is left entirely to the driver.
     */
    public void compareFeature(int fingerPosition, byte[] feature, byte[] fpRecord) {
        driver.fingerVerify(fingerPosition, feature, fpRecord);
    }

    public void extractFeature(int mode, FingerprintListener listener) {
        driver.fingerCapture(mode, listener);
    }

    /**
     * The scan mode and top crop line are passed through unchanged; the image or an error code
     * comes back through the listener.
     */
    public void extractImage(int scanMode, int topCropLine, FingerprintListener listener) {
        driver.fingerCaptureImg(scanMode, topCropLine, listener);
    }

    public void setTimeout(int timeout) {
        driver.setTimeOut(timeout);
    }

    public interface FingerprintListener {
        void onSuccess(FingerprintResult result);

        void onError(int code);
    }
}
