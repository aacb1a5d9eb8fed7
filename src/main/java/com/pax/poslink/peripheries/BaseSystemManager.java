/*
 * Gives the app one shared PiccControl driver so it can switch base LEDs, sound the beeper and ask
 * whether the terminal sits on its base. Every public method forwards straight to that driver and
 * lets its BaseSystemException reach the caller; only isOnBase turns that exception into a plain
 * result.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.exceptions.BaseSystemException;
import com.pax.poslink.internal.PiccControl;
import com.pax.poslink.internal.PiccControlImpl;

public class BaseSystemManager {
    /**
     * Built on the first getInstance call and reused afterwards, so the Context passed on later
     * calls is ignored.
     */
    private static BaseSystemManager instance;

    private PiccControl driver;

    private BaseSystemManager(Context context) {
        driver = new PiccControlImpl(context);
    }

    public static synchronized BaseSystemManager getInstance(Context context) {
        if (instance == null) {
            // The application context is stored instead of the caller's, so the singleton keeps no
            // reference to a shorter-lived component such as an activity.
            instance = new BaseSystemManager(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * This method is used to control base LEDs.
     */
    public void ledControl(byte id, LedMode mode) throws BaseSystemException {
        driver.ledControl(id, mode);
    }

    /**
     * This method makes device beep.
     */
    public void beep() throws BaseSystemException {
        driver.beep();
    }

    /**
     * Beeps with the given frequency level.
     */
    public void beep(EBeepMode mode, int value) throws BaseSystemException {
        // Only the enum's byte code, 0 to 6, reaches the driver; value is passed through
        // unchanged.
        driver.beepF(mode.getMode(), value);
    }

    public boolean isOnBase() {
        try {
            return driver.isBaseReady();
        } catch (BaseSystemException e) {
            // A failed query reads the same as being off the base, so callers cannot tell a driver
            // error from a real negative.
            return false;
        }
    }

    public enum LedMode {
        LIGHT_ON((byte) 1),
        LIGHT_OFF((byte) 0);

        private byte mode;

        LedMode(byte mode) {
            this.mode = mode;
        }

        public byte getMode() {
            return mode;
        }
    }

    public enum EBeepMode {
        FREQUENCY_LEVEL_0((byte) 0),
        FREQUENCY_LEVEL_1((byte) 1),
        FREQUENCY_LEVEL_2((byte) 2),
        FREQUENCY_LEVEL_3((byte) 3),
        FREQUENCY_LEVEL_4((byte) 4),
        FREQUENCY_LEVEL_5((byte) 5),
        FREQUENCY_LEVEL_6((byte) 6);

        private byte mode;

        EBeepMode(byte mode) {
            this.mode = mode;
        }

        public byte getMode() {
            return mode;
        }
    }
}
