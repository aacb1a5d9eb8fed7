/*
 * Writes log lines through a RealLog backend that can be swapped and starts as JavaRealLogImpl,
 * and also offers hex-formatting helpers for dumping messages. The instance methods v, d, e and
 * debugExceptionPrint read their caller's file, line and method from the stack and pass them to
 * writeLog. writeLog checks the LogSetting switches, reconfigures the backend when LogSetting has
 * flagged a change, writes one ERROR or DEBUG line, and then asks the backend to delete expired
 * logs. Backend configuration and writeLog both run under the Log.class lock, so the backend and
 * the LogSetting flags are read consistently across threads.
 */
package com.pax.poslink;

import com.pax.poslink.log.LogUtil;
import com.pax.poslink.util.JavaRealLogImpl;
import com.pax.poslink.util.RealLog;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class Log {


    /**
     * It is volatile so that a backend set by setRealLogImpl on one thread is seen by writers on
     * other threads; it is static and shared by every Log instance.
     */
    private volatile static RealLog realLog = new JavaRealLogImpl();


    private String logTag = "";
    private int logOffset = 0;
    private int logCount = 0;
    private int logFlag = 0;
    private int logLimit = 0;
    private int logSize = 0;

    public Log() {
        initLog();
    }


    public static void setRealLogImpl(RealLog l) {
        realLog = l;
        synchronized (Log.class) {
            realLog.configure();
        }
    }

    public void initLog() {
        try {
            synchronized (Log.class) {
                realLog.configure();
                // Clearing the flag after configure stops writeLog from reconfiguring on every
                // call; LogSetting sets it again when the output path or file name changes.
                LogSetting.setIsNeedConfigure(false);

            }
        } catch (Exception e) {
            // A configure failure of type Exception is passed to exceptionLog instead of being
            // thrown out of the constructor.
            Log.exceptionLog(e);
        }
    }

    public static void exceptionLog(Throwable e) {
        // Reports the exception's own top frame, where it was thrown, not the frame of the caller.
        // The line goes to realLog.error with the throwable attached and skips the LogSetting
        // checks that writeLog applies.
        StackTraceElement fun = e.getStackTrace()[0];
        String log = "{}" + "ERROR:[" + fun.getFileName() + "-" + fun.getLineNumber() + " ] " + e.getClass().getSimpleName() + " : " + e.getMessage();
        realLog.error(log, e);
    }

    public void v(String message) {
        writeCallerLog(LogSetting.LOGLEVEL.DEBUG, message);
    }

    public void d(String message) {
        writeCallerLog(LogSetting.LOGLEVEL.DEBUG, message);
    }

    public void e(String message) {
        writeCallerLog(LogSetting.LOGLEVEL.ERROR, message);
    }

    public void debugExceptionPrint(Throwable e) {
        writeCallerLog(LogSetting.LOGLEVEL.DEBUG, e.getClass().getSimpleName() + " : " + e.getMessage());
    }

    private void writeCallerLog(LogSetting.LOGLEVEL level, String message) {
        // Frame 0 is this method and frame 1 is v, d, e or debugExceptionPrint, so frame 2 is
        // their caller; calling this from any other depth would report the wrong site.
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        writeLog(level.ordinal(), caller.getFileName(), caller.getLineNumber(), caller.getMethodName(), message);
    }

    @Deprecated
    public void writeLog(int iLogLevel, String fileName, int lineNo, String funcName, String sLogMessage) {
        synchronized (Log.class) {
            // Each early return drops the message silently: a null message, logging switched off,
            // an output path that is not an existing directory, or a level above the configured
            // one.
            if (sLogMessage == null)
                return;
            if (!LogSetting.isLoggable()) {
                return;
            }
            File dir = new File(LogSetting.getOutputPath());
            if (!dir.isDirectory()) {

                return;
            }
            // ERROR has ordinal 0 and DEBUG has 1, so when LogSetting is at ERROR a DEBUG write (1
            // > 0) is dropped, while at DEBUG both levels pass.
            if (iLogLevel > LogSetting.getLevel().ordinal()) {
                return;
            }
            if (LogSetting.isIsNeedConfigure()) {
                // initLog takes the Log.class lock that this thread already holds; Java locks are
                // reentrant, so this does not deadlock, and the backend is reconfigured before
                // this line is written.
                initLog();
            }

            sLogMessage = LogUtil.filterLog(sLogMessage);

            String logLine = "";
            // ERROR lines go to realLog.error and DEBUG lines to realLog.info; both carry the
            // file, line, method, thread id and PosLink.getCurrentCom() after the message passes
            // through LogUtil.filterLog.
            if (iLogLevel == LogSetting.LOGLEVEL.ERROR.ordinal()) {
                logLine = "{}" + "ERROR:[" + fileName + "-" + lineNo + " ] " + funcName + " [ " + Thread.currentThread().getId() + " ] {" + PosLink.getCurrentCom() + "} :" + sLogMessage;
                realLog.error(logLine);

            }
            if (iLogLevel == LogSetting.LOGLEVEL.DEBUG.ordinal()) {
                logLine = "{}" + "DEBUG:[" + fileName + "-" + lineNo + " ] " + funcName + " [ " + Thread.currentThread().getId() + " ] {" + PosLink.getCurrentCom() + "} :" + sLogMessage;
                realLog.info(logLine);
            }

            // The expired-log cleanup runs after every line written, still inside the lock.
            realLog.deleteExpiredLog();
            return;
        }
    }


    public static final int CONVERT_HEX_SEND = 0;
    public static final int CONVERT_HEX_RECV = 1;


    static public String convert2Hex(String s, int flag) {
        String t;

        t = convert2Hex(s);
        // Any flag other than CONVERT_HEX_SEND gets the receive prefix.
        switch (flag) {
            case CONVERT_HEX_SEND:
                t = "Send Message =" + t;
                break;
            default:
                t = "Receive Message =" + t;
                break;
        }

        return t;
    }

    /**
     * Change the non-printable characters of the string to hex, encapsulated in []
     *
     * @param s is the string to be changed.
     * @return string changed, or an empty string when logging is off.
     */
    static public String convert2Hex(String s) {
        StringBuilder sb = new StringBuilder();
        if (!LogSetting.isLoggable())
            return "";

        for (int i = 0; i < s.length(); i++) {
            // Characters in 0x20..0x7F are copied as they are; anything else becomes bracketed
            // hex, so a newline (0x0A) becomes "[0a]".
            if (s.charAt(i) >= 0x20 && s.charAt(i) <= 0x7F) {
                sb.append(s.charAt(i));
            } else {
                sb.append("[");
                // Takes the high nibble, then the low nibble, of the char's low byte, and each
                // toHexString call yields one lower-case digit, so every escape is exactly two
                // digits.
                sb.append(Integer.toHexString((s.charAt(i) >> 4) & 0x0f));
                sb.append(Integer.toHexString(s.charAt(i) & 0x0f));
                sb.append("]");
            }
        }
        return sb.toString();
    }

    static public String convert2Hex(byte[] s, int offset, int len, int flag) {
        return convert2Hex("", s, offset, len, flag);
    }

    static public String convert2Hex(String prefix, byte[] s, int offset, int len, int flag) {
        try {
            // ISO-8859-1 maps each byte to the char of the same value 0..255, so the hex pass sees
            // the raw bytes; the prefix is joined on before conversion and is scanned too.
            return convert2Hex(prefix + new String(s, offset, len, "iso-8859-1"), flag);
        } catch (UnsupportedEncodingException e) {
            // On this exception the trace is printed and an empty string is returned.
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Get _file_
     *
     * @return String
     */
    static public String _FILE_() {
        // Frame 1 is the method that called _FILE_, so this names the caller's source file; _LINE_
        // and _FUNC_ read the same frame.
        return new Throwable().getStackTrace()[1].getFileName();
    }

    /**
     * Get _line_
     *
     * @return int
     */
    static public int _LINE_() {
        return new Throwable().getStackTrace()[1].getLineNumber();
    }

    /**
     * Get _function_
     *
     * @return String
     */
    static public String _FUNC_() {
        return new Throwable().getStackTrace()[1].getMethodName();
    }


}
