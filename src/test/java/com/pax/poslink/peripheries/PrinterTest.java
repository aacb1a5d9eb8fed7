/*
 * Drives the printer classes end to end under Robolectric. Formatted receipts go to the terminal
 * printer singleton, whose roll of printed bitmaps is read back and decoded with ZXing. A bitmap
 * also goes over a shadowed Bluetooth RFCOMM socket to a thread that plays an ESC/POS printer.
 * Each print reports back through a callback, so the print and listener helpers store the outcome
 * in a one-slot array and release a latch the test waits on. The singletons keep state between
 * tests, so the roll is checked by its growth and the paper flag is put back after use.
 */
package com.pax.poslink.peripheries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.pax.api.PrintManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    private static final String MAC = "00:11:22:AA:BB:CC";

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void printsFormattedReceiptOnTheTerminalPrinter() throws Exception {
        PrintManager printer = PrintManager.getInstance();
        // The roll belongs to the singleton and may hold pages from earlier tests, so only its
        // growth by one page is checked below.
        int printed = printer.getRoll().size();
        String receipt = new POSLinkPrinter.PrintDataFormatter()
                .addCenterAlign().addBigFont().addContent("VELMEREN").addLineSeparator()
                .addNormalFont().addLeftAlign().addDate().addContent("Total 12.34").addLineSeparator()
                .addBarcode(2, 1, "ABC123").addContent("Thank you").build();

        assertNull(print(receipt));

        List<Bitmap> roll = printer.getRoll();
        assertEquals(printed + 1, roll.size());
        Bitmap page = roll.get(roll.size() - 1);
        assertEquals(404, page.getWidth());
        // The barcode is found by decoding the printed image, so the data must come through the
        // rendering, not merely produce a page.
        assertEquals("ABC123", readBarcode(page));

        // a QR code of 80 characters takes the paper's width
        String link = "https://velmeren.example/receipts/0001?ticket=1234567890&store=55&register=7&t=9";
        assertNull(print(new POSLinkPrinter.PrintDataFormatter().addBarcode(7, 8, link).build()));
        roll = printer.getRoll();
        assertEquals(link, readBarcode(roll.get(roll.size() - 1)));
    }

    @Test
    public void reportsBadPrintDataAndPrinterErrors() throws Exception {
        // Each of these prints is expected to end in onError; a success would make print return
        // null, and getCode would then fail with a NullPointerException.
        assertEquals("209912", print("").getCode());
        assertEquals("209918", print("\\$BARD,9,1,4,1234").getCode());
        assertEquals("209918", print("\\$BARD,2,1,10,12345").getCode());
        assertEquals("209918", print("\\X").getCode());

        // The paper flag lives on the singleton beyond this test, so the finally block sets it
        // back even when the assertion fails.
        PrintManager.getInstance().setPaper(false);
        try {
            assertEquals("209904", print("no paper").getCode());
        } finally {
            PrintManager.getInstance().setPaper(true);
        }
    }

    @Test
    public void printsBitmapOnBluetoothPrinterThroughEscPos() throws Exception {
        // Grants the runtime permission and enables the shadow adapter before any device or socket
        // is made from it.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothSocket socket = adapter.getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket link = shadowOf(socket);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread printerThread = serveEscPos(link.getOutputStreamSink(), link.getInputStreamFeeder(), received);

        // A 16 by 3 bitmap, white except for a black top row, gives a raster whose bytes can be
        // predicted exactly.
        Bitmap bitmap = Bitmap.createBitmap(16, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 16; x++) {
            bitmap.setPixel(x, 0, Color.BLACK);
        }
        final Object[] outcome = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        POSLinkBluetoothPrinter printer = POSLinkBluetoothPrinter.getInstance(context).setMacAddress(MAC);
        printer.print(bitmap, listener(outcome, done));
        assertTrue(done.await(20, TimeUnit.SECONDS));
        printer.disconnectPrinter();
        printerThread.interrupt();

        assertEquals(Boolean.TRUE, outcome[0]);
        String sent = hex(received.toByteArray());
        // These bytes read as GS v 0 with mode 0, width 2 bytes (16 dots, low byte first), height
        // 3 rows, then the rows: ff ff for the black row and 00 00 for each white row, one bit per
        // dot with black set.
        assertTrue(sent, sent.contains("1d7630000200030" + "0ffff00000000"));
        // 1b 4a is ESC J, a paper feed, here followed by the byte 0xaf.
        assertTrue(sent, sent.contains("1b4aaf"));
    }

    /** Reads the page as the paper shows it: dots left unpainted are white. */
    private static String readBarcode(Bitmap page) throws Exception {
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.alpha(pixels[i]) == 0 ? Color.WHITE : pixels[i];
        }
        // MultiFormatReader tries each format it supports and throws when it finds none, so a
        // missing barcode fails the test with that exception rather than returning null.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(page.getWidth(), page.getHeight(), pixels)))).getText();
    }

    /** The printer keeps what it receives and answers status (ESC v: 0) and online (DLE EOT 1: 0x12) requests. */
    private static Thread serveEscPos(final InputStream in, final OutputStream out, final ByteArrayOutputStream received) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int previous = -1;
                    int b;
                    while ((b = in.read()) >= 0) {
                        received.write(b);
                        // The status request spans two bytes, ESC then v, so the previous byte is
                        // kept to match it while reading one byte at a time.
                        if (previous == 0x1B && b == 0x76) {
                            out.write(0);
                        } else if (previous == 0x04 && b == 0x01 && received.size() >= 3
                                && received.toByteArray()[received.size() - 3] == 0x10) {
                            // DLE EOT 1 spans three bytes; the byte before the previous one is
                            // taken from the received buffer, which holds everything read so far.
                            out.write(0x12);
                        }
                        out.flush();
                        previous = b;
                    }
                } catch (Exception ignored) {
                    // the printer was disconnected
                }
            }
        });
        // As a daemon thread, it does not hold the JVM open if the read is still blocked when the
        // tests end.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private ProcessResult print(String data) throws InterruptedException {
        final Object[] outcome = new Object[1];
        CountDownLatch done = new CountDownLatch(1);
        // The listener stores either Boolean.TRUE or the error result in outcome[0].
        POSLinkPrinter.getInstance(context).print(data, listener(outcome, done), true);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Success maps to null, so callers check success with assertNull and read errors through
        // getCode.
        return outcome[0] instanceof ProcessResult ? (ProcessResult) outcome[0] : null;
    }

    private static POSLinkPrinter.PrintListener listener(final Object[] outcome, final CountDownLatch done) {
        return new POSLinkPrinter.PrintListener() {
            @Override
            public void onSuccess() {
                outcome[0] = Boolean.TRUE;
                done.countDown();
            }

            @Override
            public void onError(ProcessResult result) {
                outcome[0] = result;
                done.countDown();
            }
        };
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF gives a byte's unsigned value, so (byte) 0xAF, which is -81,
            // prints as af.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
