// Stands in for the PAX terminal's platform API: the camera scanner, which reads the codes a test holds in front of it.
package com.pax.api.scanner;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.Deque;

public class ScannerManager {
    private static final ScannerManager INSTANCE = new ScannerManager();

    private final Deque<ScanResult> inView = new ArrayDeque<>();
    private boolean open;
    private boolean frontCamera;

    public static ScannerManager getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized Boolean scanOpen() {
        open = true;
        return true;
    }

    public synchronized void setUseFrontCcd(boolean front) {
        frontCamera = front;
    }

    /** Reads every code in view, then completes; with nothing in view the scan is cancelled. */
    public void scanStart(ScannerListener listener) {
        boolean read = false;
        ScanResult result;
        while (open && (result = next()) != null) {
            listener.scanOnRead(result);
            read = true;
        }
        if (read) {
            listener.scanOnComplete();
        } else {
            listener.scanOnCancel();
        }
    }

    public synchronized void scanStop() {
        inView.clear();
    }

    public synchronized void scanClose() {
        open = false;
    }

    /** A barcode is held in front of the camera. */
    public synchronized void present(String format, String content) {
        inView.add(new ScanResult(format, content));
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized boolean isFrontCamera() {
        return frontCamera;
    }

    private synchronized ScanResult next() {
        return inView.poll();
    }
}
