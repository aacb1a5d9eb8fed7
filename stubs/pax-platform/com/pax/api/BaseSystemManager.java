// Stands in for the PAX terminal's platform API: base LEDs, beeper, notify lights, random source, dock sensor and cash drawer.
package com.pax.api;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class BaseSystemManager {
    private static final BaseSystemManager INSTANCE = new BaseSystemManager();

    private final Map<Byte, Byte> leds = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int beeps;
    private int notifyLights;
    private boolean onBase;
    private boolean drawerOpen;

    public static BaseSystemManager getInstance() {
        return INSTANCE;
    }

    public synchronized void ledControl(byte led, byte mode) {
        if (mode != 0 && mode != 1) {
            throw new DeviceException(98, "invalid LED mode");
        }
        leds.put(led, mode);
    }

    /**
     * Only counted here, for getBeeps; the terminal's beeper would sound.
     */
    public synchronized void beep() {
        beeps++;
    }

    public synchronized void beepF(byte level, int time) {
        if (level < 0 || level > 6 || time < 0) {
            throw new DeviceException(98, "invalid beep");
        }
        beeps++;
    }

    public synchronized int getBaseStatus() {
        return onBase ? 1 : 0;
    }

    public byte[] pciGetRandom(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    public synchronized void devNotifyLight(byte mask, byte status) {
        notifyLights = status != 0 ? notifyLights | mask : notifyLights & ~mask;
    }

    /**
     * Only sets a flag here, which closeDrawer clears; the terminal would pop its drawer open.
     */
    public synchronized void cashBoxPopup() {
        drawerOpen = true;
    }

    public synchronized int cashBoxStatus() {
        return drawerOpen ? 1 : 0;
    }

    /** The terminal is set on or taken off its base. */
    public synchronized void setOnBase(boolean onBase) {
        this.onBase = onBase;
    }

    /** The cashier pushes the drawer shut. */
    public synchronized void closeDrawer() {
        drawerOpen = false;
    }

    public synchronized Byte getLed(byte led) {
        return leds.get(led);
    }

    public synchronized int getBeeps() {
        return beeps;
    }

    public synchronized int getNotifyLights() {
        return notifyLights;
    }
}
