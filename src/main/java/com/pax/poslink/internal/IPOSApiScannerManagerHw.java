/*
 * Declares the scanner hardware calls to open, read with an int argument returning a ScanResult,
 * stop and close, each able to throw PaxScannerHwException.
 */
package com.pax.poslink.internal;

import com.pax.poslink.entity.ScanResult;
import com.pax.poslink.exceptions.PaxScannerHwException;

public interface IPOSApiScannerManagerHw {
    void scanClose() throws PaxScannerHwException;
    void scanOpen() throws PaxScannerHwException;
    ScanResult scanRead(int arg0) throws PaxScannerHwException;
    void scanStop() throws PaxScannerHwException;
}
