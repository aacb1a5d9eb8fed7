// Stands in for the PAX terminal's platform API: captures from the fingerprint sensor, reported through a listener.
package com.pax.poslink.libposapi;

import com.pax.api.fingerprint.PaxFingerprintManager;

import java.security.MessageDigest;
import java.util.Arrays;

public class FingerprintManageProxy {
    public static final int ERROR_NO_FINGER = -2;
    public static final int ERROR_DEVICE = -1;
    private static final FingerprintManageProxy INSTANCE = new FingerprintManageProxy();

    public static FingerprintManageProxy getInstance() {
        return INSTANCE;
    }

    /** The feature code is a digest of the image, so the same finger gives the same code. */
    public void fingerCapture(int mode, FingerprintListenerProxy listener) {
        capture(0, listener);
    }

    /** Drops topCropLine leading bytes of the image before reporting it. */
    public void fingerCaptureImg(int scanMode, int topCropLine, FingerprintListenerProxy listener) {
        capture(topCropLine, listener);
    }

    private void capture(int crop, FingerprintListenerProxy listener) {
        byte[] image;
        try {
            image = PaxFingerprintManager.getInstance().waitForFinger();
        } catch (Exception e) {
            listener.onError(ERROR_DEVICE);
            return;
        }
        if (image == null) {
            listener.onError(ERROR_NO_FINGER);
            return;
        }
        int dark = 0;
        for (byte b : image) {
            dark += (b & 0xFF) < 128 ? 1 : 0;
        }
        try {
            byte[] feature = MessageDigest.getInstance("SHA-256").digest(image);
            listener.onSuccess(new FingerprintCapture(Arrays.copyOfRange(image, Math.min(crop, image.length), image.length),
                    image.length == 0 ? 0 : dark * 100 / image.length, feature));
        } catch (Exception e) {
            listener.onError(ERROR_DEVICE);
        }
    }
}
