/*
 * String and numeric constants for the JSON messages on the AIDL link. They include the state,
 * can_send_back and support_area keys read by IOneStep.Const, the code, value and value2 keys
 * written by RequestPacker, and the offset, size, hint and sendState keys for input-area requests.
 */
package com.pax.poslink.aidl.util;

public class MessageConstant {
    public static final String POSLINK_VERSION = "1";
    public static final String JSON_KEY_MESSAGE = "message";
    public static final String JSON_KEY_RECV_PACKAGE = "package";
    public static final int ERR_USER_CANCEL = -3;
    public static final String JSON_KEY_CODE = "code";
    public static final String JSON_KEY_DATA = "data";
    /**
     * Success code as a string; its leading zeros are part of the value.
     */
    public static final String CODE_OK = "000000";
    public static final String JSON_KEY_VALUE = "value";

    public static final String JSON_KEY_VALUE2 = "value2";
    public static final String JSON_KEY_STATE = "state";
    /**
     * Event flag telling whether the current step accepts a back action; onEvent reads it as a
     * boolean and requires it.
     */
    public static final String JSON_KEY_CAN_SEND_BACK = "can_send_back";
    public static final String JSON_KEY_TITLE = "title";
    public static final String JSON_KEY_MSG = "msg";
    public static final String JSON_KEY_APP_UNIQUE = "app_unique";
    public static final String JSON_KEY_LIST = "list";

    public static final String JSON_KEY_PUBLIC_KEY = "public_key";
    public static final String JSON_KEY_CARD_STATUS = "cardStatus";
    public static final String JSON_KEY_SEND_STATE = "sendState";
    public static final String JSON_KEY_VERSION = "version";
    public static final String JSON_KEY_RECEIVER_ID = "receiver_id";
    public static final String JSON_KEY_VERSION_NAME = "version_name";

    /**
     * Optional on events; when it is absent, onEvent leaves the area flag false.
     */
    public static final String JSON_KEY_SUPPORT_AREA = "support_area";
    public static final String JSON_KEY_OFFSETX = "offsetX";
    public static final String JSON_KEY_OFFSETY = "offsetY";
    public static final String JSON_KEY_WIDTH = "width";
    public static final String JSON_KEY_HEIGHT = "height";
    public static final String JSON_KEY_HINT = "hint";

}
