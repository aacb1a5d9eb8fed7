/*
 * Gates library logging by one static level, DEBUG_LEVEL_W by default, set through setDebugLevel.
 */
package com.pax.gl.extprinter.impl;

/**
 * GLExtPrinterDebug.
 */
public class GLExtPrinterDebug {

    public enum EDebugLevel {
        DEBUG_LEVEL_NONE,   // no output
        DEBUG_LEVEL_ALL,    // full debug
        DEBUG_LEVEL_W,      // error level
        DEBUG_LEVEL_E,
    }

    private static EDebugLevel debugLevel = EDebugLevel.DEBUG_LEVEL_W;

    public static void setDebugLevel(EDebugLevel level) {
        debugLevel = level;
    }

    static void logDebug(String tag, String msg) {
        // Debug messages appear only at DEBUG_LEVEL_ALL.
        if (debugLevel == EDebugLevel.DEBUG_LEVEL_ALL) {
            AppLog.logDebug(tag, msg);
        }
    }

    static void logError(String tag, String msg) {
        // Errors appear at every level except DEBUG_LEVEL_NONE, which silences all output.
        if (debugLevel == EDebugLevel.DEBUG_LEVEL_E || debugLevel == EDebugLevel.DEBUG_LEVEL_W || debugLevel == EDebugLevel.DEBUG_LEVEL_ALL) {
            AppLog.logError(tag, msg);
        }
    }
}
