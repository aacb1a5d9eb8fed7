// Stands in for the PAX terminal's platform API: the keypad's buffer of pressed keys.
package com.pax.api;

public class KeyboardManager {
    private static final KeyboardManager INSTANCE = new KeyboardManager();

    private final StringBuilder pressed = new StringBuilder();

    public static KeyboardManager getInstance() {
        return INSTANCE;
    }

    public synchronized void kbflush() {
        pressed.setLength(0);
    }

    /** A key is pressed on the keypad. */
    public synchronized void press(char key) {
        pressed.append(key);
    }
}
