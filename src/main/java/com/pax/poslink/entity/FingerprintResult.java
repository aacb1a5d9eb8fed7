/*
 * Holds one fingerprint capture: bitmap, capture image and feature code as byte arrays, plus an
 * integer image quality, all read and written through plain accessors.
 */
package com.pax.poslink.entity;

public class FingerprintResult {
    /**
     * The arrays start null, and the setters keep the caller's array reference, so later changes
     * to that array show through the getters.
     */
    private byte[] bmpData;
    private byte[] captureImage;
    private byte[] featureCode;
    /**
     * Stays 0 until setImageQuality is called.
     */
    private int imageQuality;

    public byte[] getBmpData() {
        return bmpData;
    }

    public void setBmpData(byte[] bmpData) {
        this.bmpData = bmpData;
    }

    public byte[] getCaptureImage() {
        return captureImage;
    }

    public void setCaptureImage(byte[] captureImage) {
        this.captureImage = captureImage;
    }

    public byte[] getFeatureCode() {
        return featureCode;
    }

    public void setFeatureCode(byte[] featureCode) {
        this.featureCode = featureCode;
    }

    public int getImageQuality() {
        return imageQuality;
    }

    public void setImageQuality(int imageQuality) {
        this.imageQuality = imageQuality;
    }
}
