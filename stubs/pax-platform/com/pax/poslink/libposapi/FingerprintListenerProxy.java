// Stands in for the PAX terminal's platform API: callbacks of a fingerprint capture.
package com.pax.poslink.libposapi;

public interface FingerprintListenerProxy {
    void onSuccess(FingerprintCapture capture);

    void onError(int code);
}
