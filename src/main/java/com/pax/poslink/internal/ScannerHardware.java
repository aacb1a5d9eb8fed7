/*
 * Scanner lifecycle: start and stop scanning, wait up to a timeout for a ScanResult, and release
 * the hardware. Every failure throws PaxScannerHwException.
 */
package com.pax.poslink.internal;

import com.pax.poslink.entity.ScanResult;
import com.pax.poslink.exceptions.PaxScannerHwException;

public interface ScannerHardware {
    ScanResult scanResult(int timeout) throws PaxScannerHwException;

    void startScan() throws PaxScannerHwException;

    void stopScan() throws PaxScannerHwException;

    void release() throws PaxScannerHwException;
}
