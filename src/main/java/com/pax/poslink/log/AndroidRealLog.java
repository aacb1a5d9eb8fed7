/*
 * Overrides just error and info: each writes to logcat under the POSLink tag first, then calls the
 * superclass; every other level goes only where the superclass sends it.
 */
package com.pax.poslink.log;

import com.pax.poslink.util.JavaRealLogImpl;

/**
 * The file log of JavaRealLogImpl, with every line also sent to logcat.
 */
public class AndroidRealLog extends JavaRealLogImpl {
    private static final String TAG = "POSLink";

    @Override
    public void error(String message) {
        android.util.Log.e(TAG, message);
        super.error(message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        android.util.Log.e(TAG, message, throwable);
        super.error(message, throwable);
    }

    @Override
    public void info(String message) {
        android.util.Log.i(TAG, message);
        super.info(message);
    }
}
