/*
 * What the card reader found on detection: the card serial and the reader's other response
 * bytes, from which the card's technology is worked out (the type and CID bytes are not kept).
 */
package com.pax.poslink.internal.picc;

public class PiccCardData {
    private final byte[] serialInfo;
    private final byte[] other;

    public PiccCardData(byte[] serialInfo, byte cardType, byte cid, byte[] other) {
        this.serialInfo = serialInfo;
        this.other = other;
    }

    public byte[] getSerialInfo() {
        return serialInfo;
    }

    public byte[] getOther() {
        return other;
    }
}
