/*
 * Base-system controls for LEDs, beeps, notification lights, random bytes and base status, each
 * able to throw BaseSystemException. PiccControlImpl forwards every call to a reflectively loaded
 * manager.
 */
package com.pax.poslink.internal;

import com.pax.poslink.exceptions.BaseSystemException;
import com.pax.poslink.peripheries.BaseSystemManager;

public interface PiccControl {
    @SuppressWarnings("WeakerAccess")
    void ledControl(byte ledNo, BaseSystemManager.LedMode mode) throws BaseSystemException;

    @SuppressWarnings("WeakerAccess")
    void beep() throws BaseSystemException;

    byte[] pciGetRandom(int length) throws BaseSystemException;

    void beepF(byte beepNo, int time) throws BaseSystemException;

    void devNotifyLight(byte mask, byte status) throws BaseSystemException;

    boolean isBaseReady() throws BaseSystemException;
}
