// Stands in for the PAX terminal's platform API: the PIN entry device, which keeps the custom keypad layout it is given.
package com.pax.api;

public class PedManager {
    private static final PedManager INSTANCE = new PedManager();

    private byte[] layout;
    private byte[] onceLayout;

    public static PedManager getInstance() {
        return INSTANCE;
    }

    /** Sixteen 16-byte key records: key code, x and y (2 bytes each), width and height (4 bytes each). */
    public synchronized void pedSetCustomKeyBoardLayout(byte[] keys) {
        layout = checked(keys);
    }

    public synchronized void pedSetCustomKeyBoardLayoutOnce(byte[] keys) {
        onceLayout = checked(keys);
    }

    /** The layout the next PIN entry uses: a one-time layout first, else the lasting one. */
    public synchronized byte[] getLayout() {
        return onceLayout != null ? onceLayout : layout;
    }

    private static byte[] checked(byte[] keys) {
        if (keys == null || keys.length != 256) {
            throw new DeviceException(98, "layout must be 256 bytes");
        }
        return keys.clone();
    }
}
