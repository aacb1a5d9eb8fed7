/*
 * Printer exception tagged PRINT, whose codes -1 to -11 each map to a fixed message in a static
 * table built at class load. The constructors pass the looked-up message to ModuleException, and
 * getErrMsg repeats the lookup with a fallback for codes outside the table.
 */
package com.pax.gl.extprinter.exception;

import java.util.HashMap;

public class PrintException extends ModuleException {
    public static final int ERR_UNKNOWN = -1;
    public static final int ERR_ARG = -2;
    public static final int ERR_PROTO_PACKAGE_TOO_LONG = -3;
    public static final int ERR_NOT_PRINT_COMPLETELY = -4;
    public static final int ERR_OUT_OF_PAPER = -5;
    public static final int ERR_DATA_FORMAT = -6;
    public static final int ERR_PRINTER_OVERHEAT = -7;
    public static final int ERR_PRINTER_FAULT = -8;
    public static final int ERR_PRINTER_VOLTAGE_LOW = -9;
    public static final int ERR_PRINTER_BUSY = -10;
    public static final int ERR_PRINTER_NOT_LOAD_FONT_LIBRARY = -11;
    /**
     * Filled by the static block below; get returns null for any code not listed.
     */
    private static HashMap<Integer, String> errMessages = new HashMap<>();
    /**
     * Fallback that getErrMsg returns for codes outside the table; nothing here assigns it, so it
     * stays empty.
     */
    private String unknownErrMsg = "";

    public PrintException(int errCode) {
        // errCode is autoboxed for the lookup; an unlisted code such as -12 yields a null message,
        // shown as PRINT#-12(null).
        super("PRINT", errCode, errMessages.get(errCode));
    }

    public PrintException(int errCode, String detail, Throwable cause) {
        super("PRINT", errCode, errMessages.get(errCode), detail, cause);
    }

    public PrintException(int errCode, Throwable cause) {
        super("PRINT", errCode, errMessages.get(errCode), cause);
    }

    public int getErrCode() {
        return this.errCode;
    }

    /**
     * Unlike CommException.getErrMsg, this does not return null; for example, code -12 is missing
     * from the table, so the empty fallback is returned.
     */
    public String getErrMsg() {
        String msg = errMessages.get(this.errCode);
        return msg != null ? msg : this.unknownErrMsg;
    }

    static {
        errMessages.put(-1, "unknown error");
        errMessages.put(-2, "invalid argument");
        errMessages.put(-3, "data length too long");
        errMessages.put(-4, "not print completely");
        errMessages.put(-5, "printer out of paper");
        errMessages.put(-6, "data format error");
        errMessages.put(-7, "printer overheating");
        errMessages.put(-8, "printer fault");
        errMessages.put(-9, "printer voltage low");
        errMessages.put(-10, "printer is busy");
        errMessages.put(-11, "printer not load font library");
    }
}
