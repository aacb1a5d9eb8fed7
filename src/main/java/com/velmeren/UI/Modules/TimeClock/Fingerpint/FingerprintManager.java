package com.velmeren.UI.Modules.TimeClock.Fingerpint;

import com.velmeren.Helpers.ICDevice;

/**
 * Clocking in by fingerprint goes through the PAX fingerprint reader (com.pax.poslink.peripheries.FingerprintReader),
 * which only PAX smart terminals carry.
 */
public class FingerprintManager {
    public static boolean isDeviceCompatibleWithReader() {
        return ICDevice.isPaxSmartPosTerminal();
    }
}
