/*
 * Sends a custom keyboard layout to the device's PedManager, which is reached by reflection
 * through a class loader from NeptuneBase.loadDex. The constructor fills the shared key-to-byte
 * table and resolves getInstance and the two layout methods. Both callbacks encode their input
 * into the same 256-byte buffer of sixteen 16-byte key records, then call either the "once" layout
 * method or the persistent one, depending on the flag. Lookup and invocation failures are logged,
 * not thrown, so without the class the layout is simply left unchanged.
 */
package com.pax.poslink.internal;

import android.content.Context;
import android.view.View;

import com.pax.poslink.peripheries.NeptuneBase;
import com.pax.poslink.peripheries.PedManager;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PedLayoutDelegateImpl implements PedLayoutDelegate {
    /**
     * Static table shared by all instances and by the static buildKeyInfoBytes. It is filled only
     * in the constructor, so before any instance exists it is empty and every key encodes as '0'.
     */
    private static Map<PedManager.KeyCode, Byte> keyCodeBytes = new HashMap<>();

    private Object pedManager;
    private Method layoutMethod;
    private Method layoutOnceMethod;

    public PedLayoutDelegateImpl(Context context) {
        // Digits map to their ASCII characters, and enter, clear and cancel map to the control
        // bytes 13, 8 and 27. Each construction puts the same values again, so repeated instances
        // leave the table unchanged.
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_0, (byte) '0');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_1, (byte) '1');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_2, (byte) '2');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_3, (byte) '3');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_4, (byte) '4');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_5, (byte) '5');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_6, (byte) '6');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_7, (byte) '7');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_8, (byte) '8');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_9, (byte) '9');
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_ENTER, (byte) 13);
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_CLEAR, (byte) 8);
        keyCodeBytes.put(PedManager.KeyCode.KEYCODE_CANCEL, (byte) 27);
        // If loading or a getMethod lookup fails, that field and every later one stay null. A
        // later invoke on a null Method throws NullPointerException, which the callbacks catch and
        // log.
        try {
            Class<?> pedManagerClass = loadPedClass(context);
            pedManager = pedManagerClass.getMethod("getInstance").invoke(null);
            layoutMethod = pedManagerClass.getMethod("pedSetCustomKeyBoardLayout", byte[].class);
            layoutOnceMethod = pedManagerClass.getMethod("pedSetCustomKeyBoardLayoutOnce", byte[].class);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    private Class<?> loadPedClass(Context context) throws Exception {
        ClassLoader neptuneClassLoader = NeptuneBase.loadDex(context);
        return neptuneClassLoader.loadClass("com.pax.api.PedManager");
    }

    @Override
    public void onKeyViewMap(boolean once, Map<PedManager.KeyCode, View> keyViewMap) {
        // Encoding runs outside the try, so a failure while building the buffer reaches the caller
        // instead of being logged.
        byte[] bytes = buildKeyViewBytes(keyViewMap);
        try {
            if (once) {
                layoutOnceMethod.invoke(pedManager, bytes);
            } else {
                layoutMethod.invoke(pedManager, bytes);
            }
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    @Override
    public void onKeyInfoList(boolean once, List<PedManager.PedKeyInfo> keyInfoList) {
        byte[] bytes = buildKeyInfoBytes(keyInfoList);
        try {
            if (once) {
                layoutOnceMethod.invoke(pedManager, bytes);
            } else {
                layoutMethod.invoke(pedManager, bytes);
            }
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    /**
     * Record i starts at byte i*16. Byte 0 is the key code, bytes 1-2 and 3-4 hold x and y as
     * big-endian 16-bit values, bytes 5-8 and 9-12 hold width and height as big-endian 32-bit
     * values, and bytes 13-15 are zero. Only the first 16 list items are encoded, and slots past
     * the end of the list stay all-zero records. A null list throws NullPointerException, which is
     * printed and rethrown.
     */
    public static byte[] buildKeyInfoBytes(List<PedManager.PedKeyInfo> keyInfoList) {
        byte[] bytes = new byte[256];
        try {
            for (int i = 0; i < 16; i++) {
                byte keycode = 0;
                int px, py, width, height;
                px = py = width = height = 0;
                if (i < keyInfoList.size()) {
                    PedManager.PedKeyInfo info = keyInfoList.get(i);
                    PedManager.KeyCode keyCode = info.getKeyCode();
                    if (keyCodeBytes.containsKey(keyCode)) {
                        keycode = keyCodeBytes.get(keyCode);
                    } else {
                        // A key code missing from the table is sent as the digit '0' rather than
                        // skipped, so the record still carries its geometry.
                        keycode = '0';
                    }
                    px = info.getOffsetX();
                    py = info.getOffsetY();
                    width = info.getWidth();
                    height = info.getHeight();
                }
                bytes[i * 16 + 0] = keycode;
                // Only the low 16 bits of an offset survive: px = 300 gives 0x01, 0x2C, while px =
                // 70000 (0x11170) is sent as 0x11, 0x70.
                bytes[i * 16 + 1] = (byte) (px >> 8);
                bytes[i * 16 + 2] = (byte) (px & 0xFF);
                bytes[i * 16 + 3] = (byte) (py >> 8);
                bytes[i * 16 + 4] = (byte) (py & 0xFF);
                // For example, width = 200 encodes as 00 00 00 C8.
                bytes[i * 16 + 5] = (byte) (width >> 24);
                bytes[i * 16 + 6] = (byte) ((width >> 16) & 0xFF);
                bytes[i * 16 + 7] = (byte) ((width >> 8) & 0xFF);
                bytes[i * 16 + 8] = (byte) (width & 0xFF);
                bytes[i * 16 + 9] = (byte) (height >> 24);
                bytes[i * 16 + 10] = (byte) ((height >> 16) & 0xFF);
                bytes[i * 16 + 11] = (byte) ((height >> 8) & 0xFF);
                bytes[i * 16 + 12] = (byte) (height & 0xFF);
                // 13,14,15为保留字段，一律填0
                bytes[i * 16 + 13] = 0;
                bytes[i * 16 + 14] = 0;
                bytes[i * 16 + 15] = 0;
            }
        } catch (Exception e ) {
            e.printStackTrace();
            throw e;
        }
        return bytes;
    }

    /**
     * Uses the same record layout as buildKeyInfoBytes, but takes geometry from each view's screen
     * position and measured size. Records follow the map's iteration order, so a map without a
     * defined order gives an unpredictable key sequence. Entries after the sixteenth are dropped.
     */
    private byte[] buildKeyViewBytes(Map<PedManager.KeyCode, View> keyViewMap) {
        byte[] bytes = new byte[256];
        try {
            Iterator<Map.Entry<PedManager.KeyCode, View>> iterator = keyViewMap.entrySet().iterator();
            for (int i = 0; i < 16; i++) {
                byte keycode = 0;
                int px, py, width, height;
                px = py = width = height = 0;
                if (iterator.hasNext()) {
                    Map.Entry<PedManager.KeyCode, View> entry = iterator.next();
                    View view = entry.getValue();
                    // A null view still produces a record with the key code and zero position and
                    // size.
                    if (view != null) {
                        int[] location = new int[2];
                        // Fills in absolute screen coordinates; width and height stay zero until
                        // the view has been laid out.
                        view.getLocationOnScreen(location);
                        px = location[0];
                        py = location[1];
                        width = view.getWidth();
                        height = view.getHeight();
                    }
                    PedManager.KeyCode keyCode = entry.getKey();
                    if (keyCodeBytes.containsKey(keyCode)) {
                        keycode = keyCodeBytes.get(keyCode);
                    } else {
                        keycode = '0';
                    }
                }
                bytes[i * 16 + 0] = keycode;
                bytes[i * 16 + 1] = (byte) (px >> 8);
                bytes[i * 16 + 2] = (byte) (px & 0xFF);
                bytes[i * 16 + 3] = (byte) (py >> 8);
                bytes[i * 16 + 4] = (byte) (py & 0xFF);
                bytes[i * 16 + 5] = (byte) (width >> 24);
                bytes[i * 16 + 6] = (byte) ((width >> 16) & 0xFF);
                bytes[i * 16 + 7] = (byte) ((width >> 8) & 0xFF);
                bytes[i * 16 + 8] = (byte) (width & 0xFF);
                bytes[i * 16 + 9] = (byte) (height >> 24);
                bytes[i * 16 + 10] = (byte) ((height >> 16) & 0xFF);
                bytes[i * 16 + 11] = (byte) ((height >> 8) & 0xFF);
                bytes[i * 16 + 12] = (byte) (height & 0xFF);
                // 13,14,15为保留字段，一律填0
                bytes[i * 16 + 13] = 0;
                bytes[i * 16 + 14] = 0;
                bytes[i * 16 + 15] = 0;
            }

        } catch (Exception e ) {
            e.printStackTrace();
            throw e;
        }
        return bytes;
    }

}
