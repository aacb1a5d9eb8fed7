package com.pax.poslink.peripheries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.pax.api.PiccManager.Card;
import com.pax.poslink.exceptions.PiccException;
import com.pax.poslink.peripheries.tech.CardInfo;
import com.pax.poslink.peripheries.tech.MifareClassic;
import com.pax.poslink.peripheries.tech.MifareUltralight;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PiccTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final PiccManager picc = PiccManager.getInstance(context);

    @After
    public void tearDown() throws Exception {
        picc.close();
        com.pax.api.PiccManager.getInstance().present(null);
    }

    @Test
    public void mifareClassicAuthenticatesReadsWritesAndAddsValues() throws Exception {
        byte[] uid = {0x11, 0x22, 0x33, 0x44};
        CardInfo info = detect(Card.classic1K(uid));
        assertEquals(3, com.pax.api.BaseSystemManager.getInstance().getNotifyLights());
        assertNull(MifareUltralight.get(info));
        MifareClassic classic = MifareClassic.get(info);
        assertEquals(MifareClassic.SIZE_1K, classic.getSize());
        // A 1K card holds 16 sectors of four blocks, so blocks 4 to 7 lie in sector 1 and block 8
        // in sector 2.
        assertEquals(16, classic.getSectorCount());

        assertFalse(classic.authenticateSectorWithKeyA(1, new byte[6]));
        // Blocks of sector 1 can be written and read only after KEY_DEFAULT succeeds.
        assertTrue(classic.authenticateSectorWithKeyA(1, MifareClassic.KEY_DEFAULT));
        // value 100 in the value-block layout: value, inverted value, value, address bytes
        byte[] valueBlock = {100, 0, 0, 0, -101, -1, -1, -1, 100, 0, 0, 0, 4, -5, 4, -5};
        classic.writeBlock(4, valueBlock);
        assertArrayEquals(valueBlock, classic.readBlock(4));
        // Adds 16 to the value in block 4 and stores the result in block 5, so block 5 starts with
        // 116.
        classic.operate(4, 16, 5, MifareClassic.OperationCommand.OPERATION_INCREASE);
        assertEquals(116, classic.readBlock(5)[0]);

        try {
            // Block 8 is in sector 2, which was never authenticated.
            classic.readBlock(8);
            fail("sector 2 is not authenticated");
        } catch (PiccException e) {
            assertEquals("SECTOR IS NOT CERTIFIED", e.getErrMsg());
        }
    }

    @Test
    public void mifareUltralightCAuthenticatesWithItsKeyAndWritesPages() throws Exception {
        byte[] key = "0123456789ABCDEF".getBytes("ASCII");
        Card card = Card.ultralight(new byte[]{0x04, 0x51, 0x52, 0x53, 0x54, 0x55, 0x56}, Card.ULTRALIGHT_C, key);
        CardInfo info = detect(card);
        assertNull(MifareClassic.get(info));
        MifareUltralight ultralight = MifareUltralight.get(info);
        assertEquals(MifareUltralight.TYPE_ULTRALIGHT_C, ultralight.getType());

        assertFalse(ultralight.authentication(new byte[16]));
        picc.detect(PiccManager.DetectMode.ONLY_M);
        assertTrue(ultralight.authentication(key));

        ultralight.writePage(6, new byte[]{1, 2, 3, 4});
        assertArrayEquals(new byte[]{1, 2, 3, 4}, card.page(6));
        // Only the first four bytes of what readPages returns are compared against page 6.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Arrays.copyOfRange(ultralight.readPages(6), 0, 4));
    }

    private CardInfo detect(Card card) throws PiccException {
        com.pax.api.PiccManager.getInstance().present(card);
        picc.open();
        return picc.detect(PiccManager.DetectMode.ONLY_M);
    }
}
