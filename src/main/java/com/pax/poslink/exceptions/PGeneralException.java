/*
 * Base of the peripheral exceptions: a module name, the code the device layer reported and a
 * readable message, all folded into the exception message.
 */
package com.pax.poslink.exceptions;

public class PGeneralException extends Exception {
    private final String errMsg;

    public PGeneralException(String module, int errCodeFromBasement, String errMsg) {
        super(module + " ERROR " + errCodeFromBasement + ": " + errMsg);
        this.errMsg = errMsg;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
