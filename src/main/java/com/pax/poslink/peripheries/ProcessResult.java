/*
 * Maps six-character result codes to readable messages and wraps one code and message pair as a
 * result value. Codes and messages are public String constants, and the static block pairs them in
 * the shared codeMessages map when the class loads. The one-argument constructor looks its message
 * up in that map, while the two-argument constructor takes the caller's text and never touches the
 * map. There are no setters, so a result keeps the code and message it was built with.
 */
package com.pax.poslink.peripheries;

import java.util.HashMap;
import java.util.Map;

public class ProcessResult {
    /**
     * Codes are Strings, so callers must compare them with equals rather than ==; "000000" is the
     * success value, the same literal MifareClassic checks a terminal's ResultCode against.
     */
    public final static String CODE_OK = "000000";
    public final static String CODE_NOT_SUPPORT = "209900";
    public final static String CODE_OPEN_SCANNER_FAIL = "209902";

    public final static String CODE_PRINTER_IS_BUSY = "209903";
    public final static String CODE_OUT_OF_PAPER = "209904"; // printer not find paper
    public final static String CODE_FORMAT_OF_PRINT_DATA_ERROR = "209905";
    public final static String CODE_PRINTER_MALFUNCTIONS = "209906";
    public final static String CODE_PRINTER_OVER_HEATS = "209907";
    public final static String CODE_PRINTER_VOLTAGE_TOO_LOW = "209908";
    public final static String CODE_PRINTING_IS_UNFINISHED = "209909";
    public final static String CODE_PRINTER_NOT_INSTALLED_FONT = "209910";
    public final static String CODE_DATA_PACKAGE_TOO_LONG = "209911";
    public final static String CODE_ILLEGLAL_ARGUMENT = "209912";
    public final static String CODE_CONN_ERROR = "200099";
    public final static String CODE_ERR_INVALID_ARGUMENT = "200098";
    public final static String CODE_NO_PERMISSION_ERROR = "200101";
    public final static String CODE_NO_SUPPORT_ERROR = "200100";
    public final static String CODE_BLUETOOTH_ERR_CONN = "201001";
    public final static String CODE_BLUETOOTH_ERR_RECV = "201002";
    public final static String CODE_BLUETOOTH_ERR_SEND = "201003";
    public final static String CODE_RPC_BUSY = "200102";
    public final static String CODE_COVER_OPEN = "209913";
    public final static String CODE_CUTTER_JAM = "209914";
    public final static String CODE_ERROR_UNSUPPORTED_ENCODING = "209915";
    public final static String CODE_FONT_FORMAT_ERR="209916";
    public final static String CODE_FONT_NOT_EXIST="209917";
    public final static String CODE_PRINTER_BAR_ERROR="209918";

    /**
     * Registered with MESSAGE_UNKNOWN_ERROR, which differs in letter case from the "Unknown Error"
     * text the one-argument constructor gives codes missing from the map.
     */
    public final static String CODE_UNKNOWN_ERROR = "199999";

    public final static String CODE_CASH_DRAWER_ERROR = "209901";

    /**
     * A message is tied to its code only by the put calls in the static block, not by the constant
     * names, so a new code needs both constants and a put there.
     */
    public static final String MESSAGE_OK = "OK";
    public static final String MESSAGE_NOT_SUPPORT = "Not Found. May Not Supported";
    public static final String MESSAGE_OPEN_SCANNER_FAIL = "Open Scanner Fail";
    public static final String MESSAGE_PRINTER_IS_BUSY = "Printer is busy";
    public static final String MESSAGE_OUT_OF_PAPER = "Out of paper";
    public static final String MESSAGE_FORMAT_OF_PRINT_DATA_ERROR = "The format of print data packet error";
    public static final String MESSAGE_PRINTER_MALFUNCTIONS = "Printer malfunctions";
    public static final String MESSAGE_PRINTER_OVER_HEATS = "Printer over heats";
    public static final String MESSAGE_PRINTER_VOLTAGE_TOO_LOW = "Printer voltage is too low";
    public static final String MESSAGE_PRINTING_IS_UNFINISHED = "Printing is unfinished";
    public static final String MESSAGE_PRINTER_NOT_INSTALLED_FONT = "The printer has not installed font library";
    public static final String MESSAGE_DATA_PACKAGE_TOO_LONG = "Data package is too long";
    public static final String MESSAGE_UNKNOWN_ERROR = "Unknown error";
    public static final String MESSAGE_CONN_ERROR = "Connect error";
    public static final String MESSAGE_ILLEGLAL_ARGUMENT = "Illegal Argument";
    public static final String MESSAGE_ERR_INVALID_ARGUMENT = "Invalid argument error";
    public static final String MESSAGE_BLUETOOTH_ERR_CONN = "Bluetooth connection failed!";
    public static final String MESSAGE_BLUETOOTH_ERR_RECV = "Bluetooth failed to receive data";
    public static final String MESSAGE_BLUETOOTH_ERR_SEND = "Bluetooth failed to send data";
    public static final String MESSAGE_COVER_OPEN = "Cover open error";
    public static final String MESSAGE_CUTTER_JAM = "Cut jam error";
    public static final String MESSAGE_NO_PERMISSION_ERROR = "No permission error";
    public static final String MESSAGE_NO_SUPPORT_ERROR = "Not support error";
    public static final String MESSAGE_RPC_BUSY = "Module disabled";
    public static final String MESSAGE_ERROR_UNSUPPORTED_ENCODING = "Unsupported encoding error";
    public static final String MESSAGE_FONT_FORMAT_ERR= "Font file format error";
    public static final String MESSAGE_FONT_NOT_EXIST = "Font not exist error";
    public static final String MESSAGE_PRINTER_BAR_ERROR = "Printer bar error";


    public static final String MESSAGE_CASH_DRAWER_ERROR = "Open Cash Drawer Fail";
    /**
     * Static and package-private, so one map is shared by every instance and by any class in this
     * package; it is a plain HashMap with no locking, and within this class it is only read once
     * loading is done.
     */
    static final Map<String, String> codeMessages = new HashMap<String, String>(18);

    static {
        codeMessages.put(CODE_OK, MESSAGE_OK);
        codeMessages.put(CODE_NOT_SUPPORT, MESSAGE_NOT_SUPPORT);
        codeMessages.put(CODE_CASH_DRAWER_ERROR, MESSAGE_CASH_DRAWER_ERROR);
        codeMessages.put(CODE_OPEN_SCANNER_FAIL, MESSAGE_OPEN_SCANNER_FAIL);
        codeMessages.put(CODE_PRINTER_IS_BUSY, MESSAGE_PRINTER_IS_BUSY);
        codeMessages.put(CODE_OUT_OF_PAPER, MESSAGE_OUT_OF_PAPER);
        codeMessages.put(CODE_FORMAT_OF_PRINT_DATA_ERROR, MESSAGE_FORMAT_OF_PRINT_DATA_ERROR);
        codeMessages.put(CODE_PRINTER_MALFUNCTIONS, MESSAGE_PRINTER_MALFUNCTIONS);
        codeMessages.put(CODE_PRINTER_OVER_HEATS, MESSAGE_PRINTER_OVER_HEATS);
        codeMessages.put(CODE_PRINTER_VOLTAGE_TOO_LOW, MESSAGE_PRINTER_VOLTAGE_TOO_LOW);
        codeMessages.put(CODE_PRINTING_IS_UNFINISHED, MESSAGE_PRINTING_IS_UNFINISHED);
        codeMessages.put(CODE_PRINTER_NOT_INSTALLED_FONT, MESSAGE_PRINTER_NOT_INSTALLED_FONT);
        codeMessages.put(CODE_DATA_PACKAGE_TOO_LONG, MESSAGE_DATA_PACKAGE_TOO_LONG);
        codeMessages.put(CODE_ILLEGLAL_ARGUMENT, MESSAGE_ILLEGLAL_ARGUMENT);
        codeMessages.put(CODE_CONN_ERROR, MESSAGE_CONN_ERROR);
        codeMessages.put(CODE_ERR_INVALID_ARGUMENT, MESSAGE_ERR_INVALID_ARGUMENT);
        codeMessages.put(CODE_NO_PERMISSION_ERROR, MESSAGE_NO_PERMISSION_ERROR);
        codeMessages.put(CODE_NO_SUPPORT_ERROR, MESSAGE_NO_SUPPORT_ERROR);
        codeMessages.put(CODE_RPC_BUSY, MESSAGE_RPC_BUSY);
        codeMessages.put(CODE_COVER_OPEN, MESSAGE_COVER_OPEN);
        codeMessages.put(CODE_CUTTER_JAM, MESSAGE_CUTTER_JAM);
        codeMessages.put(CODE_ERROR_UNSUPPORTED_ENCODING, MESSAGE_ERROR_UNSUPPORTED_ENCODING);
        codeMessages.put(CODE_FONT_FORMAT_ERR, MESSAGE_FONT_FORMAT_ERR);
        codeMessages.put(CODE_FONT_NOT_EXIST, MESSAGE_FONT_NOT_EXIST);
        codeMessages.put(CODE_PRINTER_BAR_ERROR, MESSAGE_PRINTER_BAR_ERROR);
        codeMessages.put(CODE_UNKNOWN_ERROR, MESSAGE_UNKNOWN_ERROR);
        codeMessages.put(CODE_BLUETOOTH_ERR_CONN, MESSAGE_BLUETOOTH_ERR_CONN);
        codeMessages.put(CODE_BLUETOOTH_ERR_RECV, MESSAGE_BLUETOOTH_ERR_RECV);
        codeMessages.put(CODE_BLUETOOTH_ERR_SEND, MESSAGE_BLUETOOTH_ERR_SEND);
    }

    private String code;
    private String message;

    /**
     * Takes the message from codeMessages, and any code not found, including null because HashMap
     * accepts a null key, gets "Unknown Error". For example "209904" yields "Out of paper", while
     * "123" yields "Unknown Error" and still keeps "123" as its code.
     */
    public ProcessResult(String code) {
        this.code = code;
        String message = codeMessages.get(code);
        if (null == message) {
            message = "Unknown Error";
        }

        this.message = message;
    }

    /**
     * Stores both values as given, so a caller can attach any text, or null, to any code
     * regardless of the map.
     */
    public ProcessResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Returns the code exactly as it was passed in, without normalising or checking it.
     */
    public String getCode() {
        return code;
    }
    public String getMessage() {
        return message;
    }

}
