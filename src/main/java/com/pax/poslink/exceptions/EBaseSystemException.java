/*
 * Base-system error kinds, each with the code the device layer reports and an English message.
 */
package com.pax.poslink.exceptions;

/**
 * Codes are not all positive: ERROR_CLOCK_CHIP uses -1. Codes 97 to 102 also appear in the other
 * device enums, so a code alone does not tell the module; BaseSystemException adds the name
 * BASESYSTEM.
 */
public enum EBaseSystemException {
    ERROR_YEAR(1, "YEAR ERROR"),
    ERROR_MONTH(2, "MONTH ERROR"),
    ERROR_DAY(3, "DAY ERROR"),
    ERROR_HOUR(4, "HOUR ERROR"),
    ERROR_MIN(5, "MINUTE ERROR"),
    ERROR_SECOND(6, "SECOND ERROR"),
    ERROR_TIME_LENGTH(7, "TIME LENGTH ERROR"),
    ERROR_WRITE_CSN(16, "WRITE CSN ERROR"),
    DEVICES_ERR_UNEXPECTED(97, "UNEXPECTED ERROR"),
    DEVICES_ERR_INVALID_ARGUMENT(98, "INVALID ARGUMENT"),
    DEVICES_ERR_CONNECT(99, "CONNECT ERROR"),
    DEVICES_ERR_NO_SUPPORT(100, "NOT SUPPORTED"),
    DEVICES_ERR_NO_PERMISSION(101, "NO PERMISSION"),
    ERROR_DISABLED(102, "MODULE DISABLED"),
    ERROR_CLOCK_CHIP(-1, "CLOCK CHIP ERROR");

    /**
     * BaseSystemException passes this code into the message as "BASESYSTEM ERROR <code>: <msg>";
     * for example, ERROR_YEAR gives "BASESYSTEM ERROR 1: YEAR ERROR".
     */
    private final int errCodeFromBasement;
    private final String errMsg;

    EBaseSystemException(int errCodeFromBasement, String errMsg) {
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
