/*
 * PICC error kinds, each with the code the card reader reports and an English message.
 * setErrMsgEn replaces the message of the shared constant and returns it, so a caller can attach
 * detail before wrapping it in a PiccException.
 */
package com.pax.poslink.exceptions;

public enum EPiccException {
    PARAMETER_ERROR(1, "PARAMETER ERROR"),
    RF_MODULE_CLOSE(2, "RF MODULE CLOSE"),
    NOT_DETECT_CARD(3, "NOT DETECT CARD"),
    COMMUNICATION_CONFLICT(4, "COMMUNICATION CONFLICT"),
    PROTOCOL_ERROR_DATA(5, "PROTOCOL ERROR DATA"),
    CARD_NO_ACTIVATION(19, "CARD NO ACTIVATION"),
    MULTI_CARD_CONFLICT(20, "MULTI CARD CONFLICT"),
    NO_RESPONSE_TIMEOUT(21, "NO RESPONSE TIMEOUT"),
    PROTOCOL_ERROR(22, "PROTOCOL ERROR"),
    COMMUNICATION_TRANSMISSION_ERROR(23, "COMMUNICATION TRANSMISSION ERROR"),
    M1_CARD_AUTHENTICATION_FAILURE(24, "M1 CARD AUTHENTICATION FAILURE"),
    SECTOR_IS_NOT_CERTIFIED(25, "SECTOR IS NOT CERTIFIED"),
    VALUE_BLOCK_FORMAT_ERROR(26, "VALUE BLOCK FORMAT ERROR"),
    CARD_IS_STILL_IN_SENSING_AREA(27, "CARD IS STILL IN SENSING AREA"),
    CARD_STATUS_ERROR(28, "CARD STATUS ERROR"),
    UNKNOWN_ERROR(34, "UNKNOWN ERROR"),
    DEVICES_ERR_UNEXPECTED(97, "UNEXPECTED ERROR"),
    DEVICES_ERR_INVALID_ARGUMENT(98, "INVALID ARGUMENT"),
    DEVICES_ERR_CONNECT(99, "CONNECT ERROR"),
    DEVICES_ERR_NO_SUPPORT(100, "NOT SUPPORTED"),
    DEVICES_ERR_NO_PERMISSION(101, "NO PERMISSION"),
    RPC_BUSY(102, "MODULE DISABLED"),
    INTERFACE_CHIP_DOES_NOT_EXIST_OR_ABNORMAL(-1, "INTERFACE CHIP DOES NOT EXIST OR ABNORMAL");

    private final int errCodeFromBasement;
    private String errMsg;

    EPiccException(int errCodeFromBasement, String errMsg) {
        this.errCodeFromBasement = errCodeFromBasement;
        this.errMsg = errMsg;
    }

    public int getErrCodeFromBasement() {
        return errCodeFromBasement;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public EPiccException setErrMsgEn(String errMsg) {
        this.errMsg = errMsg;
        return this;
    }
}
