/*
 * Fingerprint sensor operations: open, close, stop, timeout, two-template verification, and
 * capture calls that report asynchronously through a FingerprintReader listener.
 */
package com.pax.poslink.internal;

import com.pax.poslink.peripheries.FingerprintReader;

public interface FingerprintDevice {
    void fingerClose();
    void fingerOpen();
    void fingerStop();
    void fingerCapture(int time, FingerprintReader.FingerprintListener mFingerprintListener);
    void fingerCaptureImg(int time,int imageType, FingerprintReader.FingerprintListener mFingerprintListener);
    int fingerVerify(int type, byte[] template, byte[] trial);
    void setTimeOut(int time);
}
