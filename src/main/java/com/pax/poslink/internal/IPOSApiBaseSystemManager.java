/*
 * Declares a single LED control call taking a byte and a BaseSystemManager.LedMode.
 */
package com.pax.poslink.internal;

import com.pax.poslink.peripheries.BaseSystemManager;

public interface IPOSApiBaseSystemManager {
    void ledControl(byte arg0, BaseSystemManager.LedMode arg1);
}
