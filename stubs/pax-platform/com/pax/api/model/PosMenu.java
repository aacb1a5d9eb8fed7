// Stands in for the PAX terminal's platform API: the terminal menus that can be switched off.
package com.pax.api.model;

public enum PosMenu {
    WIFI,
    BLUETOOTH,
    MOBILE_NETWORK,
    DATE_TIME,
    LANGUAGE,
    DISPLAY,
    SOUND,
    SECURITY
}
