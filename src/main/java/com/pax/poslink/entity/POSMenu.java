/*
 * Terminal menus that MiscSettings.disablePosMenu can switch off; the platform knows each under
 * the same name.
 */
package com.pax.poslink.entity;

public enum POSMenu {
    WIFI,
    BLUETOOTH,
    MOBILE_NETWORK,
    DATE_TIME,
    LANGUAGE,
    DISPLAY,
    SOUND,
    SECURITY
}
