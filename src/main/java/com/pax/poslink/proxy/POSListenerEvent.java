package com.pax.poslink.proxy;

import com.pax.poslink.util.LogStaticWrapper;

/**
 * Reports the start and the outcome of each command the POS listener handles.
 */
class POSListenerEvent {
    static void notifyStart(String message) {
        LogStaticWrapper.getLog().d("POSListener start: " + message);
    }

    static void notifyResult(String result) {
        LogStaticWrapper.getLog().d("POSListener result: " + result);
    }
}
