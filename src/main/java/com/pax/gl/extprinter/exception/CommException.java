/*
 * Communication exception tagged with the module name COMM, whose message text is looked up by
 * error code in a static table filled once when the class loads.
 */
package com.pax.gl.extprinter.exception;

import java.util.HashMap;

public class CommException extends ModuleException {
    public static final int ERR_CONN = -1;
    public static final int ERR_SEND = -2;
    public static final int ERR_RECV = -3;
    /**
     * Maps -1, -2 and -3 to their messages; any other code gets a null message, which
     * ModuleException's string concatenation renders as "null".
     */
    private static HashMap<Integer, String> errMessages;

    public CommException(int errCode) {
        super("COMM", errCode, errMessages.get(Integer.valueOf(errCode)));
    }

    public CommException(int errCode, String detail, Throwable cause) {
        super("COMM", errCode, errMessages.get(Integer.valueOf(errCode)), detail, cause);
    }

    public CommException(int errCode, Throwable cause) {
        super("COMM", errCode, errMessages.get(Integer.valueOf(errCode)), cause);
    }

    public int getErrCode() {
        return this.errCode;
    }

    /**
     * Repeats the table lookup rather than returning the stored message; for a code outside the
     * table this returns null.
     */
    public String getErrMsg() {
        return errMessages.get(Integer.valueOf(this.errCode));
    }

    static {
        errMessages = new HashMap<>();
        errMessages.put(Integer.valueOf(-1), "connect error");
        errMessages.put(Integer.valueOf(-2), "send error");
        errMessages.put(Integer.valueOf(-3), "recv error");
    }
}
