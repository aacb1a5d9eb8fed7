// Stands in for the PAX terminal's platform API: the keypad's buffer of pressed keys, which no one presses here.
package com.pax.api;

public class KeyboardManager {
    private static final KeyboardManager INSTANCE = new KeyboardManager();

    public static KeyboardManager getInstance() {
        return INSTANCE;
    }

    public void kbflush() {
    }
}
