package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.exceptions.BaseSystemException;
import com.pax.poslink.exceptions.PiccException;
import com.pax.poslink.internal.CardReader;
import com.pax.poslink.internal.CardReaderFactory;
import com.pax.poslink.internal.PiccControl;
import com.pax.poslink.internal.PiccControlImpl;
import com.pax.poslink.internal.picc.PiccCardData;
import com.pax.poslink.peripheries.tech.CardInfo;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * Picc manager, support open, close and detect picc operation
 *
 */

public class PiccManager {
    private CardReader cardReader;
    private PiccControl piccControl;
    private static PiccManager instance;

    /**
     * get a instance of PiccManager
     *
     * @param context -activity context
     * @return  PiccManager object
     */
    public static synchronized PiccManager getInstance(Context context) {
        if(instance == null){
            instance = new PiccManager(context);
        }
        return instance;
    }

    private PiccManager(Context context) {
        cardReader = CardReaderFactory.getInstance(context);
        piccControl = new PiccControlImpl(context);
    }

    /**
     * open picc module
     * <br>after calling this method, you can use other methods
     *
     *
     * @throws PiccException -if picc exception occurs
     */
    public void open() throws PiccException{
        cardReader.piccPowerOff();
        try {
            piccControl.devNotifyLight((byte) 0x03, (byte) 0x01);
        } catch (BaseSystemException ignored) {
        }
        LogStaticWrapper.getLog().v("Picc Open...");
    }

    /**
     * close picc module
     *
     * @throws PiccException -if picc exception occurs
     */
    public void close() throws PiccException{
        cardReader.piccReset();
        try {
            piccControl.devNotifyLight((byte) 0x03, (byte) 0x00);
        } catch (BaseSystemException ignored) {
        }
        LogStaticWrapper.getLog().v("Picc Close...");
    }


    /**
     * detect picc card
     *
     * @param detectMode  -which kind of card protocol to detect
     * @return  -CardInfo object
     * @throws PiccException -if picc exception occurs
     */
    public CardInfo detect(DetectMode detectMode) throws PiccException {
        PiccCardData card = cardReader.piccDetect(detectMode.getDetectMode());
        return card == null ?  null : new CardInfo(card.getSerialInfo(), card.getOther());
    }

    /**
     * detect mode enum object
     *
     */
    public enum DetectMode{
        ONLY_M((byte)0x4d);

        private byte mode;
        DetectMode(byte mode){
            this.mode = mode;
        }

        public byte getDetectMode(){
            return this.mode;
        }
    }
}
