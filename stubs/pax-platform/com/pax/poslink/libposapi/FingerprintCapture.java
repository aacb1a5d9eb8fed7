// Stands in for the PAX terminal's platform API: one captured finger, its image, quality and feature code.
package com.pax.poslink.libposapi;

public class FingerprintCapture {
    private final byte[] captureImage;
    private final int imageQuality;
    private final byte[] featureCode;

    FingerprintCapture(byte[] captureImage, int imageQuality, byte[] featureCode) {
        this.captureImage = captureImage;
        this.imageQuality = imageQuality;
        this.featureCode = featureCode;
    }

    public byte[] getCaptureImage() {
        return captureImage;
    }

    public int getImageQuality() {
        return imageQuality;
    }

    public byte[] getFeatureCode() {
        return featureCode;
    }
}
