package com.pax.poslink.peripheries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.pax.api.scanner.ScannerManager;
import com.pax.api.scanner.hw.ScannerManagerHw;
import com.pax.poslink.entity.ScanResult;
import com.pax.poslink.exceptions.PaxScannerHwException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void cameraScannerReadsTheCodeInView() {
        ScannerManager camera = ScannerManager.getInstance(context);
        // The code is placed before the scanner opens, so the first start can read it.
        camera.present("QR CODE", "CUSTOMER:42");
        POSLinkScanner scanner = POSLinkScanner.getPOSLinkScanner(context, POSLinkScanner.ScannerType.REAR);
        assertEquals(ProcessResult.CODE_OK, scanner.open().getCode());

        List<ScanResult> reads = new ArrayList<>();
        boolean[] finished = new boolean[1];
        scanner.start(listener(reads, finished));

        // This is read right after start with no wait, so the read must already have been
        // delivered.
        assertEquals("CUSTOMER:42", reads.get(0).getContent());
        assertEquals("QR CODE", reads.get(0).getFormat());
        assertTrue(finished[0]);
        assertEquals(ProcessResult.CODE_OK, scanner.close().getCode());
        // Closing is expected to release the camera and leave the front camera unselected.
        assertTrue(!camera.isOpen() && !camera.isFrontCamera());
    }

    @Test
    public void laserScannerReadsFromTheScanHeadAndTimesOut() throws Exception {
        POSLinkScanner laser = POSLinkScanner.getPOSLinkScanner(context, POSLinkScanner.ScannerType.LASER);
        assertEquals(ProcessResult.CODE_OK, laser.open().getCode());
        ScannerManagerHw.getInstance().present("EAN13", "4006381333931");
        List<ScanResult> reads = new ArrayList<>();
        boolean[] finished = new boolean[1];
        laser.start(listener(reads, finished));
        assertEquals("4006381333931", reads.get(0).getContent());
        assertTrue(finished[0]);

        try {
            // The presented code was taken by the start above, so this direct read with argument
            // 50 finds nothing and is expected to throw with -4 in the message.
            POSLinkScannerHw.getInstance(context).scanRead(50);
            fail("nothing was in view");
        } catch (PaxScannerHwException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("-4"));
        }
        assertEquals(ProcessResult.CODE_OK, laser.close().getCode());
    }

    @Test
    public void scanDecoderFindsEnabledFormatsInACameraFrame() throws Exception {
        POSLinkScanDecoder decoder = POSLinkScanDecoder.getInstance(context);
        // The decoder's frame size matches the 320 by 120 frames built below.
        assertTrue(decoder.init(320, 120));
        byte[] code128 = frame(BarcodeFormat.CODE_128, "POS-1234");
        byte[] upcA = frame(BarcodeFormat.UPC_A, "012345678905");

        POSLinkScanDecoder.DecodeResult result = decoder.decode(code128);
        // The decoder uses its own format names, C128 for CODE_128 and UPC_A unchanged, and the
        // same names turn formats off and on.
        assertEquals("C128", result.getFormat());
        assertEquals("POS-1234", result.getContent());
        assertEquals("UPC_A", decoder.decode(upcA).getFormat());

        decoder.disableFormat("C128");
        decoder.disableFormat("UPC_A");
        // With its format disabled, a frame still yields a result, but its content is null.
        assertNull(decoder.decode(code128).getContent());
        assertNull(decoder.decode(upcA).getContent());
        decoder.enableFormat("C128");
        decoder.enableFormat("UPC_A");
        assertEquals("POS-1234", decoder.decode(code128).getContent());
        decoder.release();
    }

    /** A grey camera frame (luminance only) showing the barcode. */
    private static byte[] frame(BarcodeFormat format, String content) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(content, format, 320, 120);
        byte[] frame = new byte[320 * 120];
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 320; x++) {
                // Black modules become luminance 0 and white ones 255, stored as the signed byte
                // -1, one byte per pixel, row by row.
                frame[y * 320 + x] = matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    private static POSLinkScanner.IScanListener listener(final List<ScanResult> reads, final boolean[] finished) {
        return new POSLinkScanner.IScanListener() {
            @Override
            public void onRead(ScanResult data) {
                reads.add(data);
            }

            @Override
            public void onFinish() {
                finished[0] = true;
            }
        };
    }
}
