/*
 * Formats Android log output: every message goes to Log.d or Log.e with a tag built as
 * IPP_<module>_<tag> and a text prefixed by the current time. The two short methods log under the
 * GL module, and the module variants let the caller choose the module.
 */
package com.pax.gl.extprinter.impl;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * log打印调式日志.
 */
class AppLog {

    /**
     * 各模块
     */
    public enum ELogModule {
        GL,
        DAL,
        EMV,
        IPPI,
        IPPS,
        IPPSI,
    }

    /**
     * 构造TAG.
     *
     * @param module 模块
     * @param tag    标签
     * @return TAG
     */
    public static String buildTag(ELogModule module, String tag) {
        // For module GL and tag "BarcodeCommand" this yields "IPP_GL_BarcodeCommand".
        StringBuffer sb = new StringBuffer();
        sb.append("IPP").append("_").append(module.name()).append("_").append(tag);
        return sb.toString();
    }

    /**
     * 构造Message.
     *
     * @param msg 原始的message
     * @return 带时间戳的message
     */
    public static String withTimestamp(String msg) {
        String timestamp;
        String format = "MM-dd HH:mm:ss.SSS";
        // A new formatter per call keeps SimpleDateFormat instances unshared between threads; the
        // stamp uses the default time zone and locale.
        SimpleDateFormat sf = new SimpleDateFormat(format);
        timestamp = sf.format(new Date());
        StringBuffer sb = new StringBuffer();
        sb.append(timestamp).append(" ").append(msg);
        return sb.toString();
    }

    public static void logDebug(String tag, String msg) {
        logDebugModule(ELogModule.GL, tag, msg);
    }

    public static void logError(String tag, String msg) {
        logErrorModule(ELogModule.GL, tag, msg);
    }

    public static void logDebugModule(ELogModule module, String tag, String msg) {
        Log.d(buildTag(module, tag), withTimestamp(msg));
    }

    public static void logErrorModule(ELogModule module, String tag, String msg) {
        Log.e(buildTag(module, tag), withTimestamp(msg));
    }

}
