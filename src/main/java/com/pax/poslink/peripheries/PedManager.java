package com.pax.poslink.peripheries;

import android.content.Context;
import android.view.View;

import com.pax.poslink.internal.PedLayoutDelegate;
import com.pax.poslink.internal.PedLayoutDelegateImpl;

import java.util.List;
import java.util.Map;

/**
 * PED manager, use to control ped keyboard layout
 *
 */
public class PedManager {
    private static PedManager instance;

    private PedLayoutDelegate delegate;

    private PedManager(Context context){
        delegate = new PedLayoutDelegateImpl(context);
    }

    /**
     * get a instance of PedManager
     *
     * @param context -activity context
     * @return PedManager object
     */
    public static synchronized PedManager getInstance(Context context){
        if(instance == null){
            instance = new PedManager(context);
        }
        return instance;
    }

    /**
     * set ped key keyboard layout by mapping of key codes to views
     *
     * @param isAlgForDukpt - If key enc algorithm is dukpt
     * @param keyMapping    -mapping of key code and ped key keyboard view
     */
    public void setPedKeyBoardLayout(boolean isAlgForDukpt, Map<KeyCode, View> keyMapping) {
        delegate.onKeyViewMap(isAlgForDukpt, keyMapping);
    }

    /**
     * set ped key keyboard layout by a list of key coordinates and dimensions
     *
     * @param isAlgForDukpt - If key enc algorithm is dukpt
     * @param infoList    -list of ped key detail info
     */
    public void setPedKeyBoardLayout(boolean isAlgForDukpt, List<PedKeyInfo> infoList) {
        delegate.onKeyInfoList(isAlgForDukpt, infoList);
    }

    /**
     * ped key information, use to specify the ped key coordinate and dimension info
     *
     */
    public static class PedKeyInfo {
        private int height;
        private int width;
        private KeyCode keyCode;
        private int offsetX;
        private int offsetY;

        /**
         * create a PedKeyInfo object
         *
         * @param keyCode -KeyCode of view representing
         * @param offsetX -x coordinate of view
         * @param offsetY -y coordinate of view
         * @param width   -width of view
         * @param height  -height of view
         */
        public PedKeyInfo(KeyCode keyCode, int offsetX, int offsetY, int width, int height) {
            this.height = height;
            this.width = width;
            this.keyCode = keyCode;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        /**
         * get view keycode
         *
         * @return view keycode
         */
        public KeyCode getKeyCode() {
            return keyCode;
        }

        /**
         * set view keycode
         *
         * @param keyCode - view keycode
         */
        public void setKeyCode(KeyCode keyCode) {
            this.keyCode = keyCode;
        }

        /**
         * get view x coordinate
         *
         * @return view x coordinate
         */
        public int getOffsetX() {
            return offsetX;
        }

        /**
         * set view x coordinate
         *
         * @param offsetX -view x coordinate
         */
        public void setOffsetX(int offsetX) {
            this.offsetX = offsetX;
        }

        /**
         * get view y coordinate
         *
         * @return view y coordinate
         */
        public int getOffsetY() {
            return offsetY;
        }

        /**
         * set view y coordinate
         *
         * @param offsetY view y coordinate
         */
        public void setOffsetY(int offsetY) {
            this.offsetY = offsetY;
        }

        /**
         * get view height
         *
         * @return view height
         */
        public int getHeight() {
            return height;
        }

        /**
         * set view height
         *
         * @param height view height
         */
        public void setHeight(int height) {
            this.height = height;
        }

        /**
         * get view width
         *
         * @return view width
         */
        public int getWidth() {
            return width;
        }

        /**
         * set view width
         *
         * @param width view width
         */
        public void setWidth(int width) {
            this.width = width;
        }
    }

    /**
     * ped key code enum,represent all the ped keys
     *
     */
    public enum KeyCode {
        KEYCODE_0,
        KEYCODE_1,
        KEYCODE_2,
        KEYCODE_3,
        KEYCODE_4,
        KEYCODE_5,
        KEYCODE_6,
        KEYCODE_7,
        KEYCODE_8,
        KEYCODE_9,
        KEYCODE_ENTER,
        KEYCODE_CLEAR,
        KEYCODE_CANCEL
    }
}
