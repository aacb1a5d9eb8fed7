/*
 * What the card reader found on detection: the card serial, its type and CID bytes, and the
 * reader's other response bytes, from which the card's technology is worked out.
 */
package com.pax.poslink.internal.picc;

public class PiccCardData {
    private final byte[] serialInfo;
    private final byte cardType;
    private final byte cid;
    private final byte[] other;

    public PiccCardData(byte[] serialInfo, byte cardType, byte cid, byte[] other) {
        this.serialInfo = serialInfo;
        this.cardType = cardType;
        this.cid = cid;
        this.other = other;
    }

    public byte[] getSerialInfo() {
        return serialInfo;
    }

    public byte[] getOther() {
        return other;
    }
}
