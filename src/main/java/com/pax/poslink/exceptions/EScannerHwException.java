/*
 * Hardware scanner error kinds, each with the code the scanner reports and an English message.
 */
package com.pax.poslink.exceptions;

/**
 * Hardware failures use negative codes from -2 to -7, and the service and argument errors use
 * positive codes. Codes 97, 98 and 100 match those of the other device enums.
 */
public enum EScannerHwException {
    SCANNER_HW_ERR_NO_MODULE(-2, "NO SCANNER MODULE"),
    SCANNER_HW_ERR_EXECUTE(-3, "EXECUTE ERROR"),
    SCANNER_HW_ERR_OUT_OF_TIME(-4, "TIMEOUT"),
    SCANNER_HW_ERR_SEND_SIGNAL(-5, "SEND SIGNAL ERROR"),
    SCANNER_HW_ERR_COMMUNICATION(-6, "COMMUNICATION ERROR"),
    SCANNER_HW_ERR_USER_STOP_OP(-7, "STOPPED BY USER"),
    SERVICE_NOT_AVAILABLE(1, "SERVICE NOT AVAILABLE"),
    DEVICES_ERR_UNEXPECTED(97, "UNEXPECTED ERROR"),
    DEVICES_ERR_INVALID_ARGUMENT(98, "INVALID ARGUMENT"),
    DEVICES_ERR_NO_SUPPORT(100, "NOT SUPPORTED");

    /**
     * Through PaxScannerHwException this becomes part of the message; for example,
     * SCANNER_HW_ERR_OUT_OF_TIME gives "SCANNER_HW ERROR -4: TIMEOUT".
     */
    private final int errCodeFromBasement;
    /**
     * Final, so a constant's message cannot be replaced at run time, unlike EPiccException's
     * settable message.
     */
    private final String errMsg;

    EScannerHwException(int errCodeFromBasement, String errMsg) {
        this.errCodeFromBasement = errCodeFromBasement;
        this.errMsg = errMsg;
    }

    public int getErrCodeFromBasement() {
        return errCodeFromBasement;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
