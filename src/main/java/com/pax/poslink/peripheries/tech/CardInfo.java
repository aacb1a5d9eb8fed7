/*
 * Works out which card technologies a detected contactless card supports from its serial bytes and
 * the reader's response bytes. The constructor stores both arrays and classifies at once,
 * producing the tail bytes MifareClassic reads and the codes hasTech answers from.
 */
package com.pax.poslink.peripheries.tech;

import java.util.ArrayList;
import java.util.List;

public class CardInfo {
    /**
     * Holds exactly the values MifareClassic's constructor switch handles, so a card given code 8
     * here never reaches that switch's RuntimeException.
     */
    private static final byte[] classicSakBytes = new byte[]{
            (byte) 0x01, (byte) 0x08, (byte) 0x09, (byte) 0x10, (byte) 0x11, (byte) 0x18,
            (byte) 0x28, (byte) 0x38, (byte) 0x88, (byte) 0x98, (byte) 0xb8
    };

    private final byte[] serialInfo;
    private byte[] tailBytes;
    private byte[] responseData;

    private List<Integer> techCodes;

    public CardInfo(byte[] serialInfo, byte[] responseData) {
        this.serialInfo = serialInfo;
        this.responseData = responseData;

        initTechnologies();
    }

    /**
     * The tail is one, two or three bytes of responseData from index 5, for a 4-byte, 7-byte or
     * any other serial length, so responseData needs at least 6, 7 or 8 bytes. Only the last tail
     * byte classifies the card: code 9, code 8, or no code at all.
     */
    private void initTechnologies() {
        if (serialInfo.length == 4) {
            tailBytes = new byte[]{(byte) responseData[5]};
        } else if (serialInfo.length == 7) {
            tailBytes = new byte[]{(byte) responseData[5], (byte) responseData[6]};
        } else {
            tailBytes = new byte[]{(byte) responseData[5], (byte) responseData[6], (byte) responseData[7]};
        }

        techCodes = new ArrayList<>();

        List<String> tech_lists = new ArrayList<>();

        if (tailBytes[tailBytes.length - 1] == 0x00 && serialInfo[0] == 0x04) {
            tech_lists.add(MifareUltralight.class.getName());
            techCodes.add(9);
        } else if (isClassicSak()) {
            tech_lists.add(MifareClassic.class.getName());
            techCodes.add(8);
        }
    }

    public byte[] getSerialInfo() {
        return serialInfo;
    }

    byte[] getTailBytes() {
        return tailBytes;
    }

    /**
     * MifareClassic.get asks for code 8 through this method.
     */
    public boolean hasTech(int tech) {
        return techCodes.contains(tech);
    }

    private boolean isClassicSak() {
        for (byte sak : classicSakBytes) {
            if (sak == tailBytes[tailBytes.length - 1]) {
                return true;
            }
        }
        return false;
    }

}
