// Stands in for the PAX terminal's platform API: the fingerprint sensor, holding the finger a test lays on it.
package com.pax.api.fingerprint;

import com.pax.api.DeviceException;

import java.util.Arrays;

public class PaxFingerprintManager {
    private static final PaxFingerprintManager INSTANCE = new PaxFingerprintManager();

    private boolean open;
    private int timeoutMs = 10000;
    private byte[] finger;

    public static PaxFingerprintManager getInstance() {
        return INSTANCE;
    }

    public synchronized void fingerOpen() {
        open = true;
    }

    public synchronized void fingerClose() {
        open = false;
    }

    public synchronized void fingerStop() {
        notifyAll();
    }

    public synchronized void setTimeOut(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /** 1 when the two feature codes are the same finger, else 0. */
    public synchronized int fingerVerify(int type, byte[] template, byte[] trial) {
        if (!open) {
            throw new DeviceException(-1, "sensor not open");
        }
        return template != null && Arrays.equals(template, trial) ? 1 : 0;
    }

    /** A finger is laid on the sensor (its image bytes), or lifted with null. */
    public synchronized void place(byte[] image) {
        finger = image;
        notifyAll();
    }

    /** Waits up to the timeout for a finger; null when none came or the capture was stopped. */
    public synchronized byte[] waitForFinger() throws InterruptedException {
        if (!open) {
            throw new DeviceException(-1, "sensor not open");
        }
        if (finger == null) {
            wait(timeoutMs);
        }
        return finger;
    }
}
