package com.pax.gl.extprinter.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pax.gl.extprinter.entity.BarcodeLine;
import com.pax.gl.extprinter.entity.EBarCodeType;
import com.pax.gl.extprinter.entity.TextLine;
import com.pax.gl.extprinter.exception.PrintException;
import com.pax.gl.extprinter.inf.ICommListener;
import com.pax.gl.extprinter.inf.ILine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the printer against a channel that answers each status request with the next scripted
 * reply (0, ready, once the script is used up).
 */
@RunWith(RobolectricTestRunner.class)
public class EscPosPrinterTest {
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> script = new ArrayDeque<byte[]>();
    private final ArrayDeque<Byte> pending = new ArrayDeque<Byte>();
    private final EscPosPrinter printer = new EscPosPrinter(new ICommListener() {
        @Override
        public void onSend(byte[] data) {
            sent.write(data, 0, data.length);
            if (Arrays.equals(data, EscPosCommands.STATUS_REQUEST)) {
                for (byte b : script.isEmpty() ? new byte[]{0} : script.poll()) {
                    pending.add(b);
                }
            }
        }

        @Override
        public byte[] onRecv(int len) {
            byte[] data = new byte[Math.min(len, pending.size())];
            for (int i = 0; i < data.length; i++) {
                data[i] = pending.poll();
            }
            return data;
        }

        @Override
        public void onReset() {
            pending.clear();
        }
    }, 384);

    @Test
    public void feedPaperSendsAtMost255DotsACommand() throws Exception {
        printer.feedPaper(600);

        assertArrayEquals(new byte[]{0x1B, 0x76, 0x1B, 0x4A, (byte) 255, 0x1B, 0x4A, (byte) 255, 0x1B, 0x4A, 90,
                0x1B, 0x76}, sent.toByteArray());
    }

    @Test
    public void statusRepliesBecomePrintErrors() throws Exception {
        assertPrintError(-5, new byte[]{2});
        assertPrintError(-4, new byte[]{(byte) 240});
        assertPrintError(-1, new byte[0]);
        // an ASB packet before the status byte is skipped
        script.add(new byte[]{0x14, 0, 0, 0, 0});
        assertEquals(0, printer.getStatus());
    }

    @Test
    public void statusIsCheckedAgainBeforeTheTenthLine() throws Exception {
        List<ILine> lines = new ArrayList<ILine>();
        for (int i = 0; i < 12; i++) {
            lines.add(new TextLine().addUnit("x", 1));
        }
        script.add(new byte[]{0});
        script.add(new byte[]{2});

        try {
            printer.print(lines);
            fail();
        } catch (PrintException e) {
            assertEquals(-5, e.getErrCode());
        }
        assertEquals(9, count(sent.toByteArray(), (byte) 0x0A));
    }

    @Test
    public void barcodesAreCheckedAgainstTheirType() throws Exception {
        try {
            new BarcodeCommand().setBarcodeLine(new BarcodeLine("12AB", EBarCodeType.UPC_A)).encode();
            fail();
        } catch (PrintException e) {
            assertEquals(-2, e.getErrCode());
        }

        // the check digit of a full JAN13 code is left to the printer
        byte[] bytes = new BarcodeCommand().setBarcodeLine(new BarcodeLine("4006381333931", EBarCodeType.JAN13)).encode();
        byte[] tail = Arrays.copyOfRange(bytes, bytes.length - 16, bytes.length);
        assertArrayEquals("\u001dkC\u000c400638133393".getBytes("ASCII"), tail);

        // a CODE128 code leads with its code set
        bytes = new BarcodeCommand().setBarcodeLine(new BarcodeLine("AB-12", EBarCodeType.CODE128)).encode();
        tail = Arrays.copyOfRange(bytes, bytes.length - 11, bytes.length);
        assertArrayEquals("\u001dkI\u0007{BAB-12".getBytes("ASCII"), tail);
    }

    private void assertPrintError(int code, byte[] reply) throws Exception {
        script.add(reply);
        try {
            printer.cutPaper(0);
            fail();
        } catch (PrintException e) {
            assertEquals(code, e.getErrCode());
        }
    }

    private static int count(byte[] bytes, byte b) {
        int n = 0;
        for (byte x : bytes) {
            if (x == b) {
                n++;
            }
        }
        return n;
    }
}
