// Stands in for the PAX terminal's platform API: callbacks of a camera scan.
package com.pax.api.scanner;

public interface ScannerListener {
    void scanOnRead(ScanResult result);

    void scanOnComplete();

    void scanOnCancel();
}
