/*
 * Detection result of the card reader; its PiccCardData is the card the reader found.
 */
package com.pax.poslink.internal;

public class PiccDetectResult {

    public static class PiccCardData extends com.pax.poslink.internal.picc.PiccCardData {
        public PiccCardData(byte[] serialInfo, byte cardType, byte cid, byte[] other) {
            super(serialInfo, cardType, cid, other);
        }
    }
}
