// Stands in for the PAX terminal's platform API: the laser scan head, which reads the codes a test holds in front of it.
package com.pax.api.scanner.hw;

import com.pax.api.DeviceException;
import com.pax.api.scanner.ScanResult;

import java.util.ArrayDeque;
import java.util.Deque;

public class ScannerManagerHw {
    private static final ScannerManagerHw INSTANCE = new ScannerManagerHw();

    private final Deque<ScanResult> inView = new ArrayDeque<>();
    private boolean open;
    private boolean stopped;

    public static ScannerManagerHw getInstance() {
        return INSTANCE;
    }

    public synchronized void scanOpen() {
        open = true;
        stopped = false;
    }

    public synchronized void scanClose() {
        open = false;
        notifyAll();
    }

    public synchronized void scanStop() {
        stopped = true;
        notifyAll();
    }

    /** Waits up to timeoutMs for a code in view; a stop ends the wait with -7, a timeout with -4. */
    public synchronized ScanResult scanRead(int timeoutMs) throws InterruptedException {
        if (!open) {
            throw new DeviceException(-3, "scanner not open");
        }
        stopped = false;
        long end = System.currentTimeMillis() + timeoutMs;
        while (inView.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (stopped || !open) {
                throw new DeviceException(-7, "scan stopped");
            }
            if (left <= 0) {
                throw new DeviceException(-4, "nothing read");
            }
            wait(left);
        }
        return inView.poll();
    }

    /** A barcode is held in front of the scan head. */
    public synchronized void present(String format, String content) {
        inView.add(new ScanResult(format, content));
        notifyAll();
    }
}
