/*
 * Forwards an exception unchanged to Log.exceptionLog.
 */
package com.pax.poslink.log;

import com.pax.poslink.Log;

public class FileLogger {

    public static void exception(Exception e) {
        Log.exceptionLog(e);
    }
}
