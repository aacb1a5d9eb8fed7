/*
 * Lazily creates one shared Log; a volatile field with double-checked locking makes sure only one
 * is built and every thread sees it fully built.
 */
package com.pax.poslink.util;

import com.pax.poslink.Log;

public class LogStaticWrapper {
    private static volatile Log log;

    public static Log getLog() {
        if (log == null) {
            synchronized (LogStaticWrapper.class) {
                if (log == null) {
                    log = new Log();
                }
            }
        }
        return log;
    }
}
