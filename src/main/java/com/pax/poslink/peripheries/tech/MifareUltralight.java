/*
 * Wraps a contactless card reader to talk to one Ultralight-family card: the constructor probes
 * the card with commands and records which of three variants answered, and that type then decides
 * how authentication is done. Every card command goes through transceive, which first sets the
 * reader's exchange mode with configure and then sends the raw bytes. Ultralight C authentication
 * runs a two-round challenge with a local CBC triple-DES built from single-block DES calls on the
 * cipher field. Random bytes for that challenge come from randomSource.
 */
package com.pax.poslink.peripheries.tech;

import com.pax.poslink.exceptions.BaseSystemException;
import com.pax.poslink.exceptions.EPiccException;
import com.pax.poslink.exceptions.PiccException;
import com.pax.poslink.internal.ByteUtils;
import com.pax.poslink.internal.CardReader;
import com.pax.poslink.internal.CardReaderFactory;
import com.pax.poslink.internal.DesCipher;
import com.pax.poslink.internal.DesCipherImpl;
import com.pax.poslink.internal.PiccControl;
import com.pax.poslink.internal.PiccControlImpl;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Arrays;

public class MifareUltralight extends BasicTechnology {
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_ULTRALIGHT = 1;
    public static final int TYPE_ULTRALIGHT_C = 2;
    public static final int TYPE_ULTRALIGHT_EV1 = 3;

    public static final int PAGE_SIZE = 4;
    private CardReader commandChannel;
    private DesCipher cipher;
    private PiccControl randomSource;
    private int cardType;

    /**
     * Returns null instead of throwing when the card info lacks tech 9 or the reader factory has
     * no instance, so callers must check the result.
     */
    public static MifareUltralight get(CardInfo info) {
        if (!info.hasTech(9) || CardReaderFactory.getInstance(null) == null) {
            LogStaticWrapper.getLog().v("The card is not a MifareUltralight");
            return null;
        } else {
            return new MifareUltralight(info);
        }
    }

    /**
     * Probes in a fixed order and stops at the first command the card accepts: the version command
     * gives EV1, the auth-start command gives C, and if both fail it falls back to plain
     * Ultralight.
     */
    private MifareUltralight(CardInfo info) {
        commandChannel = CardReaderFactory.getInstance(null);
        cipher = new DesCipherImpl(null);
        randomSource = new PiccControlImpl(null);
        byte[] VERSION_REQ_CMD = new byte[]{(byte) 0x60};

        try {
            transceive(VERSION_REQ_CMD);
            cardType = TYPE_ULTRALIGHT_EV1;
            LogStaticWrapper.getLog().v("Card Type: Mifare Ultralight EV1");
        } catch (PiccException e) {
            try {
                // The failed probe may leave the card unselected, so it is detected again before
                // the next probe.
                commandChannel.piccDetect((byte) 77);
                byte[] CHECK_WRITE_CMD = new byte[]{0x1A, 0x00};
                transceive(CHECK_WRITE_CMD);
                cardType = TYPE_ULTRALIGHT_C;
                // This probe began an authentication exchange, so the card is reset, powered off
                // and detected again before normal use.
                commandChannel.piccReset();
                commandChannel.piccPowerOff();
                commandChannel.piccDetect((byte) 77);
                LogStaticWrapper.getLog().v("Card Type: Mifare Ultralight C");
            } catch (PiccException ex) {
                try {
                    // Errors from re-detection are ignored here; the type is still set to plain
                    // Ultralight.
                    commandChannel.piccDetect((byte) 77);
                } catch (PiccException e1) {
                }
                cardType = TYPE_ULTRALIGHT;
                LogStaticWrapper.getLog().v("Card Type: Mifare Ultralight");
            }
        }
    }

    /**
     * Builds a log string such as {0x05, 0xAB} giving "0x05,0xab," with a trailing comma; returns
     * null, not an empty string, for null or empty input.
     */
    private String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder("");
        if (data == null || data.length == 0) {
            return null;
        }
        for (int i = 0; i < data.length; i++) {
            sb.append("0x");
            String temp = Integer.toHexString(data[i] & 0xFF);
            // Pads single hex digits with a leading 0 so every byte prints as two digits.
            if (temp.length() < 2) {
                sb.append(0);
            }
            temp += ",";
            sb.append(temp);
        }
        return sb.toString();
    }

    /**
     * Routes by the type found in the constructor; card errors during authentication are logged
     * and turned into false, while a bad key length or an unsupported type throws. A null key
     * throws NullPointerException on the C path.
     */
    public boolean authentication(byte[] key) throws PiccException {
        if (cardType == TYPE_ULTRALIGHT_C) {
            if (key.length != 16)
                throw new PiccException(EPiccException.PARAMETER_ERROR.setErrMsgEn("PARAMETER ERROR# Key must be 16-bytes"));
            boolean authResult = false;
            try {
                authResult = authenticateC(key);
            } catch (PiccException e) {
                LogStaticWrapper.getLog().v("authentication failure! Error: " + e.getErrMsg());
            }
            return authResult;
        } else if (cardType == TYPE_ULTRALIGHT_EV1) {
            boolean authResult = false;
            try {
                authResult = authenticateEV1(key);
            } catch (PiccException e) {
                LogStaticWrapper.getLog().v("authentication failure! Error: " + e.getErrMsg());
            }
            return authResult;
        } else {
            LogStaticWrapper.getLog().v("Authentication only Support ULTRALIGHT_C and ULTRALIGHT_EV1");
            throw new PiccException(EPiccException.DEVICES_ERR_NO_SUPPORT);
        }
    }

    /**
     * Sends one command byte followed by the whole key, so a 4-byte key gives a 5-byte command; no
     * key length is checked, and success means only that the reply is exactly 2 bytes long.
     */
    private boolean authenticateEV1(byte[] key) throws PiccException {
        byte[] data = new byte[1 + key.length];
        byte[] resData = null;
        data[0] = 0x1B;
        ByteUtils.copyBytesAt(data, 1, key, key.length);
        resData = transceive(data);
        if (resData.length != 2) {
            LogStaticWrapper.getLog().v("authentication UltralightEV1 failure! Error Code: " + toHexString(resData));
            return false;
        } else {
            LogStaticWrapper.getLog().v("authentication UltralightEV1 success!");
            return true;
        }
    }

    /**
     * Runs both challenge rounds, and the shared iv array carries CBC chaining across them:
     * cbcDecrypt leaves the card's last cipher block in iv, and cbcEncrypt starts from it and
     * leaves its own last block in iv for the final decrypt.
     */
    private boolean authenticateC(byte[] key) throws PiccException {
        byte[] iv = new byte[8];
        byte[] data = new byte[30];
        byte[] randomA = new byte[10];

        Arrays.fill(iv, (byte) 0x00);
        Arrays.fill(data, (byte) 0x00);
        //Step1 try authenticate
        data[0] = 0x1A;
        data[1] = 0x00;

        final byte[] authCommand = new byte[2];
        ByteUtils.copyBytes(authCommand, data, 2);
        configure((byte) 0x03);
        // Uses a timeout argument of 200 instead of the 20 passed by transceive.
        final byte[] step1Output = commandChannel.piccTransceive(authCommand, 200);

        //do step2
        if (step1Output.length == 9 && step1Output[0] == (byte) 0xAF) {
            byte[] cipherData = new byte[8];
            ByteUtils.copyBytesFrom(cipherData, step1Output, 1, 8);
            byte[] randomB = cbcDecrypt(iv, key, cipherData);

            //do step3
            try {
                // If getting random bytes throws, randomA keeps its initial 10 zero bytes.
                randomA = this.randomSource.pciGetRandom(8);
            } catch (BaseSystemException e) {
                e.printStackTrace();
            }
            // Builds randomA followed by randomB rotated left by one: for randomB b0..b7 the
            // second half is b1..b7 then b0.
            byte[] tmp = new byte[16];
            ByteUtils.copyBytes(tmp, randomA, 8);
            ByteUtils.copyBytesRange(tmp, 8, randomB, 1, 7);
            tmp[15] = randomB[0];

            data[0] = (byte) 0xAF;
            cipherData = cbcEncrypt(iv, key, tmp);

            ByteUtils.copyBytesAt(data, 1, cipherData, cipherData.length);

            // Only the first 17 of the 30 bytes in data are sent: status byte 0xAF plus 16 cipher
            // bytes.
            final byte[] authCommand2 = new byte[17];
            ByteUtils.copyBytes(authCommand2, data, 17);
            final byte[] step2Output = commandChannel.piccTransceive(authCommand2, 200);

            // check
            if (step2Output.length != 9 || step2Output[0] != 0x00) {
                LogStaticWrapper.getLog().v("authentication UltralightC failure! Error Code: " + toHexString(step2Output));
                return false;
            }
            byte[] responseRndA = new byte[8];
            ByteUtils.copyBytesFrom(responseRndA, step2Output, 1, 8);
            byte[] decryptRndA = cbcDecrypt(iv, key, responseRndA);
            if (ByteUtils.compareBytes(randomA, 1, decryptRndA, 7) != 0) {
                LogStaticWrapper.getLog().v("authentication UltralightC failure!");
                return false;
            }
            // Together with the comparison above, this checks that the card sent back randomA
            // rotated left by one, so randomA[0] must arrive as the last decrypted byte.
            if (randomA[0] != decryptRndA[7]) {
                LogStaticWrapper.getLog().v("authentication UltralightC failure!");
                return false;
            }
            LogStaticWrapper.getLog().v("authentication UltralightC success!");
            return true;
        } else {
            LogStaticWrapper.getLog().v("authentication UltralightC failure! Error Code: " + toHexString(step1Output));
            return false;
        }
    }

    /**
     * Encrypts only whole 8-byte blocks (inLen / 8), and the output has the same length as the
     * input, so any trailing bytes stay zero; key lengths other than 8, 16 or 24 return an
     * all-zero array.
     */
    private byte[] cbcEncrypt(byte[] iv, byte[] key, byte[] in) {
        int klen = key.length;
        int inLen = in.length;
        byte[] out = new byte[in.length];
        byte[] tIv;
        if (klen == 8) {
            tIv = iv;
            for (int i = 0; i < inLen / 8; i++) {
                for (int j = 0; j < 8; j++) {
                    tIv[j] ^= in[i * 8 + j];
                }
                tIv = encryptBlock(key, tIv);
                ByteUtils.copyBytesAt(out, i * 8, tIv, 8);
            }
        } else if (klen == 16) {
            byte[] leftKey = new byte[8];
            byte[] rightKey = new byte[8];
            // The 16-byte branch chains through a copy of iv, so the XOR does not change the
            // caller's array while the loop runs.
            byte[] temp = new byte[iv.length];
            ByteUtils.copyBytes(temp, iv, 8);
            ByteUtils.copyBytesFrom(leftKey, key, 0, 8);
            ByteUtils.copyBytesFrom(rightKey, key, 8, 8);
            tIv = temp;
            for (int i = 0; i < inLen / 8; i++) {
                for (int j = 0; j < 8; j++) {
                    tIv[j] ^= in[i * 8 + j];
                }
                // Two-key scheme for each block: encrypt with the left half, decrypt with the
                // right half, then encrypt with the left half again.
                tIv = encryptBlock(leftKey, tIv);
                tIv = decryptBlock(rightKey, tIv);
                tIv = encryptBlock(leftKey, tIv);
                // do 3-Des
                ByteUtils.copyBytesAt(out, i * 8, tIv, 8);
                // Copies the last cipher block back into the caller's iv so the next CBC call
                // continues the chain.
                ByteUtils.copyBytes(iv, tIv, tIv.length);
            }
        } else if (klen == 24) {
            byte[] k1 = new byte[8];
            byte[] k2 = new byte[8];
            byte[] k3 = new byte[8];
            ByteUtils.copyBytesFrom(k1, key, 0, 8);
            ByteUtils.copyBytesFrom(k2, key, 8, 8);
            ByteUtils.copyBytesFrom(k3, key, 16, 8);
            tIv = iv;
            for (int i = 0; i < inLen / 8; i++) {
                for (int j = 0; j < 8; j++) {
                    tIv[j] ^= in[i * 8 + j];
                }
                tIv = encryptBlock(k1, tIv);
                tIv = decryptBlock(k2, tIv);
                tIv = encryptBlock(k3, tIv);
                // do 3-Des
                ByteUtils.copyBytesAt(out, i * 8, tIv, 8);
            }
        }
        return out;
    }

    /**
     * The output array is always 16 bytes, so an 8-byte input fills only its first half; after
     * each block, iv is overwritten with that input cipher block.
     */
    private byte[] cbcDecrypt(byte[] iv, byte[] key, byte[] in) {
        int klen = key.length;
        int inLen = in.length;
        byte[] out = new byte[16];
        byte[] tIv;
        byte[] tin = new byte[8];
        if (klen == 8) {
            for (int i = 0; i < inLen / 8; i++) {
                ByteUtils.copyBytesFrom(tin, in, i * 8, 8);
                tIv = decryptBlock(key, tin);
                ByteUtils.copyBytesAt(out, i * 8, tIv, 8);
                for (int j = 0; j < 8; j++) {
                    // CBC step: XOR the decrypted block with the previous cipher block, which
                    // starts as the given iv.
                    out[i * 8 + j] ^= iv[j];
                }
                ByteUtils.copyBytesFrom(iv, in, i * 8, 8);
            }
        } else if (klen == 16) {
            byte[] leftKey = new byte[8];
            byte[] rightKey = new byte[8];
            ByteUtils.copyBytesFrom(leftKey, key, 0, 8);
            ByteUtils.copyBytesFrom(rightKey, key, 8, 8);
            for (int i = 0; i < inLen / 8; i++) {
                ByteUtils.copyBytesFrom(tin, in, i * 8, 8);
                tIv = decryptBlock(key, tin);
                tIv = encryptBlock(rightKey, tIv);
                tIv = decryptBlock(key, tIv);
                ByteUtils.copyBytesAt(out, i * 8, tIv, 8);
                // do 3-Des
                for (int j = 0; j < 8; j++) {
                    out[i * 8 + j] ^= iv[j];
                }
                ByteUtils.copyBytesFrom(iv, in, i * 8, 8);
            }
        } else if (klen == 24) {
            byte[] k1 = new byte[8];
            byte[] k2 = new byte[8];
            byte[] k3 = new byte[8];
            ByteUtils.copyBytesFrom(k1, key, 0, 8);
            ByteUtils.copyBytesFrom(k2, key, 8, 8);
            ByteUtils.copyBytesFrom(k3, key, 16, 8);

            for (int i = 0; i < inLen / 8; i++) {
                ByteUtils.copyBytesFrom(tin, in, i * 8, 8);
                tIv = decryptBlock(k3, tin);
                tIv = encryptBlock(k2, tIv);
                tIv = decryptBlock(key, tIv);
                ByteUtils.copyBytesAt(out, i * 8, tIv, 8);
                // do 3-Des
                for (int j = 0; j < 8; j++) {
                    out[i * 8 + j] ^= iv[j];
                }
                ByteUtils.copyBytesFrom(iv, in, i * 8, 8);
            }
        }
        return out;
    }

    /**
     * The mode byte passed to cipher.des is 1 for encryptBlock and 0 for decryptBlock.
     */
    private byte[] encryptBlock(byte[] key, byte[] data) {
        return cipher.des(data, key, (byte) 1);
    }

    private byte[] decryptBlock(byte[] key, byte[] data) {
        return cipher.des(data, key, (byte) 0);
    }

    /**
     * TYPE_UNKNOWN is returned only when there is no reader channel; otherwise this is the type
     * set by the constructor's probe.
     */
    public int getType() {
        if (commandChannel == null)
            return TYPE_UNKNOWN;

        return cardType;
    }

    /**
     * Returns the card's raw reply unchanged; its length is not checked.
     */
    public byte[] readPages(int pageOffset) throws PiccException {
        checkPage(pageOffset);
        byte[] readRsp = transceive(new byte[]{0x30, (byte) pageOffset});
        return readRsp;
    }

    /**
     * The command is an opcode byte, the page byte, then all of data with no length check, so 4
     * data bytes give a 6-byte command; it is sent with exchange mode 1 instead of the default 3.
     */
    public void writePage(int pageOffset, byte[] data) throws PiccException {

        checkPage(pageOffset);
        byte[] writeCmd = new byte[data.length + 2];
        writeCmd[0] = (byte) 0xA2;
        writeCmd[1] = (byte) pageOffset;
        System.arraycopy(data, 0, writeCmd, 2, data.length);
        transceive(writeCmd, (byte) 1);
    }

    /**
     * Default exchange mode 3, used by the constructor's probes, reads and EV1 authentication.
     */
    public byte[] transceive(byte[] data) throws PiccException {
        return transceive(data, (byte) 3);
    }

    public byte[] transceive(byte[] data, byte transType) throws PiccException {
        // A failed configuration is not reported, so the command is sent even if the mode could
        // not be set.
        configure(transType);
        byte[] returnData = commandChannel.piccTransceive(data, 20);
        return returnData;
    }

    private void configure(byte transType) {
        CardReaderFactory.CmdExchangeParam cmdExchangeParam = new CardReaderFactory.CmdExchangeParam();
        cmdExchangeParam.setCmdExchangeW((byte) 1);
        cmdExchangeParam.setCmdExchangeVal(transType);
        // Errors from piccSetConfig are silently ignored.
        try {
            commandChannel.piccSetConfig((byte) 87, cmdExchangeParam);
        } catch (PiccException e) {

        }
    }


    /**
     * The page is sent as one byte, so only 0..255 is allowed; for example, 256 would be cast to 0
     * and is rejected here.
     */
    private static void checkPage(int pageOffset) throws PiccException {
        if (pageOffset < 0 || pageOffset >= 256) {
            throw new PiccException(EPiccException.PARAMETER_ERROR.setErrMsgEn("PARAMETER ERROR# page out of bounds: " + pageOffset));
        }
    }
}
