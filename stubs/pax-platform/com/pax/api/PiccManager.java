// Stands in for the PAX terminal's platform API: the contactless reader with the card a test holds in its field.
package com.pax.api;

import com.pax.api.model.PICC_PARA;
import com.pax.api.model.PiccCardInfo;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PiccManager {
    private static final PiccManager INSTANCE = new PiccManager();

    private Card card;
    private boolean open;
    private boolean selected;
    private int authSector = -1;
    private byte[] authRndB;
    private byte[] authIv;

    public static PiccManager getInstance() {
        return INSTANCE;
    }

    public synchronized void piccOpen() {
        open = true;
    }

    public synchronized void piccClose() {
        open = false;
        selected = false;
    }

    /**
     * In this stub the settings are only checked for null, and mode and every field of para are
     * ignored, while the terminal's reader applies them.
     */
    public void piccSetup(byte mode, PICC_PARA para) {
        if (para == null) {
            throw new DeviceException(1, "no settings");
        }
    }

    /**
     * Other holds the ATQA at 1-2, the serial length at 3 and the cascade count at 4, then the SAK
     * of each cascade level from 5 on.
     */
    public synchronized PiccCardInfo piccDetect(byte mode) {
        if (!open) {
            throw new DeviceException(2, "RF module closed");
        }
        if (card == null || mode != 'M') {
            throw new DeviceException(3, "no card");
        }
        selected = true;
        authSector = -1;
        authRndB = null;
        int levels = card.uid.length == 4 ? 1 : card.uid.length == 7 ? 2 : 3;
        byte[] other = new byte[5 + levels];
        other[1] = card.classic ? (byte) 0x04 : (byte) 0x44;
        other[3] = (byte) card.uid.length;
        other[4] = (byte) levels;
        for (int i = 0; i < levels; i++) {
            other[5 + i] = i == levels - 1 ? card.sak : 0x04;
        }
        PiccCardInfo info = new PiccCardInfo();
        info.SerialInfo = card.uid.clone();
        info.Other = other;
        info.CardType = 'M';
        return info;
    }

    public synchronized void m1Authority(byte keyType, byte blockNo, byte[] key, byte[] serial) {
        Card c = selectedCard(true);
        int block = blockNo & 0xFF;
        byte[] trailer = c.block(trailerOf(block));
        byte[] expected = Arrays.copyOfRange(trailer, keyType == 'A' ? 0 : 10, keyType == 'A' ? 6 : 16);
        if (keyType != 'A' && keyType != 'B' || !Arrays.equals(serial, c.uid) || !Arrays.equals(key, expected)) {
            authSector = -1;
            throw new DeviceException(24, "authentication failed");
        }
        authSector = sectorOf(block);
    }

    public synchronized byte[] m1ReadBlock(byte blockNo) {
        return authorized(blockNo).block(blockNo & 0xFF).clone();
    }

    public synchronized void m1WriteBlock(byte blockNo, byte[] data) {
        Card c = authorized(blockNo);
        if (data == null || data.length != 16) {
            throw new DeviceException(1, "a block is 16 bytes");
        }
        System.arraycopy(data, 0, c.memory, (blockNo & 0xFF) * 16, 16);
    }

    /** Increment (+), decrement (-) or transfer (>) a value block into updateBlockNo. */
    public synchronized void m1Operate(byte type, byte blockNo, byte[] value, byte updateBlockNo) {
        Card c = authorized(blockNo);
        authorized(updateBlockNo);
        byte[] block = c.block(blockNo & 0xFF);
        int current = littleEndian(block, 0);
        if (current != ~littleEndian(block, 4) || current != littleEndian(block, 8)
                || block[12] != block[14] || block[13] != block[15] || block[12] != (byte) ~block[13]) {
            throw new DeviceException(26, "not a value block");
        }
        int operand = littleEndian(value, 0);
        if (type == '+') {
            current += operand;
        } else if (type == '-') {
            current -= operand;
        } else if (type != '>') {
            throw new DeviceException(1, "unknown operation");
        }
        byte[] result = block.clone();
        for (int i = 0; i < 4; i++) {
            result[i] = result[8 + i] = (byte) (current >> (8 * i));
            result[4 + i] = (byte) ~result[i];
        }
        System.arraycopy(result, 0, c.memory, (updateBlockNo & 0xFF) * 16, 16);
    }

    /**
     * Ultralight commands: READ (0x30), WRITE (0xA2), GET_VERSION (0x60, EV1), PWD_AUTH (0x1B, EV1)
     * and the two-round 3DES AUTHENTICATE (0x1A then 0xAF, C). A refused command halts the card,
     * which then has to be detected again.
     */
    public synchronized byte[] piccCmdExchange(byte[] cmd, int timeout) {
        Card c = selectedCard(false);
        try {
            int op = cmd[0] & 0xFF;
            if (op == 0x30 && cmd.length == 2) {
                byte[] out = new byte[16];
                for (int i = 0; i < 16; i++) {
                    out[i] = c.memory[((cmd[1] & 0xFF) * 4 + i) % c.memory.length];
                }
                check((cmd[1] & 0xFF) * 4 < c.memory.length);
                return out;
            } else if (op == 0xA2 && cmd.length == 6) {
                int page = cmd[1] & 0xFF;
                check(page >= 2 && page * 4 < c.memory.length);
                System.arraycopy(cmd, 2, c.memory, page * 4, 4);
                return new byte[0];
            } else if (op == 0x60 && c.type == Card.ULTRALIGHT_EV1) {
                return new byte[]{0x00, 0x04, 0x03, 0x01, 0x01, 0x00, 0x0B, 0x03};
            } else if (op == 0x1B && c.type == Card.ULTRALIGHT_EV1 && cmd.length == 5) {
                check(Arrays.equals(Arrays.copyOfRange(cmd, 1, 5), Arrays.copyOf(c.key, 4)));
                return Arrays.copyOfRange(c.key, 4, 6);
            } else if (op == 0x1A && c.type == Card.ULTRALIGHT_C) {
                authRndB = new byte[8];
                new SecureRandom().nextBytes(authRndB);
                byte[] ek = tdes(c.key, Cipher.ENCRYPT_MODE, new byte[8], authRndB);
                authIv = ek;
                return concat(new byte[]{(byte) 0xAF}, ek);
            } else if (op == 0xAF && authRndB != null && cmd.length == 17) {
                byte[] plain = tdes(c.key, Cipher.DECRYPT_MODE, authIv, Arrays.copyOfRange(cmd, 1, 17));
                byte[] rotatedB = concat(Arrays.copyOfRange(authRndB, 1, 8), new byte[]{authRndB[0]});
                authRndB = null;
                check(Arrays.equals(Arrays.copyOfRange(plain, 8, 16), rotatedB));
                byte[] rotatedA = concat(Arrays.copyOfRange(plain, 1, 8), new byte[]{plain[0]});
                return concat(new byte[]{0x00}, tdes(c.key, Cipher.ENCRYPT_MODE, Arrays.copyOfRange(cmd, 9, 17), rotatedA));
            }
            throw new DeviceException(22, "command refused");
        } catch (DeviceException e) {
            selected = false;
            throw e;
        }
    }

    /** A card is held in the reader's field, or taken away with null. */
    public synchronized void present(Card card) {
        this.card = card;
        selected = false;
    }

    private Card selectedCard(boolean classic) {
        if (!open) {
            throw new DeviceException(2, "RF module closed");
        }
        if (card == null || !selected) {
            throw new DeviceException(3, "no card selected");
        }
        if (card.classic != classic) {
            throw new DeviceException(22, "command not supported by the card");
        }
        return card;
    }

    private Card authorized(byte blockNo) {
        Card c = selectedCard(true);
        int block = blockNo & 0xFF;
        if (block * 16 >= c.memory.length) {
            throw new DeviceException(1, "block out of the card");
        }
        if (sectorOf(block) != authSector) {
            throw new DeviceException(25, "sector not authenticated");
        }
        return c;
    }

    private static int sectorOf(int block) {
        return block < 128 ? block / 4 : 32 + (block - 128) / 16;
    }

    private static int trailerOf(int block) {
        return block < 128 ? block / 4 * 4 + 3 : block / 16 * 16 + 15;
    }

    private static int littleEndian(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8
                | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
    }

    private static void check(boolean accepted) {
        if (!accepted) {
            throw new DeviceException(22, "card answered NAK");
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] tdes(byte[] key16, int mode, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(concat(key16, Arrays.copyOf(key16, 8)), "DESede"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new DeviceException(97, e.toString());
        }
    }

    /** A contactless card: its serial, SAK, memory and, for Ultralight C and EV1, its key. */
    public static class Card {
        public static final int CLASSIC = 0;
        public static final int ULTRALIGHT = 1;
        public static final int ULTRALIGHT_C = 2;
        public static final int ULTRALIGHT_EV1 = 3;

        final byte[] uid;
        final byte sak;
        final int type;
        final boolean classic;
        final byte[] memory;
        final byte[] key;

        private Card(byte[] uid, byte sak, int type, byte[] memory, byte[] key) {
            this.uid = uid;
            this.sak = sak;
            this.type = type;
            this.classic = type == CLASSIC;
            this.memory = memory;
            this.key = key;
        }

        /** A blank 1K Classic card: transport keys FF..FF in every sector trailer. */
        public static Card classic1K(byte[] uid) {
            byte[] memory = new byte[64 * 16];
            for (int sector = 0; sector < 16; sector++) {
                byte[] trailer = {-1, -1, -1, -1, -1, -1, (byte) 0xFF, 0x07, (byte) 0x80, 0x69, -1, -1, -1, -1, -1, -1};
                System.arraycopy(trailer, 0, memory, (sector * 4 + 3) * 16, 16);
            }
            System.arraycopy(uid, 0, memory, 0, uid.length);
            return new Card(uid.clone(), (byte) 0x08, CLASSIC, memory, null);
        }

        /**
         * An Ultralight card of the given type with a 7-byte serial starting 0x04 in pages 0-1;
         * key is the 16-byte 3DES key of a C card or the 4-byte password plus 2-byte PACK of an EV1.
         */
        public static Card ultralight(byte[] uid, int type, byte[] key) {
            byte[] memory = new byte[(type == ULTRALIGHT_C ? 48 : 20) * 4];
            System.arraycopy(uid, 0, memory, 0, 3);
            System.arraycopy(uid, 3, memory, 4, 4);
            return new Card(uid.clone(), (byte) 0x00, type, memory, key);
        }

        byte[] block(int block) {
            return Arrays.copyOfRange(memory, block * 16, block * 16 + 16);
        }

        public byte[] page(int page) {
            return Arrays.copyOfRange(memory, page * 4, page * 4 + 4);
        }
    }
}
